/*
 * Shows a full-screen overlay that previews the current draft slide inside a TV frame, and one
 * tappable row for a bottom sheet. The preview asks the view model for preview data and a slide,
 * resolves their theme from the container's catalog, then fingerprints and builds a spec from that
 * same slide, theme and data. The overlay shares the previewOpen state with its caller and only
 * ever sets it to false. SheetAction stacks an icon-and-label row over a hairline.
 */
package lu.ixnotra.screenads.ui.dish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.SlidePreview
import lu.ixnotra.screenads.ui.components.TvFrame
import lu.ixnotra.screenads.ui.components.lookOf
import lu.ixnotra.screenads.ui.nav.DishRoute
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * L'aperçu plein écran du brouillon : la diapo dans un cadre de téléviseur,
 * sur une ombre qui ferme l'aperçu au toucher.
 */
@Composable
private fun DishScreenContent(
    previewOpen: MutableState<Boolean>,
    uiState: androidx.compose.runtime.State<DishUi>,
    viewModel: DishViewModel,
    route: DishRoute,
    container: lu.ixnotra.screenads.AppContainer,
) {
    // Aperçu de la diapo à l'échelle d'un téléviseur, identifié par
    // l'empreinte du spec.
    val draft = uiState.value.draft
    // Keyed on draft, so preview data and slide are recomputed only when the draft changes, not on
    // every recomposition.
    val (previewData, previewSlide) = remember(draft) { viewModel.previewData() }
    // Matched against the route's screenId; if no screen matches, previewScreen is null and only
    // the slide's own themeId reaches resolve.
    val previewScreen = previewData.screens.firstOrNull { it.id == route.screenId }
    // Le thème de la diapo, à défaut celui de l'écran.
    val previewTheme = remember(previewSlide, previewScreen) {
        // The draft's custom themes are passed along with the chosen id; this is re-run only when
        // the slide or the matched screen changes.
        container.catalog.resolve(
            previewSlide.themeId ?: previewScreen?.themeId,
            previewData.customThemes,
        )
    }
    // The click handler is on the whole Column, and its label and Role.Button expose it to
    // accessibility services as a close action.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE60C0C0D))
            // Toucher l'ombre ferme l'aperçu.
            .clickable(
                onClickLabel = "Fermer l'aperçu",
                role = Role.Button,
            ) { previewOpen.value = false },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The frame sets the on-screen width at 260 dp, while SlidePreview receives 540 as its own
        // width argument.
        TvFrame(modifier = Modifier.width(260.dp)) {
            // Fingerprint, look and build all take the same slide, theme and data, so the
            // "brouillon-" key and the lazily built spec come from identical inputs.
            SlidePreview(
                fingerprint = "brouillon-" +
                    container.specs.fingerprint(
                        previewSlide, previewTheme, previewData,
                    ),
                look = lookOf(
                    previewSlide, previewTheme, previewData,
                ),
                contentDescription = "Aperçu de la diapo",
                width = 540,
            ) { container.specs.build(previewSlide, previewTheme, previewData) }
        }
        // Hint sits 18 dp below the frame, inside the same clickable Column.
        Text(
            "Touchez pour fermer",
            color = Color(0xFF9C9A94),
            style = ScreenAds.type.mono(11.sp),
            modifier = Modifier.padding(top = 18.dp),
        )
    }
}

/**
 * Une entrée de panneau : l'icône, le texte, et le rail fin sous elle.
 */
@Composable
private fun SheetAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = ScreenAds.colors
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The whole row is the touch target, at least 56 dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button, onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the label beside it already names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.text)
            Text(label, color = colors.text, style = ScreenAds.type.body.copy(fontWeight = FontWeight.Medium))
        }
        // The hairline sits outside the clickable row, so it is not part of the touch target.
        Hairline()
    }
}
