package lu.ixnotra.screenads.ui.install

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.CircleIconButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.nav.InstallRoute
import lu.ixnotra.screenads.ui.theme.ScreenAds

@Composable
fun InstallScreen(
    route: InstallRoute,
    onBack: () -> Unit,
    onDone: (String) -> Unit,
) {
    // The SavedStateHandle is ignored. Every input comes from the route and the container, and adb
    // is wrapped in a lambda so c.adb is read each time it is invoked, not once at creation.
    val create: (AppContainer, SavedStateHandle) -> InstallViewModel = { c, _ ->
        InstallViewModel(
            screens = c.repository,
            device = c.device,
            adb = { c.adb },
            playerSizeLabel = c.playerApk.sizeLabel(),
            ip = route.ip,
            pairOnly = route.pairOnly,
            suggestedName = route.suggestedName,
        )
    }
    // The key includes ip and pairOnly, so each target and flow gets its own model. A route that
    // differs only in suggestedName reuses the existing model, and the factory does not run again.
    val model: InstallViewModel = viewModel(
        key = "install-${route.ip}-${route.pairOnly}",
        factory = viewModelFactory {
            initializer {
                // The application object carries the dependency container.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
                create(app.container, createSavedStateHandle())
            }
        },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val colors = ScreenAds.colors

    // Navigate once the screen id is known, after a brief pause on the completion state.
    LaunchedEffect(state.phase, state.screenId) {
        if (state.phase == InstallPhase.DONE && state.screenId != null) {
            delay(1_200)
            onDone(state.screenId!!)
        }
    }

    ScreenColumn(gap = 8.dp) {
        CircleIconButton(
            icon = AppIcons.back,
            contentDescription = "Retour",
            onClick = { model.cancel(); onBack() },
            modifier = Modifier.offset(x = (-12).dp),
            size = 48.dp,
            background = Color.Transparent,
        )
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Pair-only flow (the APK is already on the box).
            if (state.pairOnly) PairContent(state, model) else ProvisionContent(state, model)
        }
    }
}
