package lu.ixnotra.screenads.render

/** Rôle d'une strate d'une slide (encodée en JPEG ou PNG). */
enum class LayerRole { BASE, PHOTO, TEXT, DECOR }
