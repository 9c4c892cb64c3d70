/*
 * Builds the phone app's appearance settings screen. It gets an AppearanceViewModel through an
 * initializer factory fed by the application's container, collects the model's preferences, and
 * resolves the active theme from those preferences plus the system dark mode. That resolved theme
 * drives the position counter, which swatch in the five-per-row grid is marked selected, and the
 * bottom button label. A swatch tap calls model.pick with that theme's id and the switch calls
 * setFollowSystem, so the screen holds no selection state and just recomposes from the updated
 * preferences. Swatch and PreviewCard are private helpers that read colors from ScreenAds.colors.
 */
package lu.ixnotra.screenads.ui.appearance

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.PulseDot
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.SwitchRow
import lu.ixnotra.screenads.ui.components.dashedBorder
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.AppTheme
import lu.ixnotra.screenads.ui.theme.AppThemes
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.luminance

/**
 * « Apparence » : choix du thème de l'appli téléphone. La grille montre une
 * pastille par thème ; le thème sélectionné s'entoure d'un anneau et se soulève.
 * « Suivre le mode clair ou sombre » autorise le basculement auto clair/sombre
 * du téléphone.
 */
@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
) {
    // Fabrique du ViewModel : le conteneur de l'appli fournit les préférences d'apparence.
    val create: (AppContainer, SavedStateHandle) -> AppearanceViewModel =
        { container, _ -> AppearanceViewModel(container.appearance) }
    // The factory is rebuilt on every recomposition, but viewModel() uses it only when no
    // AppearanceViewModel exists yet for the current owner; later calls return the stored
    // instance.
    val factory = InitializerViewModelFactoryBuilder().apply {
        addInitializer(AppearanceViewModel::class) {
            // The cast throws if the application in the creation extras is not a ScreenAdsApp, so
            // the model can only be created in that application.
            val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
            // A SavedStateHandle is created to match create's signature, but the lambda above
            // discards it and passes only container.appearance.
            create(app.container, createSavedStateHandle())
        }
    }.build()
    // The model outlives recompositions and configuration changes, so pick and setFollowSystem act
    // on the same preferences the screen is collecting.
    val model: AppearanceViewModel = viewModel(factory = factory)

    // Collection pauses while the lifecycle is below STARTED, and s is re-read on every emission,
    // so the grid, switch and button follow the preferences without local state.
    val s by model.prefs.collectAsStateWithLifecycle()
    // isSystemInDarkTheme is read during composition, so a system light/dark change also
    // recomposes and re-resolves the theme.
    val theme = AppThemes.resolve(s, isSystemInDarkTheme())
    val c = ScreenAds.colors

    ScreenColumn(bottomPadding = 12.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().enterUp(),
        ) {
            BackLink("Réglages", onBack)
            Spacer(Modifier.weight(1f))
            // Shows the 1-based position of the resolved theme, e.g. the third of ten themes gives
            // "3 / 10"; if resolve returns a theme not equal to any entry, indexOf gives -1 and
            // this shows "0 / 10".
            Text(
                "${AppThemes.ALL.indexOf(theme) + 1} / ${AppThemes.ALL.size}",
                color = c.muted,
                style = ScreenAds.type.mono(11.sp),
            )
        }

        // weight(1f) gives the scrolling column whatever height is left, which keeps PrimaryButton
        // pinned below it instead of scrolling away.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Headline("Apparence", null, Modifier.padding(top = 6.dp).enterUp(100), 46.sp)

            Text(
                "Les couleurs de l'appli sur votre téléphone. La télévision garde son propre thème.",
                color = c.muted,
                style = ScreenAds.type.body.copy(fontSize = 14.sp),
                modifier = Modifier.padding(top = 8.dp).enterUp(100),
            )

            // Aperçu live : le look de l'appli dans le thème choisi.
            PreviewCard(Modifier.padding(top = 20.dp).enterUp(200))

            // Grille des pastilles, 5 par ligne.
            Column(Modifier.padding(top = 20.dp).enterUp(300), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // chunked(5) splits the list into rows, e.g. 12 themes become rows of 5, 5 and 2;
                // in a short row the weighted cells are wider, but each circle stays 52dp and
                // centred.
                AppThemes.ALL.chunked(5).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selection is decided by comparing ids, so a swatch is marked even when
                        // its AppTheme is a different instance from the resolved one.
                        row.forEach { t ->
                            Swatch(
                                theme = t,
                                selected = t.id == theme.id,
                                modifier = Modifier.weight(1f),
                                onClick = { model.pick(t.id) },
                            )
                        }
                    }
                }
            }

            Column(Modifier.padding(top = 20.dp)) {
                Hairline()
                // The switch reads followSystem straight from the collected preferences and writes
                // through the model, so its state is never held locally.
                SwitchRow(
                    title = "Suivre le mode clair ou sombre du téléphone",
                    checked = s.followSystem,
                    onCheckedChange = model::setFollowSystem,
                )
                Hairline()
            }
            Spacer(Modifier.height(20.dp))
        }

        // The chosen theme is already sent to the model on tap; this button only navigates back,
        // and its label names the currently resolved theme.
        PrimaryButton(
            text = "Garder « ${theme.name} »",
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Une pastille de thème : dégradé (fond → carte → accent), cerclée d'un anneau quand elle est choisie. */
@Composable
private fun Swatch(
    theme: AppTheme,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = ScreenAds.colors
    // The ring fades to transparent instead of being removed, so the 2dp border is always laid out
    // and selecting a swatch never shifts the grid.
    val ring by animateColorAsState(
        if (selected) c.accent else Color.Transparent,
        tween(300),
        label = "anneau",
    )
    // lift runs from 0 to 1 and scales a 2dp upward shift, e.g. halfway through the animation the
    // circle sits 1dp higher.
    val lift by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(250, easing = EaseOutSoft),
        label = "levee",
    )
    // Role.RadioButton together with the selected semantics lets accessibility services announce
    // the grid as a single-choice group.
    Column(
        modifier = modifier.clickable(
            onClickLabel = theme.name,
            role = Role.RadioButton,
            onClick = onClick,
        ).semantics {
            contentDescription = "Thème ${theme.name}"
            this.selected = selected
        },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // graphicsLayer comes before border, so the ring moves with the circle; the shift is
        // drawing-only and does not change layout. The 3dp padding leaves a gap inside the ring,
        // making the inner disc 46dp.
        Box(
            Modifier
                .size(52.dp)
                .graphicsLayer { translationY = -2.dp.toPx() * lift }
                .border(2.dp, ring, CircleShape)
                .padding(3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Repeated stop positions make hard edges instead of blends: bg fills 0–50%, surface
            // 50–72% and accent 72–100% along the default top-left to bottom-right diagonal.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            0.0f to theme.bg,
                            0.50f to theme.bg,
                            0.50f to theme.surface,
                            0.72f to theme.surface,
                            0.72f to theme.accent,
                            1.0f to theme.accent,
                        ),
                    )
                    .border(
                        1.dp,
                        if (luminance(theme.bg) < 0.3f) Color.White.copy(alpha = 0.18f)
                        else Color.Black.copy(alpha = 0.12f),
                        CircleShape,
                    ),
            )
        }
        // maxLines = 1 with the default clip overflow cuts long theme names at the cell width
        // rather than wrapping them.
        Text(
            theme.name,
            color = if (selected) c.text else c.muted,
            style = ScreenAds.type.bodySmall.copy(
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}

/** Aperçu miniature : l'écran salle dans le thème choisi (accent, cartes, CTA). */
@Composable
private fun PreviewCard(modifier: Modifier) {
    val c = ScreenAds.colors
    // cream is just an alias for the theme's text color, used for the title and the secondary
    // pill.
    val cream = c.text
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.surface)
            .border(1.dp, c.line, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Écran salle", modifier = Modifier.weight(1f), color = cream, style = ScreenAds.type.display(24.sp))
            // The live indicator uses a fixed green, not a theme color.
            PulseDot(Color(0xFF2FBF71))
            Spacer(Modifier.width(6.dp))
            Text("EN DIRECT", color = c.muted, style = ScreenAds.type.mono(11.sp))
        }
        // The four 54×96dp tiles use fixed colors that do not change with the theme; only the
        // dashed slot picks up c.muted. The row is 4×54 + 3×8 = 240dp wide.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // carte image
            Column(
                modifier = Modifier
                    .size(54.dp, 96.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF0E0E0E)),
            ) {
                Box(Modifier.fillMaxWidth().height(44.dp).background(Color(0xFF5A3A26)))
                // A centred bar at 60% of the tile width, 10dp below the image block.
                Box(
                    Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth(0.6f)
                        .height(3.dp)
                        .align(Alignment.CenterHorizontally)
                        .background(Color(0xFFC9A45C)),
                )
            }
            // carte texte
            Column(
                modifier = Modifier
                    .size(54.dp, 96.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF23302B))
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0xFFE8E2D0)))
                Box(Modifier.fillMaxWidth().height(2.dp).background(Color(0xFF6B7C74)))
                Box(Modifier.fillMaxWidth().height(2.dp).background(Color(0xFF6B7C74)))
            }
            // carte vidéo
            Box(Modifier.size(54.dp, 96.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF4A1420)))
            // emplacement vide
            Box(
                Modifier.size(54.dp, 96.dp).dashedBorder(c.muted, 4.dp),
                contentAlignment = Alignment.Center,
            ) { Text("+", color = c.muted, fontSize = 20.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A 22dp radius on a 44dp height makes a full pill; weight(1f) lets the accent button
            // take all width not used by the "Thèmes" pill.
            Box(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(22.dp)).background(c.accent),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Ajouter un plat",
                    color = c.onAccent,
                    style = ScreenAds.type.label.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                )
            }
            // heightIn(min = 44.dp) matches the accent pill's height, while the width wraps the
            // label plus 16dp padding on each side.
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .border(1.dp, c.line, RoundedCornerShape(22.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Thèmes", color = cream, style = ScreenAds.type.label.copy(fontSize = 14.sp)) }
        }
    }
}
