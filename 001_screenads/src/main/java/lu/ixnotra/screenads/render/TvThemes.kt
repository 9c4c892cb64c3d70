/*
 * Gives read access to the catalog's built-in themes and looks one up by id, returning null when
 * no id matches.
 */
package lu.ixnotra.screenads.render

object TvThemes {
    /** All built-in themes. */
    val ALL: List<TvTheme>
        get() = ThemeCatalog.all

    fun byId(id: String): TvTheme? = ALL.firstOrNull { it.id == id }
}
