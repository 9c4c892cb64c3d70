/*
 * Builds the personal-theme editor for one screen and the text of its apply button. A
 * PersoViewModel, keyed by screen id, holds the UI state. Each pick, for the palette, title font,
 * transition or duration, goes to the view model, which emits new state, and the page recomposes
 * from it. The preview combines a sample slide, read once from the container's repository, with
 * the theme the view model rebuilds from the current picks. The apply button hands the onApplied
 * callback to the view model, and applyLabel phrases the button text from the screen's name.
 */
package lu.ixnotra.screenads.ui.perso

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.ChoiceChip
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.SlidePreview
import lu.ixnotra.screenads.ui.components.TvFrame
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.isItalic
import lu.ixnotra.screenads.ui.components.lookOf
import lu.ixnotra.screenads.ui.components.toFamily
import lu.ixnotra.screenads.ui.nav.PersoRoute
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.themes.sampleSlide

/**
 * Pairs each FontId with its short label. List order sets the order of the font row, and the same
 * list gives the font label in the summary line under the preview.
 */
val TITLE_FONTS = listOf(
    FontId.PLAYFAIR to "Playfair",
    FontId.FRAUNCES_ITALIC to "Fraunces",
    FontId.ARCHIVO_BLACK to "Archivo",
    FontId.DM_SERIF to "DM Serif",
    FontId.INSTRUMENT_SERIF to "Instrument",
)

/**
 * Pairs each transition id with its French label. The ids are compared with s.transition and
 * passed to pickTransition, so they must match the values the view model stores.
 */
val TRANSITIONS = listOf(
    "fade" to "Fondu",
    "slide" to "Glissement",
    "zoom" to "Zoom",
    "wipe" to "Volet",
    "curtain" to "Rideau",
)

/**
 * Personal theme page: live preview of a sample slide, then palette, title font, transition and
 * duration choices, and a button that applies the result to the screen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PersoScreen(route: PersoRoute, onBack: () -> Unit, onApplied: () -> Unit) {
    val c = ScreenAds.colors
    // This container serves only the preview (repository and specs). The view model gets its
    // container from the application instead.
    val container = LocalContainer.current
    // Remembered per route, so the factory lambda captures the current screenId and baseThemeId.
    // The SavedStateHandle argument is ignored.
    val create: (AppContainer, SavedStateHandle) -> PersoViewModel = remember(route) {
        { appContainer, _ -> PersoViewModel(appContainer, route.screenId, route.baseThemeId) }
    }
    // The view model takes its container from the application, not from the composition
    val vm: PersoViewModel = viewModel(
        key = "perso-${route.screenId}",
        factory = viewModelFactory {
            // viewModel runs this initializer only when no instance exists under the key. A later
            // recomposition with the same screen id reuses the existing view model.
            initializer {
                // Requires the application class to be ScreenAdsApp; any other application makes
                // this cast throw.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
                create(app.container, createSavedStateHandle())
            }
        },
    )
    // vm.ui is collected as state only while the lifecycle is at least STARTED. Every new emission
    // recomposes the page.
    val s by vm.ui.collectAsStateWithLifecycle()
    // Computed once when the page enters composition, because remember has no keys. Later changes
    // to the repository's current value do not refresh the sample.
    val (data, sample) = remember { sampleSlide(container.repository.current, route.screenId) }
    // Rebuilt only when the palette index, font, transition or palette count changes. Moving the
    // duration slider does not rebuild the theme.
    val theme = remember(s.palette, s.font, s.transition, s.palettes.size) { vm.currentTheme() }
    // An out-of-range index falls back to the first palette: with 3 palettes and index 5,
    // palettes[0] is shown. An empty list makes first() throw.
    val current = s.palettes.getOrElse(s.palette) { s.palettes.first() }

    // Three parts stack here: a header row, a weighted scrolling body, and the apply button. The
    // button sits outside the scroll, so it stays visible.
    ScreenColumn(spacing = 12.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().enterUp(),
        ) {
            BackLink("Thèmes", onClick = onBack)
            Spacer(Modifier.weight(1f))
            MonoLabel("MON THÈME")
        }

        // weight(1f) gives the body all height left over after the header and button, and
        // verticalScroll handles any overflow.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Title + live preview
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                modifier = Modifier.padding(top = 18.dp).enterUp(100),
            ) {
                TvFrame(Modifier.width(150.dp), ring = 4.dp) {
                    // The key embeds the specs fingerprint of sample, theme and data, so a new
                    // preview is built whenever any of them changes.
                    SlidePreview(
                        key = "perso-${container.specs.fingerprint(sample, theme, data)}",
                        look = lookOf(sample, theme, data),
                        widthPx = 320,
                        contentDescription = "Aperçu du thème",
                        buildSpec = { container.specs.build(sample, theme, data) },
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(bottom = 6.dp),
                ) {
                    Text(current.name, color = c.text, style = ScreenAds.type.display(34.sp))
                    // An id missing from the lists gives an empty label, so an unknown font with
                    // "zoom" reads " · Zoom".
                    Text(
                        "${TITLE_FONTS.firstOrNull { it.first == s.font }?.second.orEmpty()} · " +
                            "${TRANSITIONS.firstOrNull { it.first == s.transition }?.second.orEmpty()}",
                        color = c.muted, style = ScreenAds.type.bodySmall,
                    )
                    Text("${s.seconds} s par diapo", color = c.muted, style = ScreenAds.type.bodySmall)
                }
            }

            // Colour circles
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(top = 26.dp).enterUp(200),
            ) {
                MonoLabel("COULEURS")
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // The index i is both what pickPalette receives and what is compared with
                    // s.palette to decide the ring.
                    s.palettes.forEachIndexed { i, p ->
                        val ring = if (i == s.palette) c.accent else Color.Transparent
                        // Each circle keeps its own animation, so the ring fades in or out over
                        // 250 ms when the selection moves.
                        val ringColor by animateColorAsState(ring, tween(250), label = "anneau")
                        // The 3 dp padding leaves a gap between the ring and the swatch. Because
                        // clickable comes after it, the tap region is the inner 42 dp.
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .border(2.dp, ringColor, CircleShape)
                                .padding(3.dp)
                                .clickable(role = Role.RadioButton, onClickLabel = p.name) { vm.pickPalette(i) }
                                .semantics { contentDescription = "Couleurs ${p.name}" },
                        ) {
                            // Two stops at 0.55 make a hard edge rather than a blend. The default
                            // diagonal runs from top-left to bottom-right: background colour for
                            // the first 55 %, accent for the rest.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape)
                                    .background(
                                        Brush.linearGradient(
                                            0f to Color(p.palette.background),
                                            0.55f to Color(p.palette.background),
                                            0.55f to Color(p.palette.accent),
                                            1f to Color(p.palette.accent),
                                        ),
                                    )
                                    .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape),
                            )
                        }
                    }
                }
            }

            // Title font (a flat row under an accent rule)
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(top = 24.dp).enterUp(300),
            ) {
                MonoLabel("TITRES")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    TITLE_FONTS.forEach { (id, name) ->
                        val selected = id == s.font
                        // The 48 dp minimum height and bottom arrangement keep the underlines on
                        // one baseline, even though the fonts differ in height.
                        Column(
                            verticalArrangement = Arrangement.Bottom,
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.RadioButton) { vm.pickFont(id) },
                        ) {
                            // Each label is drawn in its own font family, and in italic when the
                            // FontId is an italic one, so the label previews the font.
                            Text(
                                name,
                                color = if (selected) c.text else c.muted,
                                fontSize = 20.sp,
                                fontStyle = if (id.isItalic()) FontStyle.Italic else FontStyle.Normal,
                                fontFamily = id.toFamily(),
                            )
                            // The rule always takes up 2 dp and is only transparent when not
                            // selected, so the row does not shift when the selection changes.
                            Box(
                                Modifier
                                    .padding(top = 6.dp)
                                    .fillMaxWidth()
                                    .height(2.dp)
                                    .background(if (selected) c.accent else Color.Transparent),
                            )
                        }
                    }
                }
            }

            // Transition
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(top = 24.dp).enterUp(400),
            ) {
                MonoLabel("TRANSITION")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // ChoiceChip shows selection by comparing ids. Tapping sends the string id,
                    // not the label.
                    TRANSITIONS.forEach { (id, name) ->
                        ChoiceChip(name, selected = id == s.transition, onClick = { vm.pickTransition(id) })
                    }
                }
            }

            // Duration
            Column(Modifier.padding(top = 20.dp).enterUp(400)) {
                Row(verticalAlignment = Alignment.Top) {
                    MonoLabel("DURÉE PAR DIAPO", Modifier.weight(1f))
                    MonoLabel("${s.seconds} s", color = c.text)
                }
                // steps counts the interior stops, so 24 steps over 5..30 give 26 positions one
                // second apart. A drag lands on values like 12.0, and toInt turns that into 12.
                Slider(
                    value = s.seconds.toFloat(),
                    onValueChange = { vm.setSeconds(it.toInt()) },
                    valueRange = 5f..30f,
                    steps = 24,
                    colors = SliderDefaults.colors(
                        thumbColor = c.accent,
                        activeTrackColor = c.accent,
                        inactiveTrackColor = c.line,
                    ),
                    modifier = Modifier.semantics { contentDescription = "Durée par diapo, en secondes" },
                )
            }

            // Shows whatever message the view model has put in its state, below the last section
            // and inside the scroll.
            MessageStrip(s.message)
        }

        // Apply
        PrimaryButton(
            text = applyLabel(vm.screen?.name),
            onClick = { vm.apply(onApplied) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}

/**
 * Builds the French button text from the screen name. A name starting with "Écran" in any case is
 * lowercased into "l'écran…"; any other name is quoted.
 */
fun applyLabel(name: String?): String {
    // With no screen loaded yet, vm.screen is null and the generic label is used.
    if (name == null) {
        return "Appliquer à l'écran"
    }
    // ignoreCase covers "ÉCRAN" and "écran" alike. For example, "Vitrine" gives "Appliquer à «
    // Vitrine »".
    if (!name.startsWith("Écran", true) && !name.startsWith("écran")) {
        return "Appliquer à « $name »"
    }
    // Only the first character is lowercased: "Écran Salon" gives "Appliquer à l'écran Salon".
    return "Appliquer à l'" + name.replaceFirstChar { it.lowercase() }
}
