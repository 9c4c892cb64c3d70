/*
 * Holds one named theme's palette, title and body fonts, background, transition and title-casing
 * choice as a serializable value.
 */
package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input lacking bodyFont, transition or
 * uppercaseTitles still parses.
 */
@Serializable
data class CustomTheme(
    val id:          String,
    val name:        String,
    val palette:     PaletteModel,
    val titleFont:   String,
    val bodyFont:    String          = "INTER",
    val background:  BackgroundModel,
    val transition:  String          = "fade",
    val uppercaseTitles: Boolean     = false,
)
