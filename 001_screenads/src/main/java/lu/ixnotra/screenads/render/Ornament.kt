/*
 * Ornament kinds a ThemeLook names, chosen per theme in Looks.
 */
package lu.ixnotra.screenads.render

enum class Ornament { NONE, RULE, DIAMOND }
