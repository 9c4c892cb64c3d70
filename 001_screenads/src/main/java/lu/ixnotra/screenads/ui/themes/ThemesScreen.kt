/*
 * Shows a full-screen theme picker for one screen: a horizontal carousel of theme cards, a caption
 * for the selected theme, arrow buttons, a progress bar of dots and actions to customize or apply.
 * A ThemesViewModel kept per screenId supplies the theme list, the starting index, the app data
 * and the apply step. All selection lives in `page`. Dragging, tapping a card and the arrows each
 * change it, wrapping modulo the theme count, and every visual (offset, scale, caption, dots) is
 * derived from it. sampleSlide builds one slide and matching data once, so every card previews the
 * same content under a different theme.
 */
package lu.ixnotra.screenads.ui.themes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.CUSTOM_THEME_PREFIX
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.domain.TV_THEME_DESCRIPTIONS
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.CircleIconButton
import lu.ixnotra.screenads.ui.components.GhostButton
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.SlidePreview
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.lookOf
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * Sélecteur de thèmes plein écran : carrousel à défilement horizontal dont l'item actif
 * grossit et se recentre.
 */
@Composable
fun ThemesScreen(
    screenId: String,
    onBack: () -> Unit,
    onCustomize: (themeId: String?) -> Unit,
    onStudio: () -> Unit,
    onApplied: () -> Unit,
) {
    // Fabrique du ViewModel : le conteneur de l'application est lu depuis les CreationExtras.
    val create = remember(screenId) { { c: AppContainer, _: SavedStateHandle -> ThemesViewModel(c, screenId) } }
    // A new builder is made on every recomposition, but viewModel returns the instance already
    // stored under the same key, so the factory only runs when that key has no ViewModel yet.
    val builder = InitializerViewModelFactoryBuilder()
    // The container is taken from the Application found under APPLICATION_KEY in the extras, cast
    // to ScreenAdsApp.
    val initializer = remember(create) {
        { extras: CreationExtras ->
            create(
                (extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp).container,
                extras.createSavedStateHandle(),
            )
        }
    }
    builder.addInitializer(ThemesViewModel::class, initializer)
    // The key includes screenId, so each screen gets its own ViewModel in the same store instead
    // of reusing the first one created.
    val vm: ThemesViewModel = viewModel(key = "themes-$screenId", factory = builder.build())
    val c = ScreenAds.colors
    val container = LocalContainer.current
    val themes = vm.themes
    // initialIndex only seeds the first composition; after recreation the saved page is restored
    // instead.
    var page by rememberSaveable { mutableIntStateOf(vm.initialIndex) }

    // Computed once while this composable stays in composition, so every card renders the same
    // slide and data.
    val (previewData, previewSlide) = remember { sampleSlide(vm.data, screenId) }
    // Falls back to a generic label when no screen matches the id.
    val screenName = vm.data.screens.firstOrNull { s -> s.id == screenId }?.name ?: "Écran"

    // Equals card width plus the 20dp row spacing, so one page step moves the row by exactly one
    // card slot.
    val travel = 240.dp
    val cardW = 220.dp
    // About 220 × 16 / 9, giving each card a portrait 9:16 frame.
    val cardH = 391.dp

    ScreenColumn(topPadding = 0.dp, bottomPadding = 12.dp, horizontalPadding = 0.dp) {
        Column(Modifier.padding(horizontal = 24.dp).enterUp()) {
            BackLink(screenName, onClick = onBack)
            Headline("Choisissez une ", "ambiance.")
        }

        // Le défilement suit `page` ; le doigt ajoute un décalage vivant (`drag`) qui revient à 0 au recentrage.
        var drag by remember { mutableFloatStateOf(0f) }
        // drag accumulates raw pixel deltas while the finger moves; on release it resets to 0 and
        // only a total beyond 50px changes page. Example: a 120px swipe to the left gives moved =
        // -120, so page goes to page + 1, and from the last theme back to 0.
        BoxWithConstraints(
            Modifier.padding(top = 26.dp).fillMaxWidth().height(400.dp).enterUp(delayMs = 100)
                .draggable(
                    rememberDraggableState { d -> drag += d },
                    Orientation.Horizontal,
                    onDragStopped = {
                        val moved = drag
                        drag = 0f
                        if (moved < -50f) page = (page + 1) % themes.size else if (moved > 50f) page = (page - 1 + themes.size) % themes.size
                    },
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Each page shifts the row left by one travel step. The first card starts at half the
            // room left beside a card, so the active card sits centred at any screen width.
            val targetOffset = (maxWidth - cardW) / 2 - travel * page
            // Worked example at maxWidth 400dp: page 0 gives (400 − 220) / 2 = 90dp. Page 1 gives
            // 90 − 240 = −150dp, and card 1, laid out at 240dp, lands at 90dp, centred again.
            val offset by animateDpAsState(
                targetOffset, tween(700, easing = EaseOutSoft), label = "piste"
            )
            // Unbounded wrapContentWidth lets the row be wider than the box so off-screen cards
            // are still laid out. The drag shift is applied in the graphics layer at half the
            // finger distance, which moves the row without a new layout pass.
            Row(
                Modifier.wrapContentWidth(Alignment.Start, unbounded = true).offset(x = offset)
                    .graphicsLayer { translationX = drag * 0.5f },
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                themes.forEachIndexed { index, theme ->
                    val active = index == page
                    // graphicsLayer scales around the card centre by default, so inactive cards
                    // shrink in place and keep their layout slot; only the drawn size changes.
                    val scale by animateFloatAsState(
                        if (active) 1f else 0.86f, tween(700, easing = EaseOutSoft), label = "echelle"
                    )
                    val alpha by animateFloatAsState(if (active) 1f else 0.4f, tween(700), label = "opacite")
                    // Tapping any card makes it the active page, and the offset animation then
                    // recentres it.
                    Box(
                        Modifier.size(cardW, cardH)
                            .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha }
                            .shadow(24.dp, RoundedCornerShape(6.dp))
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClickLabel = "Choisir ${theme.name}", role = Role.Button) { page = index }
                            .semantics { contentDescription = "Thème ${theme.name}" },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Aperçu : spec construite à la demande, identifiée par son empreinte.
                        SlidePreview(
                            key = "theme-${theme.id}-${container.specs.fingerprint(previewSlide, theme, previewData)}",
                            look = lookOf(previewSlide, theme, previewData),
                            modifier = Modifier.fillMaxSize(),
                            widthPx = 440,
                            buildSpec = { container.specs.build(previewSlide, theme, previewData) },
                        )
                    }
                }
            }
        }

        // Légende du thème sélectionné (change en douceur à chaque index).
        Row(
            Modifier.padding(top = 20.dp).padding(horizontal = 24.dp).fillMaxWidth()
                .enterUp(delayMs = 250),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // getOrNull yields null when page is out of range or the list is empty; both texts
            // then fall back to empty strings.
            AnimatedContent(
                targetState = themes.getOrNull(page),
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    fadeIn(tween(400)) + slideInVertically(tween(500, easing = EaseOutSoft)) { it / 2 } togetherWith fadeOut(tween(150))
                },
                label = "nom",
            ) { theme ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(theme?.name ?: "", color = c.text, style = ScreenAds.type.display(30.sp))
                    // The built-in description for the id is used first. Ids with the custom
                    // prefix get a fixed label, and any other id gets no description.
                    Text(theme?.let { TV_THEME_DESCRIPTIONS[it.id] ?: if (it.id.startsWith(CUSTOM_THEME_PREFIX)) "Votre thème sur mesure" else "" } ?: "",
                        color = c.muted, style = ScreenAds.type.bodySmall)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adding themes.size before the modulo keeps the result non-negative: with 5
                // themes, page 0 goes to 4.
                CircleIconButton(AppIcons.Back, "Thème précédent", onClick = { page = (page - 1 + themes.size) % themes.size }, size = 48.dp)
                CircleIconButton(AppIcons.Forward, "Thème suivant", onClick = { page = (page + 1) % themes.size }, size = 48.dp)
            }
        }

        // Indicateur de progression.
        Row(Modifier.padding(top = 14.dp).padding(horizontal = 24.dp).enterUp(delayMs = 250), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One bar per theme; the selected one widens to 24dp and takes the accent colour.
            themes.indices.forEach { i ->
                val w by animateDpAsState(if (i == page) 24.dp else 8.dp, tween(500, easing = EaseOutSoft), label = "point")
                Box(Modifier.height(3.dp).width(w).clip(RoundedCornerShape(2.dp))
                    .background(if (i == page) c.accent else c.lineStrong))
            }
        }

        // Shown only when the ViewModel reports that previews do not come from the renderer.
        if (!vm.fromRenderer) {
            Text(
                "Aperçu simplifié : le moteur de rendu TV n'est pas encore disponible dans cette version.",
                Modifier.padding(horizontal = 24.dp, vertical = 10.dp), color = c.muted, style = ScreenAds.type.bodySmall,
            )
        }
        TextLink("Un thème à votre image ? Le studio IA →", onClick = onStudio, modifier = Modifier.padding(horizontal = 24.dp), color = c.muted)

        // The weighted spacer takes the leftover height, pushing the action buttons to the bottom
        // of the column.
        Spacer(Modifier.weight(1f))
        Row(Modifier.padding(horizontal = 24.dp).fillMaxWidth().enterUp(delayMs = 400), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Passes null when no theme is selected, leaving the customize screen to handle that
            // case.
            GhostButton("Personnaliser", onClick = { onCustomize(themes.getOrNull(page)?.id) })
            // onApplied is handed to the ViewModel, which decides when to call it; nothing happens
            // when no theme is at page.
            PrimaryButton("Utiliser ce thème", { themes.getOrNull(page)?.let { vm.apply(it, onApplied) } }, Modifier.weight(1f))
        }
    }
}

/** Slide + données d'exemple pour l'aperçu : la vraie carte/photo si possible, sinon un plat type. */
fun sampleSlide(data: AppData, screenId: String): Pair<AppData, SlideModel> {
    // Flattens the screen's program values into slide ids and drops ids with no matching slide; an
    // unknown screen or missing program gives an empty list.
    val screenSlides = data.screens.firstOrNull { it.id == screenId }?.program?.values?.flatten()
        ?.mapNotNull { id -> data.slides.firstOrNull { it.id == id } }.orEmpty()
    // Dish ids that no longer match a dish are skipped.
    val dishes = screenSlides.flatMap { it.dishIds }.mapNotNull { id -> data.dishes.firstOrNull { it.id == id } }
    // Preference order: a dish with a photo on this screen, any dish with a photo, the first dish
    // on this screen, the first dish at all, then a built-in sample dish.
    val dish = dishes.firstOrNull { it.photoPath != null }
        ?: data.dishes.firstOrNull { it.photoPath != null }
        ?: dishes.firstOrNull()
        ?: data.dishes.firstOrNull()
        ?: Dish(id = "exemple", title = "Bouchée à la reine", description = "Ris de veau, champignons, riz pilaf", priceCents = 1850)
    // A FEATURED slide holding just the chosen dish, with a fixed id used only for this preview.
    val model = SlideModel(id = "apercu-theme", name = dish.title, layout = SlideLayout.FEATURED, dishIds = listOf(dish.id), kicker = "PLAT DU JOUR")
    // The dish is appended only when it is the built-in sample, so the slide's dishIds always
    // resolve inside the returned data; real dishes are never duplicated.
    val patched = if (data.dishes.any { it.id == dish.id }) data else data.copy(dishes = data.dishes + dish)
    return patched.copy(slides = patched.slides + model) to model
}
