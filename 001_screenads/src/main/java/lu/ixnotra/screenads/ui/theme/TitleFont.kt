package lu.ixnotra.screenads.ui.theme

/** Famille de la police des titres. */
enum class TitleFont { INSTRUMENT_SERIF, FRAUNCES_ITALIC, PLAYFAIR, DM_SERIF, BRICOLAGE }
