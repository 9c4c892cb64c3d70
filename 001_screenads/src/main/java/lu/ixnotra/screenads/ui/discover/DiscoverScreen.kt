/*
 * Drives the screen-discovery page from a DiscoverViewModel whose state flow is collected here and
 * redrawn on each change. On first entry it asks for the Wi-Fi or location permissions and passes
 * a single granted-or-not flag to the view model. The status lines, the radar and the list are all
 * built from that one state object. Tapping a found screen calls one of three navigation callbacks
 * chosen by its kind, and the bottom row sends a typed IP to the view model for a manual probe.
 */
package lu.ixnotra.screenads.ui.discover

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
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
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.Brand
import lu.ixnotra.screenads.ui.components.CircleIconButton
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * Discover. The Wi-Fi permissions are requested on entry, scan progress is
 * shown on a radar and the screens found are listed; an IP can also be
 * probed by hand. The status lines are a polite live region so TalkBack
 * hears the scan progress.
 */
@Composable
fun DiscoverScreen(
    onBack: () -> Unit,
    onInstall: (ip: String, name: String?) -> Unit,
    onPair: (ip: String, name: String?) -> Unit,
    onOpenScreen: (screenId: String) -> Unit,
    onRestaurant: () -> Unit,
) {
    // The factory ignores the SavedStateHandle it is given, so the view model is built only from
    // the container's repository and device objects.
    val create: (AppContainer, SavedStateHandle) -> DiscoverViewModel = { c, _ -> DiscoverViewModel(c.repository, c.device) }
    val vm: DiscoverViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The cast throws ClassCastException on first creation if the Application is not a
                // ScreenAdsApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
                // A handle is still created because the lambda's signature requires one, even
                // though create discards it.
                create(app.container, createSavedStateHandle())
            }
        },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value afterwards.
    val state by vm.state.collectAsStateWithLifecycle()
    val c = ScreenAds.colors
    var showHelp by rememberSaveable { mutableStateOf(false) }
    // Being saveable, this flag survives rotation and process restore, so the permission dialog is
    // launched only once for this screen instance; later entries take the rescan branch of the
    // effect below.
    var asked by rememberSaveable { mutableStateOf(false) }

    // Built once per entry into composition. On API 33 and up it asks for NEARBY_WIFI_DEVICES plus
    // fine location; below that it asks for fine and coarse location.
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }
    }
    // The result counts as granted if any single permission was granted, so fine location denied
    // but nearby devices granted still passes true. An empty result map, as when the request is
    // cancelled, gives false.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> vm.onPermissions(result.values.any { it }) }

    // Keyed on Unit, the effect runs once each time the screen enters composition, not on state
    // changes.
    LaunchedEffect(Unit) {
        if (!asked) {
            asked = true
            // Request Wi-Fi permission on entry; the result feeds onPermissions.
            runCatching { permLauncher.launch(permissions) }.onFailure { vm.onPermissions(false) }
        } else if (!state.scanning && state.found.isEmpty()) {
            vm.startScan()
        }
    }

    ScreenColumn(topPadding = 16.dp) {
        Row(
            Modifier.fillMaxWidth().enterUp(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Brand()
            Spacer(Modifier.weight(1f))
            // The restaurant shortcut is shown only when the state reports existing screens.
            if (state.hasScreens) {
                TextLink("Mon restaurant", onClick = onRestaurant, color = c.muted)
            }
            Spacer(Modifier.size(16.dp))
            // The same link both opens and closes the help, and its text changes to match.
            TextLink(if (showHelp) "Fermer l'aide" else "Aide", onClick = { showHelp = !showHelp }, color = c.muted)
        }

        Headline(
            lead = "Trouvons votre ",
            accent = "écran.",
            modifier = Modifier.padding(top = 20.dp).enterUp(100),
            size = 52.sp,
            accentOnNewLine = true,
        )

        AnimatedVisibility(showHelp) {
            Column(
                modifier = Modifier.padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                HelpLine("Le téléphone et l'écran doivent être sur le même Wi-Fi.")
                HelpLine("Sur l'écran : Paramètres → À propos → appuyez 7 fois sur « Numéro de build », puis activez « Débogage ADB » et « ADB réseau ».")
                HelpLine("Si le lecteur ScreenAds est déjà installé, l'écran affiche un code PIN : appuyez 5 fois sur OK pour le revoir.")
            }
        }

        Radar(
            found = state.found.size,
            scanning = state.scanning,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 22.dp)
                .enterUp(200),
        )

        // A polite live region makes TalkBack read changed status text once it finishes the
        // current speech, without interrupting it.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .enterUp(200)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branch order matters. No Wi-Fi wins over everything, and a known SSID is shown even
            // if the permission-denied flag is also set.
            val wifiLabel = when {
                state.noWifi -> "Pas de Wi-Fi"
                state.ssid != null -> "Wi-Fi « ${state.ssid} »"
                state.permissionDenied -> "Wi-Fi (nom masqué : autorisation refusée)"
                else -> "Wi-Fi local"
            }
            Text(wifiLabel, color = c.text, style = ScreenAds.type.body.copy(fontSize = 14.sp), textAlign = TextAlign.Center)
            // While scanning, the probed IP is shown, or the local IP if none is being probed,
            // with a done/total count; for example done 40 and total 254 gives "… · 40/254".
            val progress = if (state.scanning) {
                "${state.currentIp ?: state.localIp.orEmpty()} · ${state.done}/${state.total}"
            } else {
                // Once idle, the text is either the finished message or the count, for example "3
                // trouvé(s)".
                if (state.found.isEmpty()) "recherche terminée" else "${state.found.size} trouvé(s)"
            }
            Text(progress, color = c.muted, style = ScreenAds.type.mono(12.sp))
        }

        MessageStrip(
            message = state.message,
            modifier = Modifier.padding(top = 8.dp),
            onDismiss = vm::dismissMessage,
        )

        // weight(1f) lets the list take the remaining height, so the manual-probe row stays pinned
        // below it.
        LazyColumn(Modifier.weight(1f).padding(top = 16.dp)) {
            item { Hairline(color = ScreenAds.colors.lineStrong) }
            // Items are keyed by IP so animateItem can follow a row when the list changes. Two
            // entries with the same IP would be duplicate keys, which LazyColumn rejects with an
            // exception.
            items(state.found, key = { it.ip }) { s ->
                FoundRow(
                    screen = s,
                    onClick = {
                        when (s.kind) {
                            FoundKind.INSTALL -> onInstall(s.ip, s.suggestedName)
                            FoundKind.PAIR -> onPair(s.ip, s.suggestedName)
                            // A screen of kind OPEN with a null screenId does nothing when tapped.
                            FoundKind.OPEN -> s.screenId?.let(onOpenScreen)
                        }
                    },
                    modifier = Modifier.animateItem(fadeInSpec = tween(durationMillis = 700, easing = EaseOutSoft)),
                )
            }
            // The empty-state hint and the retry link appear only after a scan has finished with
            // no result, not while it is still running.
            if (state.found.isEmpty() && !state.scanning) {
                item {
                    Text(
                        "Aucun écran trouvé pour l'instant. Vérifiez qu'il est allumé, puis relancez ou saisissez son adresse.",
                        color = c.muted, style = ScreenAds.type.bodySmall,
                        modifier = Modifier.padding(vertical = 14.dp),
                    )
                    TextLink("Relancer la recherche →", onClick = { vm.startScan() })
                }
            }
        }

        // Manual probe row
        Row(
            Modifier.fillMaxWidth().enterUp(600).padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("ou par IP", color = c.muted, style = ScreenAds.type.bodySmall)
            // The field is controlled by the state: each edit goes to onManualIp, and the field
            // shows whatever manualIp the view model stores back.
            BasicTextField(
                value = state.manualIp,
                onValueChange = vm::onManualIp,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .padding(vertical = 12.dp)
                    .semantics { contentDescription = "Adresse IP de l'écran" },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { vm.probeManual() }),
                cursorBrush = SolidColor(c.accent),
                textStyle = ScreenAds.type.mono(16.sp).copy(color = c.text),
            )
            // While a probe runs, a spinner in a box of the same 48 dp size replaces the button,
            // so the row does not shift and the button cannot start a second probe. The keyboard
            // Go action still calls probeManual.
            if (state.probing) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = c.accent, strokeWidth = 2.dp)
                }
            } else {
                CircleIconButton(AppIcons.Arrow, "Se connecter à cette adresse", { vm.probeManual() }, size = 48.dp, primary = true)
            }
        }

        Hairline(color = c.lineStrong)
    }
}

/**
 * Draws one help bullet, with an accent dot aligned to the top of text that may wrap.
 */
@Composable
private fun HelpLine(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text("·", color = ScreenAds.colors.accent, style = ScreenAds.type.bodySmall)
        Text(text, color = ScreenAds.colors.soft, style = ScreenAds.type.bodySmall)
    }
}

/**
 * Renders one found screen as a full-width button row at least 64 dp high, with a hairline under
 * it.
 */
@Composable
private fun FoundRow(screen: FoundScreen, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = ScreenAds.colors
    // Each kind is shown by a dot colour and a word, not by colour alone.
    val (dot, label, labelColor) = when (screen.kind) {
        // INSTALL and PAIR share the accent colour and a semibold label, so only their words tell
        // them apart; OPEN uses the success dot with a muted, normal-weight label.
        FoundKind.INSTALL -> Triple(c.accent, "Installer →", c.accent)
        FoundKind.PAIR -> Triple(c.accent, "Appairer →", c.accent)
        FoundKind.OPEN -> Triple(c.success, "Ouvrir →", c.muted)
    }
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clip(RoundedCornerShape(2.dp))
                .clickableRow(onClick)
                .padding(vertical = 14.dp, horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(screen.title, color = c.text, style = ScreenAds.type.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                Text(screen.detail, color = c.muted, style = ScreenAds.type.mono(12.sp))
            }
            Text(
                label,
                color = labelColor,
                style = ScreenAds.type.bodySmall.copy(fontWeight = if (screen.kind == FoundKind.OPEN) FontWeight.Normal else FontWeight.SemiBold),
            )
        }
        Hairline()
    }
}

/**
 * Role.Button makes accessibility services announce the whole row as one button.
 */
private fun Modifier.clickableRow(onClick: () -> Unit): Modifier =
    clickable(role = Role.Button, onClick = onClick)

/**
 * Draws a 210 dp radar. A beam turns once every 3.2 s, three rings expand in turn, one dot is
 * shown per found screen up to five, and a Wi-Fi core sits in the centre. All animations share one
 * infinite transition.
 */
@Composable
private fun Radar(found: Int, scanning: Boolean, modifier: Modifier = Modifier) {
    val c = ScreenAds.colors
    val size = 210.dp
    val transition = rememberInfiniteTransition(label = "radar")
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(3200, easing = LinearEasing)),
        label = "balayage",
    )
    val easing = CubicBezierEasing(0.2f, 0.6f, 0.3f, 1f)
    // Three rings start at offsets 0, 930 and 1860 ms, each lasting 2800 ms, so a new ring begins
    // roughly every third of a cycle.
    val pings = (0..2).map { i ->
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(2800, easing = easing),
                initialStartOffset = StartOffset(i * 930),
            ),
            label = "onde$i",
        )
    }
    // Alpha goes from 1 to 0.25 over 700 ms and reverses; only the first blip uses it.
    val blink by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "clignote",
    )
    // The fade dims the beam and rings to 35 % when scanning stops, or back to full when it
    // restarts, over 600 ms. A change in scanning cancels the running animation and starts a new
    // one from the current value.
    val fade = remember { Animatable(1f) }
    LaunchedEffect(scanning) { fade.animateTo(if (scanning) 1f else 0.35f, tween(600)) }

    Box(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = if (scanning) "Recherche des écrans en cours" else "Recherche terminée" },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The shorter side is used so the circles fit even if the canvas is not square.
            val w = this.size.minDimension
            val center = this.center
            val radius = w / 2f
            val sweepAlpha = fade.value

            // Sweep beam (rotating sector with a brighter leading edge)
            rotate(degrees = sweep, pivot = center) {
                // The gradient is brightest at angle 0, at 0.28 times the fade, and clears by 22 %
                // of the turn, about 79°. Rotating by sweep moves this leading edge around the
                // circle.
                drawCircle(
                    brush = Brush.sweepGradient(
                        0f to c.accent.copy(alpha = sweepAlpha * 0.28f),
                        0.22f to c.accent.copy(alpha = 0f),
                        1f to c.accent.copy(alpha = 0f),
                    ),
                    radius = radius,
                )
            }

            // Expanding pings (stroke rings)
            pings.forEach { p ->
                val progress = p.value
                // A ring grows from 35 % to 100 % of the radius as it fades out. At progress 0.5
                // it is at 67.5 % of the radius with alpha 0.45 times the fade.
                val r = radius * (0.35f + progress * 0.65f)
                drawCircle(
                    color = c.accent.copy(alpha = sweepAlpha * (1f - progress) * 0.9f),
                    radius = r,
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }

        // Blips — the first one is accent and blinking
        val blips = listOf(152 to 40, 44 to 150, 160 to 140, 60 to 50, 120 to 175)
        // Blips sit at fixed dp offsets from the top-left corner. The count is capped at the five
        // positions, so 7 found shows 5 dots and 0 found shows none.
        blips.take(minOf(found, blips.size)).forEachIndexed { i, (x, y) ->
            Box(
                Modifier
                    .offset(x = x.dp, y = y.dp)
                    .size(if (i == 0) 10.dp else 8.dp)
                    .graphicsLayer { alpha = if (i == 0) blink else 1f }
                    .clip(CircleShape)
                    .background(if (i == 0) c.accent else c.text),
            )
        }

        // Core
        Box(
            Modifier.align(Alignment.Center).size(size * 0.28f).clip(CircleShape).background(c.text),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the radar box already carries the
            // scan-state description.
            Icon(AppIcons.Wifi, null, Modifier.size(22.dp), tint = c.bg)
        }
    }
}
