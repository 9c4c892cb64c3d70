/*
 * Builds editor previews of slides. lookOf flattens a stored slide, its theme and the app data
 * into a SlideLook of colours, fonts and display items, and MockSlide draws that look as a Compose
 * mock-up. SlidePreview shows a cached rendered bitmap when the container's preview cache has one.
 * Otherwise it keeps the mock-up and renders asynchronously from a SlideSpec, crossfading once the
 * image arrives. SavedSlidePreview resolves the theme and derives the cache key and spec builder
 * for a saved slide, and photos inside mock cells load off the main thread through rememberPhoto.
 * Every composable here reads LocalContainer, so an AppContainer must be provided above them in
 * the composition.
 */
package lu.ixnotra.screenads.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.domain.Prices
import lu.ixnotra.screenads.domain.visibleDishes
import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.SlideSpec
import lu.ixnotra.screenads.render.TvTheme
import lu.ixnotra.screenads.ui.theme.Fonts
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

/**
 * Reading this local with no provider above it throws with the given message instead of returning
 * a default. Because it is a static local, changing the provided container recomposes the whole
 * subtree under the provider rather than only the readers.
 */
val LocalContainer: ProvidableCompositionLocal<AppContainer> = staticCompositionLocalOf<AppContainer> {
    error("AppContainer non fourni")
}

/**
 * Several ids share one bundled family, so the italic variants differ only through isItalic below,
 * and YELLOWTAIL is drawn with the Instrument Serif family. This is a when expression with no else
 * branch, so a new FontId constant stops compilation here until it is mapped.
 */
fun FontId.toFamily(): FontFamily = when (this) {
    FontId.PLAYFAIR, FontId.PLAYFAIR_ITALIC -> Fonts.Playfair
    FontId.FRAUNCES_ITALIC -> Fonts.FrauncesItalic
    FontId.ARCHIVO_BLACK -> Fonts.ArchivoBlack
    FontId.DM_SERIF -> Fonts.DmSerif
    FontId.INSTRUMENT_SERIF, FontId.INSTRUMENT_SERIF_ITALIC, FontId.YELLOWTAIL -> Fonts.InstrumentSerif
    FontId.INTER, FontId.INTER_SEMIBOLD, FontId.INTER_BOLD -> Fonts.InterTight
    FontId.JETBRAINS_MONO -> Fonts.JetBrainsMono
}

/**
 * These four ids are the ones MockSlide draws with FontStyle.Italic. The Inter weights are not
 * distinguished here or in toFamily, so INTER_SEMIBOLD and INTER_BOLD look like INTER in the mock.
 */
fun FontId.isItalic(): Boolean =
    this == FontId.PLAYFAIR_ITALIC || this == FontId.FRAUNCES_ITALIC ||
        this == FontId.INSTRUMENT_SERIF_ITALIC || this == FontId.YELLOWTAIL

/**
 * Resolves the dishes a saved slide shows and turns each one into a display item. The nullable
 * slide texts get their defaults here and are then passed to the palette-level overload below.
 */
fun lookOf(
    slide: SlideModel,
    theme: TvTheme,
    data: AppData,
    showSoldOut: Boolean = false,
): SlideLook {
    // With showSoldOut set, dishes come straight from slide.dishIds in that order, and ids with no
    // matching dish are dropped. If data.dishes repeats an id, associateBy keeps the last one.
    // Otherwise the choice of dishes is left entirely to visibleDishes.
    val dishes = if (showSoldOut) {
        val map = data.dishes.associateBy { it.id }
        slide.dishIds.mapNotNull { map[it] }
    } else {
        visibleDishes(slide, data.dishes)
    }
    // The kicker falls back to "PLAT DU JOUR" only for the FEATURED layout, and the heading falls
    // back to the slide's name.
    return lookOf(
        theme = theme,
        layout = slide.layout,
        kicker = slide.kicker ?: if (slide.layout == SlideLayout.FEATURED) "PLAT DU JOUR" else null,
        heading = slide.heading ?: slide.name,
        items = dishes.map { dish ->
            val price = dish.priceCents?.takeIf { dish.showPrice && slide.showPrices }
            LookItem(
                title = dish.title,
                price = price?.let { Prices.format(it) },
                photoPath = dish.photoPath,
                soldOut = dish.soldOut,
            )
        },
        footer = slide.footer,
        badge = slide.promoBadge,
        band = slide.bandText,
    )
}

/**
 * Wraps each palette entry of the theme in a Compose Color and copies the title font and uppercase
 * setting. It does no caching and reads nothing but its arguments.
 */
fun lookOf(
    theme: TvTheme,
    layout: SlideLayout,
    kicker: String?,
    heading: String?,
    items: List<LookItem>,
    footer: String? = null,
    badge: String? = null,
    band: String? = null,
): SlideLook = SlideLook(
    layout = layout,
    bg = Color(theme.palette.background),
    surface = Color(theme.palette.surface),
    text = Color(theme.palette.text),
    muted = Color(theme.palette.muted),
    accent = Color(theme.palette.accent),
    titleFont = theme.titleFont,
    uppercase = theme.uppercaseTitles,
    kicker = kicker,
    heading = heading,
    items = items,
    footer = footer,
    badge = badge,
    band = band,
)

/**
 * Shows a 9:16 preview for a cache key. It draws the cached or freshly rendered bitmap when one
 * exists, and MockSlide drawn from look otherwise. The cache is looked up under "key@widthPx", for
 * example "abc@360", so the same slide at another width is cached separately.
 */
@Composable
fun SlidePreview(
    key: String,
    look: SlideLook,
    modifier: Modifier = Modifier,
    widthPx: Int = 360,
    contentDescription: String? = null,
    buildSpec: (() -> SlideSpec)?,
) {
    val container = LocalContainer.current
    // Image en cache si disponible, sinon rendu asynchrone à partir de buildSpec.
    val cached = container.previews.peek("$key@$widthPx")
    // produceState keeps its value across key changes, so the producer first shows what the cache
    // holds for the new key and width (or the mock), instead of the previous slide's image.
    val bitmap by produceState<Bitmap?>(initialValue = cached, key, widthPx) {
        value = container.previews.peek("$key@$widthPx")
        // produceState restarts only when key or widthPx changes. A new buildSpec lambda on its
        // own therefore does not restart the render, and the producer uses the lambda captured
        // when it last started.
        val spec = buildSpec
        // The render only runs when a spec builder exists and the cache had nothing. A null
        // buildSpec keeps the mock permanently.
        if (spec != null && value == null) {
            // Any render failure becomes null, so the mock stays in place, and there is no retry
            // until key or widthPx changes. Cancellation is rethrown so that leaving composition
            // or a key change stops the render instead of writing null into the state.
            value = try {
                container.previews.get(key, widthPx, spec)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }
        }
    }

    // Forces a portrait 9:16 box. For example, a width of 180dp gives a height of 320dp.
    Box(
        modifier = modifier
            .aspectRatio(9f / 16f)
            .semantics {
                // The semantics property is only set when a description was passed, so a null
                // description leaves the node without one.
                if (contentDescription != null) this.contentDescription = contentDescription
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The crossfade is keyed on the bitmap instance. Going from mock to image fades over
        // 400ms, and a switch to a key with nothing cached fades back to the mock.
        Crossfade(targetState = bitmap, animationSpec = tween(400), label = "apercu") { bmp ->
            if (bmp != null) {
                // Crop fills the 9:16 box, so a rendered image with a different ratio is trimmed
                // rather than letterboxed.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                MockSlide(look = look, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * Previews a stored slide. The slide's own themeId wins over the screen's, and screen may be null,
 * in which case only the slide's themeId is passed to the catalog.
 */
@Composable
fun SavedSlidePreview(
    slide: SlideModel,
    screen: Screen?,
    data: AppData,
    modifier: Modifier = Modifier,
    widthPx: Int = 360,
    showSoldOut: Boolean = false,
) {
    val container = LocalContainer.current
    // Re-resolves only when the effective theme id or the custom themes change, not on other data
    // edits.
    val theme = remember(slide.themeId ?: screen?.themeId, data.customThemes) {
        container.catalog.resolve(slide.themeId ?: screen?.themeId, data.customThemes)
    }
    // Keyed on data.dishes rather than all of data, because lookOf reads no other field of
    // AppData.
    val look = remember(slide, theme, data.dishes, showSoldOut) {
        lookOf(slide, theme, data, showSoldOut)
    }
    // Keyed on the whole data, so any data edit asks the spec service for a new fingerprint.
    // Whether the key actually changes is up to fingerprint.
    val key = remember(slide, theme, data) { container.specs.fingerprint(slide, theme, data) }
    // The spec is always built at 1080 whatever widthPx is, while widthPx only goes to the cache
    // lookup and get.
    SlidePreview(
        key = key,
        look = look,
        modifier = modifier,
        widthPx = widthPx,
        contentDescription = "Aperçu de la diapo « ${slide.name} »",
        buildSpec = remember(container, slide, theme, data) {
            { container.specs.build(slide, theme, data, 1080) }
        },
    )
}

/** Decodes one stored photo, bounded to [maxSide] pixels, through the container's photos; null when it can't. */
fun loadPhotoBitmap(container: AppContainer, path: String, maxSide: Int): Bitmap? =
    container.photos.loadBlocking(path, maxSide)

/**
 * Loads a photo bitmap for a path, bounded to maxSide. The state is not reset when path changes,
 * so the previous photo stays on screen until the new decode finishes. A null path clears the
 * photo at once, and a failed load gives null.
 */
@Composable
fun rememberPhoto(path: String?, maxSide: Int = 600): Bitmap? {
    val container = LocalContainer.current
    val bitmap by produceState<Bitmap?>(initialValue = null, path, maxSide) {
        value = if (path != null) {
            // loadBlocking runs on Dispatchers.IO so the decode does not block the main thread
            // during composition.
            withContext(Dispatchers.IO) { loadPhotoBitmap(container, path, maxSide) }
        } else {
            null
        }
    }
    return bitmap
}

/**
 * Shows the dish photo when it has loaded. While it loads, or when there is none, it draws a
 * placeholder plate on a dark radial background.
 */
@Composable
private fun PhotoOrPlate(
    path: String?,
    accent: Color,
    modifier: Modifier,
    /** Diamètre de l'assiette en fraction de la plus petite dimension. */
    plateFraction: Float = 0.66f,
) {
    val photo = rememberPhoto(path)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        when {
            photo != null -> {
                Image(
                    bitmap = photo.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            else -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(listOf(Color(0xFF5A3A26), Color(0xFF1E130C))),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The plate is sized from the smaller side of the cell. For example, a
                        // 200×300dp cell with the default 0.66 gives a 132dp plate, and the inner
                        // disc at 0.42 of that is about 55dp.
                        val plate = minOf(maxWidth, maxHeight) * plateFraction
                        // The shadow comes before clip so it is drawn outside the circle instead
                        // of being cut off.
                        Box(
                            modifier = Modifier
                                .size(plate)
                                .shadow(8.dp, CircleShape)
                                .clip(CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        0f to Color(0xFFF4F1EA),
                                        0.86f to Color(0xFFF4F1EA),
                                        0.87f to Color(0xFFD6D0C4),
                                        1f to Color(0xFFD6D0C4),
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(plate * 0.42f)
                                    .clip(CircleShape)
                                    .background(
                                        Brush.radialGradient(
                                            listOf(Color(0xFFF0C27A), Color(0xFFC98A3E)),
                                        ),
                                    ),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maquette Compose d'une diapo, affichée à défaut d'image rendue.
 */
@Composable
fun MockSlide(look: SlideLook, modifier: Modifier = Modifier) {
    // Draws one of three layouts scaled to the available width, so the mock looks the same at any
    // preview size. Text sizes, paddings and gaps are all fractions of maxWidth.
    BoxWithConstraints(
        modifier = modifier
            .background(look.bg)
            .clip(RoundedCornerShape(0.dp)),
    ) {
        val w = maxWidth
        // Density serves sz, which turns width fractions into sp. For example, at w = 180dp,
        // sz(0.10f) is 18dp converted to sp.
        val density = LocalDensity.current
        val family = look.titleFont.toFamily()
        val italic = look.titleFont.isItalic()
        val fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal
        val first = look.items.firstOrNull()

        // Taille de police proportionnelle à la largeur affichée.
        fun sz(fraction: Float): TextUnit = with(density) { (w * fraction).toSp() }

        // The uppercase setting applies only to the text passed through t, which is the featured
        // dish title, the headings and the footer. Kickers are always uppercased, and list and
        // grid item titles are never uppercased.
        fun t(text: String): String =
            if (look.uppercase) text.uppercase(Locale.ROOT) else text

        when (look.layout) {
            // FEATURED and PROMO share one layout, with the photo in the top half and the text in
            // the bottom half, because both parts have weight 1f.
            SlideLayout.FEATURED, SlideLayout.PROMO -> {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Only the first item's photo is used. With no items the plate is drawn
                        // and the title falls back to "Votre plat".
                        PhotoOrPlate(
                            path = first?.photoPath,
                            accent = look.accent,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // The badge is drawn only for PROMO, so a FEATURED look that carries a
                        // badge shows none.
                        if (look.layout == SlideLayout.PROMO && look.badge != null) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(w * 0.06f)
                                    .size(w * 0.26f)
                                    .clip(CircleShape)
                                    .background(look.accent),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = look.badge,
                                    color = look.bg,
                                    fontSize = sz(0.07f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Fonts.InterTight,
                                )
                            }
                        }
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = w * 0.07f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        if (look.kicker != null) {
                            Text(
                                text = look.kicker.uppercase(Locale.ROOT),
                                color = look.accent,
                                fontSize = sz(0.03f),
                                fontFamily = Fonts.InterTight,
                                letterSpacing = 0.3.em,
                                maxLines = 1,
                            )
                            Spacer(Modifier.height(w * 0.03f))
                        }
                        Text(
                            text = t(first?.title ?: "Votre plat"),
                            color = look.text,
                            fontSize = sz(0.10f),
                            fontStyle = fontStyle,
                            fontFamily = family,
                            textAlign = TextAlign.Center,
                            lineHeight = sz(0.105f),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The price line is skipped both when there are no items and when the
                        // first item has no price.
                        if (first?.price != null) {
                            Spacer(Modifier.height(w * 0.03f))
                            Text(
                                text = first.price,
                                color = look.accent,
                                fontSize = sz(0.075f),
                                fontStyle = fontStyle,
                                fontFamily = family,
                            )
                        }
                        if (look.band != null) {
                            Spacer(Modifier.height(w * 0.04f))
                            Text(
                                text = look.band,
                                color = look.muted,
                                fontSize = sz(0.04f),
                                fontFamily = Fonts.InterTight,
                            )
                        }
                    }
                }
            }

            // Draws a heading, a rule, up to eight item rows and an optional footer. Items past
            // the eighth are not shown, and sold-out items are struck through.
            SlideLayout.LIST -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = w * 0.09f, vertical = w * 0.13f),
                    verticalArrangement = Arrangement.spacedBy(w * 0.045f),
                ) {
                    Text(
                        text = t(look.heading ?: "La carte"),
                        color = look.text,
                        fontSize = sz(0.13f),
                        fontStyle = fontStyle,
                        fontFamily = family,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(look.muted.copy(alpha = 0.6f)),
                    )
                    look.items.take(8).forEach { item ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = item.title,
                                color = look.text,
                                fontSize = sz(0.05f),
                                fontFamily = Fonts.InterTight,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textDecoration = if (item.soldOut) TextDecoration.LineThrough else null,
                                modifier = Modifier.weight(1f),
                            )
                            if (item.price != null) {
                                Text(
                                    text = item.price.replace("\u00a0€", ""),
                                    color = look.text,
                                    fontSize = sz(0.05f),
                                    fontFamily = Fonts.InterTight,
                                )
                            }
                        }
                    }
                    // The weighted spacer takes up the leftover height, which pins the footer to
                    // the bottom of the slide.
                    Spacer(Modifier.weight(1f))
                    if (look.footer != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, look.accent)
                                .padding(w * 0.04f),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = look.footer,
                                color = look.accent,
                                fontSize = sz(0.07f),
                                fontStyle = fontStyle,
                                fontFamily = family,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }

            // Draws a heading bar in the accent colour, up to six items in rows of two, and an
            // optional band. Items past the sixth are not shown, and sold-out items get no marking
            // in this layout.
            SlideLayout.GRID -> {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(look.accent)
                            .padding(vertical = w * 0.05f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = t(look.heading ?: "Nos plats"),
                            color = look.bg,
                            fontSize = sz(0.09f),
                            fontStyle = fontStyle,
                            fontFamily = family,
                            maxLines = 1,
                        )
                    }
                    val cells = look.items.take(6)
                    // Five items give rows of 2, 2 and 1. With no items, one empty row is still
                    // emitted so the weighted grid area keeps its space.
                    val rows = cells.chunked(2).ifEmpty { listOf(emptyList()) }
                    val gap = w * 0.04f
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(gap),
                        verticalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        rows.forEach { row ->
                            Row(
                                modifier = Modifier
                                    .weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                            ) {
                                row.forEach { item ->
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight(),
                                    ) {
                                        PhotoOrPlate(
                                            path = item.photoPath,
                                            accent = look.accent,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .weight(1f)
                                                .clip(RoundedCornerShape(w * 0.02f)),
                                            plateFraction = 0.7f,
                                        )
                                        Text(
                                            text = item.title,
                                            color = look.text,
                                            fontSize = sz(0.045f),
                                            fontFamily = Fonts.InterTight,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        if (item.price != null) {
                                            Text(
                                                text = item.price,
                                                color = look.accent,
                                                fontSize = sz(0.045f),
                                                fontWeight = FontWeight.SemiBold,
                                                fontFamily = Fonts.InterTight,
                                            )
                                        }
                                    }
                                }
                                // A lone item in the last row keeps half the width, because this
                                // spacer takes the other weighted half instead of letting the item
                                // stretch.
                                if (row.size == 1) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    // The band is drawn here and in the FEATURED and PROMO layout, but the LIST
                    // layout ignores it.
                    if (look.band != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(look.surface)
                                .padding(vertical = gap),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = look.band,
                                color = look.text,
                                fontSize = sz(0.045f),
                                fontFamily = Fonts.InterTight,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Cadre d'écran TV : ombre, bordure sombre et coins arrondis autour du contenu. */
@Composable
fun TvFrame(
    modifier: Modifier = Modifier,
    ring: Dp = 5.dp,
    corner: Dp = 4.dp,
    content: @Composable () -> Unit,
) {
    // The modifier order matters. The shadow is drawn first, then the dark bezel with a radius of
    // corner plus half the ring, then the padding, and only then is the content clipped to corner.
    // With the defaults the bezel radius is 6.5dp, the inner radius is 4dp and the bezel is 5dp
    // thick.
    Box(
        modifier = modifier
            .shadow(24.dp, RoundedCornerShape(corner), ambientColor = Color.Black, spotColor = Color.Black)
            .background(Color(0xFF1C1C1F), RoundedCornerShape(corner + ring / 2f))
            .padding(ring)
            .clip(RoundedCornerShape(corner)),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** Tampon « ÉPUISÉ » oblique sur un voile sombre. */
@Composable
fun SoldOutStamp(modifier: Modifier = Modifier, color: Color = Color(0xFFFF5A36)) {
    // The stamp starts at twice its size and fully transparent, so it appears to drop onto the
    // preview. Both values live in remember and are not reset on recomposition.
    val scale = remember { Animatable(2f) }
    val alpha = remember { Animatable(0f) }
    // The two effects run at the same time. The stamp fades in over 300ms while it shrinks from 2
    // to 0.92 and then settles to 1 over another 200ms, so the animation plays once each time the
    // stamp enters composition.
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(300))
    }
    LaunchedEffect(Unit) {
        scale.animateTo(0.92f, tween(300, easing = EaseOutSoft))
        scale.animateTo(1f, tween(200, easing = EaseOutSoft))
    }
    // Darkens the whole area behind the stamp to 45% black, so the stamp reads over any photo.
    Box(modifier = modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
        Text(
            text = "ÉPUISÉ",
            color = color,
            fontWeight = FontWeight.Bold,
            fontFamily = Fonts.InterTight,
            letterSpacing = 0.12.em,
            modifier = Modifier
                .graphicsLayer {
                    // graphicsLayer comes before border and padding in the chain, so the border
                    // tilts by 14 degrees and scales along with the text.
                    rotationZ = -14f
                    scaleX = scale.value
                    scaleY = scale.value
                    this.alpha = alpha.value
                }
                .border(2.dp, color)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/**
 * Draws a 1dp dashed outline, with 6dp dashes and 4dp gaps, behind the content of the modified
 * node. It takes no layout space, and the rounded rectangle starts at the top-left corner and
 * follows the node's full size.
 */
fun Modifier.dashedBorder(color: Color, corner: Dp = 6.dp): Modifier = drawBehind {
    val stroke = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
    )
    drawRoundRect(
        color = color,
        topLeft = Offset.Zero,
        cornerRadius = CornerRadius(corner.toPx()),
        style = stroke,
    )
}
