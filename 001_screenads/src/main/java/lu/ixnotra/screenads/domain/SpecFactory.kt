package lu.ixnotra.screenads.domain

import android.graphics.Bitmap
import java.io.File
import java.security.MessageDigest
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.Layout
import lu.ixnotra.screenads.render.SlideSpec
import lu.ixnotra.screenads.render.TvTheme
import lu.ixnotra.screenads.render.Dish as RDish

/**
 * Transforme la saisie tablette (AppData + slide) en primitives de rendu (render/).
 * [loadBitmap] charge une photo à la taille cible.
 *
 * Le prix remisé est dérivé de Prices.discounted ; le prix est masqué quand Dish.showPrice est faux.
 */
class SpecFactory(
  private val loadBitmap: (path: String, maxSide: Int) -> Bitmap?,
) {

  fun build(slide: SlideModel, theme: TvTheme, data: AppData, photoMaxSide: Int = 1600): SlideSpec {
    val dishes = visibleDishes(slide, data.dishes)
    // Only PROMO slides can carry a discount. On other layouts discountPercent stays null, so prices are shown
    // undiscounted and oldPrice is never set.
    val discountPercent = if (slide.layout == SlideLayout.PROMO) Prices.percentOf(slide.promoBadge) else null
    // LIST is the only layout that skips photos, so no bitmaps are decoded for it.
    val showImages = slide.layout == SlideLayout.FEATURED || slide.layout == SlideLayout.PROMO || slide.layout == SlideLayout.GRID
    val renderDishes = dishes.map { d ->
      val priceCents = d.priceCents?.takeIf { d.showPrice }
      // Un prix barré ne s'affiche que si un pourcentage de remise exploitable existe (discountPercent non nul) ;
      // sinon seul le prix courant est affiché.
      RDish(
        id = d.id, title = d.title,
        description = d.description.takeIf { it.isNotBlank() },
        price = priceCents?.let { if (discountPercent != null) Prices.discounted(it, discountPercent).let(Prices::format) else Prices.format(it) },
        oldPrice = if (discountPercent != null) priceCents?.let(Prices::format) else null,
        category = d.category,
        photo = if (showImages) d.photoPath?.let { loadBitmap(it, if (slide.layout == SlideLayout.GRID) 800 else photoMaxSide) } else null,
      )
    }
    return SlideSpec(
      id = slide.id, layout = slide.layout.toRender(), theme = theme,
      dishes = renderDishes,
      heading = slide.heading?.takeIf { it.isNotBlank() }
        ?: when (slide.layout) {
          SlideLayout.LIST -> slide.name
          SlideLayout.GRID -> slide.name
          else -> null
        },
      kicker = slide.kicker?.takeIf { it.isNotBlank() },
      footer = slide.footer?.takeIf { it.isNotBlank() }
        ?: if (slide.layout == SlideLayout.FEATURED) data.establishment.name.takeIf { it.isNotBlank() } else null,
      showPrices = slide.showPrices,
      logo = data.establishment.logoPath?.let { loadBitmap(it, 512) },
      promoBadge = slide.promoBadge?.takeIf { it.isNotBlank() },
      bandText = slide.bandText?.takeIf { it.isNotBlank() },
    )
  }

  /** Empreinte SHA-256 d'une slide : contenu, thème, plats visibles et taille/date des fichiers photo et logo.
   *  [extra] = invalidants supplémentaires propres au rendu. */
  fun fingerprint(slide: SlideModel, theme: TvTheme, data: AppData, extra: String = ""): String {
    // The tag and the separators are part of the hashed input, so changing any of them changes
    // every fingerprint.
    val sb = StringBuilder("v2|")
    // Null fields are appended as the text "null".
    sb.append(slide.id).append('|').append(slide.layout).append('|').append(slide.heading).append('|')
      .append(slide.kicker).append('|').append(slide.footer).append('|').append(slide.bandText).append('|')
      .append(slide.promoBadge).append('|').append(slide.showPrices).append('|').append(slide.name).append('|')
    sb.append(themeKey(theme)).append('|')
    // This uses the same selection as build, so hidden, sold-out or truncated dishes never change
    // the hash, but reordering visible dishes does.
    visibleDishes(slide, data.dishes).forEach { d ->
      sb.append(d.id).append(':').append(d.title).append(':').append(d.description).append(':')
        .append(d.priceCents).append(':').append(d.showPrice).append(':').append(d.category).append(':')
        .append(fileKey(d.photoPath)).append(';')
    }
    // The name feeds the FEATURED footer and the logo feeds build, so both must invalidate.
    sb.append('|').append(data.establishment.name).append('|').append(fileKey(data.establishment.logoPath))
    sb.append('|').append(extra)
    return sha256(sb.toString())
  }

  private fun themeKey(t: TvTheme): String = buildString {
    append(t.id).append(':').append(t.name).append(':').append(t.titleFont).append(':')
      .append(t.bodyFont).append(':').append(t.uppercaseTitles).append(':')
    val p = t.palette
    append(p.background).append(',').append(p.surface).append(',').append(p.text).append(',')
      .append(p.muted).append(',').append(p.accent).append(':')
    // A photo background is keyed by bitmap size, blur and dim, not by its pixels.
    when (val b = t.background) {
      is BackgroundSpec.Solid -> append("s").append(b.color)
      is BackgroundSpec.Gradient -> append("g").append(b.colors).append(b.angleDeg)
      is BackgroundSpec.Procedural -> append("p").append(b.kind).append(b.seed)
      is BackgroundSpec.Photo -> append("f").append(b.bitmap.width).append("x").append(b.bitmap.height)
        .append(b.blurRadius).append(b.dim)
    }
  }

  /**
   * Size and modification time make a file replaced at the same path change the key. A missing
   * file reads as length 0 and time 0.
   */
  private fun fileKey(path: String?): String {
    if (path == null) return "-"
    val f = File(path)
    return "$path@${f.length()}@${f.lastModified()}"
  }

  companion object {
    /**
     * Returns 64 lowercase hex characters.
     */
    fun sha256(s: String): String =
      MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
  }
}

/**
 * Has no else branch, so adding a SlideLayout value fails to compile until it is mapped here.
 */
fun SlideLayout.toRender(): Layout =
  when (this) {
    SlideLayout.FEATURED -> Layout.FEATURED
    SlideLayout.LIST -> Layout.LIST
    SlideLayout.GRID -> Layout.GRID
    SlideLayout.PROMO -> Layout.PROMO
  }

val SlideLayout.label: String
  get() = when (this) {
    SlideLayout.FEATURED -> "Plat vedette"
    SlideLayout.LIST -> "Liste"
    SlideLayout.GRID -> "Grille"
    SlideLayout.PROMO -> "Promo"
  }

/**
 * Plats affichés par une slide, dans l'ordre du modèle, résolus par id (un id inconnu est ignoré),
 * les plats épuisés exclus, puis tronqués selon la mise en page.
 */
fun visibleDishes(slide: SlideModel, dishes: List<Dish>): List<Dish> {
  // For duplicate dish ids, the last dish in the list wins.
  val byId = dishes.associateBy { it.id }
  // Sold-out dishes are dropped before truncation, so the next dish takes their slot. An id
  // repeated in dishIds shows the dish twice.
  val resolved = slide.dishIds.mapNotNull(byId::get).filterNot { it.soldOut }
  return when (slide.layout) {
    SlideLayout.FEATURED, SlideLayout.PROMO -> resolved.take(1)
    SlideLayout.LIST -> resolved.take(12)
    SlideLayout.GRID -> resolved.take(6)
  }
}
