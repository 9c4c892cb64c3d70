/*
 * Renders the screen that either installs the TV player over the network or pairs with a player
 * already on the box, driven entirely by an InstallViewModel. InstallScreen builds that view model
 * from the route and the app container, collects its state, and picks PairContent or
 * ProvisionContent from state.pairOnly. User actions flow back through model methods (start, pair,
 * onName, onPin, cancel), and each new state recomposes the content. Once the state reports DONE
 * with a screen id, a delayed effect hands that id to onDone. The remaining composables draw the
 * step list, the TV and remote illustration and the looping indicators, all reading colors from
 * the ScreenAds theme.
 */
package lu.ixnotra.screenads.ui.install

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.nav.InstallRoute
import lu.ixnotra.screenads.ui.theme.Fonts
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

/**
 * Entry point of the install flow. onBack runs only after model.cancel(), and onDone receives the
 * screen id reported by the view model. Which sub-screen is shown depends on state.pairOnly, which
 * comes from route.pairOnly.
 */
@Composable
fun InstallScreen(
    route: InstallRoute,
    onBack: () -> Unit,
    onDone: (String) -> Unit,
) {
    // The SavedStateHandle is ignored. Every input comes from the route and the container, and the
    // player APK is wrapped in a lambda so it is only fetched when the installation starts.
    val create: (AppContainer, SavedStateHandle) -> InstallViewModel = { c, _ ->
        InstallViewModel(
            repo = c.repository,
            device = c.device,
            apkFile = { c.playerApk.get() },
            apkSize = c.playerApk.sizeLabel(),
            ip = route.ip,
            pairOnly = route.pairOnly,
            suggestedName = route.suggestedName,
        )
    }
    // The key joins the ip and pairOnly, for example "install-<ip>-false". A different ip or mode
    // therefore gets its own view model in the same store, while re-entering with the same route
    // reuses the existing one without running the factory again.
    val model: InstallViewModel = viewModel(
        key = "install-${route.ip}-${route.pairOnly}",
        factory = viewModelFactory {
            // The initializer runs only when no view model exists for the key. The cast throws if
            // the Application is not a ScreenAdsApp.
            initializer {
                // The application object carries the dependency container.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
                // A SavedStateHandle is still created to satisfy the create signature, even though
                // create discards it.
                create(app.container, createSavedStateHandle())
            }
        },
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Updates
    // emitted in the background show up as the latest value on return.
    val state by model.state.collectAsStateWithLifecycle()
    val colors = ScreenAds.colors

    // Navigate once the screen id is known, after a brief pause on the completion state.
    LaunchedEffect(state.phase, state.screenId) {
        // The effect restarts whenever phase or screenId changes. If the phase leaves DONE during
        // the delay, the coroutine is cancelled and onDone is never called for that run.
        if (state.phase == InstallPhase.DONE && state.screenId != null) {
            // The 1.2 s pause keeps the completion headline and checkmark visible before
            // navigating away.
            delay(1_200)
            onDone(state.screenId!!)
        }
    }

    ScreenColumn(spacing = 8.dp) {
        // cancel() comes before onBack(), so the view model is told to stop any running work
        // before the screen is popped. The negative x offset moves the 48dp button 12dp to the
        // left of the column's content edge.
        CircleIconButton(
            icon = AppIcons.Back,
            contentDescription = "Retour",
            onClick = { model.cancel(); onBack() },
            modifier = Modifier.offset(x = (-12).dp),
            size = 48.dp,
            background = Color.Transparent,
        )
        // weight(1f) gives this column the height left in ScreenColumn below the back button, and
        // verticalScroll lets taller content scroll within that space.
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

// Provisioning content of the install screen: the headline, the name field while
// naming, then the TV illustration, the install steps and the status for each phase.
@Composable
private fun ProvisionContent(state: InstallState, model: InstallViewModel) {
    val c = ScreenAds.colors
    // The when covers every InstallPhase, so a new phase will not compile until it gets a caption.
    // RUNNING and FAILED share the step counter: stepNumber 2 gives "<ip> · étape 2 sur 4".
    val caption = when (state.phase) {
        InstallPhase.NAMING -> "${state.ip} · prêt à installer"
        InstallPhase.RUNNING, InstallPhase.FAILED ->
            "${state.ip} · étape ${state.stepNumber} sur 4"
        InstallPhase.DONE -> "${state.ip} · terminé"
    }
    Column(Modifier.padding(top = 10.dp).enterUp(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(caption, color = c.muted, style = ScreenAds.type.mono(12.sp))
        // The target is the (lead, accent) pair from headlineFor. Pairs compare by value, so state
        // emissions with the same headline do not restart the animation. The new headline fades in
        // over 500 ms and slides up from a third of its height over 600 ms, while the old one
        // fades out in 200 ms.
        AnimatedContent(
            targetState = headlineFor(state), label = "titre",
            transitionSpec = { (fadeIn(tween(500)) + slideInVertically(tween(600, easing = EaseOutSoft)) { it / 3 }) togetherWith fadeOut(tween(200)) },
        ) { (lead, accent) ->
            Headline(lead, accent)
        }
    }

    // During NAMING only the form and the start button are composed. The early return keeps the
    // illustration, step list and progress UI out until the phase moves on.
    if (state.phase == InstallPhase.NAMING) {
        Column(
            Modifier.padding(top = 28.dp).enterUp(delayMs = 100),
            verticalArrangement = Arrangement.Top,
        ) {
            MonoLabel("NOM DE L'ÉCRAN")
            NameField(state.name, model::onName)
            Hairline(color = c.lineStrong)
            Text(
                "Le téléphone va installer le lecteur ScreenAds sur la télévision par le réseau (ADB), puis régler l'heure et le démarrage automatique. Gardez la télécommande à portée de main.",
                modifier = Modifier.padding(top = 18.dp),
                color = c.soft, style = ScreenAds.type.body,
            )
            // Copying to a local val lets the null check smart-cast it for the string template.
            val apkSize = state.apkSize
            // A null apkSize selects the warning text instead of the size line. The start button
            // below is composed in both cases.
            if (apkSize != null) {
                Text(
                    "Lecteur embarqué · $apkSize",
                    modifier = Modifier.padding(top = 10.dp),
                    color = c.muted, style = ScreenAds.type.mono(12.sp),
                )
            } else {
                Text(
                    "Lecteur TV absent de cette version : l'installation ne pourra pas aboutir.",
                    modifier = Modifier.padding(top = 10.dp),
                    color = c.warning, style = ScreenAds.type.bodySmall,
                )
            }
        }
        MessageStrip(message = state.error)
        Spacer(Modifier.height(28.dp))
        // The same model::start is wired to the retry button in the FAILED phase.
        PrimaryButton(
            text = "Lancer l'installation",
            onClick = model::start,
            modifier = Modifier.fillMaxWidth().enterUp(delayMs = 200),
        )
        return
    }

    Box(Modifier.fillMaxWidth().padding(top = 30.dp).enterUp(delayMs = 100), contentAlignment = Alignment.Center) {
        // The first flag is true only while the AUTHORIZE group is current and the phase is
        // RUNNING, so the OK pulse and glow stop on failure or completion. The second flag is true
        // only on DONE, which swaps the on-TV dialog for a checkmark.
        TvAndRemote(state.current == InstallGroup.AUTHORIZE && state.phase == InstallPhase.RUNNING, state.phase == InstallPhase.DONE)
    }

    // The Polite live region lets accessibility services announce this text when it changes,
    // without interrupting current speech.
    Text(
        buildAnnotatedString {
            // Branch order matters. DONE is checked first, so the completion text wins even if
            // current is still AUTHORIZE. The AUTHORIZE instructions appear in any other phase,
            // FAILED included. Otherwise liveMessage is shown, or the fallback warning when it is
            // null.
            when {
                state.phase == InstallPhase.DONE -> append("Le lecteur tourne sur la télévision. On ouvre son programme…")
                state.current == InstallGroup.AUTHORIZE -> {
                    append("Sur la télévision, cochez ")
                    withStyle(SpanStyle(color = c.text, fontWeight = FontWeight.SemiBold)) { append("Toujours autoriser") }
                    append(", puis appuyez sur ")
                    withStyle(SpanStyle(color = c.accent, fontWeight = FontWeight.SemiBold)) { append("OK") }
                    append(". On s'occupe du reste.")
                }
                else -> append(state.liveMessage ?: "Ne fermez pas l'appli pendant l'installation.")
            }
        },
        modifier = Modifier.padding(top = 26.dp).enterUp(delayMs = 250).semantics { liveRegion = LiveRegionMode.Polite },
        color = c.soft, style = ScreenAds.type.body,
    )

    Column(Modifier.padding(top = 26.dp).enterUp(delayMs = 400), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Every InstallGroup is listed in declaration order. A group with no entry in state.groups
        // is drawn as PENDING.
        InstallGroup.entries.forEach { g ->
            val label = if (g == InstallGroup.INSTALL && state.apkSize != null) "${g.label} · ${state.apkSize}" else g.label
            StepLine(label, state.groups[g] ?: GroupState.PENDING)
        }
    }
    MessageStrip(state.error, modifier = Modifier.padding(top = 12.dp))
    Spacer(Modifier.height(24.dp))
    // NAMING never reaches this when because of the early return. RUNNING shows the moving bar and
    // a status line, FAILED shows a retry button that calls start again, and DONE adds nothing.
    when (state.phase) {
        InstallPhase.RUNNING -> {
            IndeterminateBar()
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // While waiting on AUTHORIZE, a fixed waiting message replaces liveMessage.
                // Otherwise liveMessage is shown, falling back to a generic in-progress text when
                // it is null.
                Text(
                    if (state.current == InstallGroup.AUTHORIZE) "En attente de la télévision…" else (state.liveMessage ?: "Installation en cours…"),
                    modifier = Modifier.weight(1f),
                    color = c.muted, style = ScreenAds.type.bodySmall,
                )
            }
        }
        InstallPhase.FAILED -> PrimaryButton(
            "Réessayer",
            onClick = model::start,
            modifier = Modifier.fillMaxWidth(),
        )
        else -> {}
    }
}

// Pairing step: six-digit PIN entry, screen name field and pair button.
@Composable
private fun PairContent(state: InstallState, model: InstallViewModel) {
    val c = ScreenAds.colors
    // The FocusRequester is remembered so the same instance stays attached to the hidden PIN field
    // across recompositions.
    val fr = remember { FocusRequester() }
    // Keyed on Unit, this asks for focus once, when PairContent enters composition. runCatching
    // swallows any exception from requestFocus, so a failed focus request leaves the field
    // unfocused instead of crashing.
    LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
    Column(
        Modifier
            .padding(top = 10.dp)
            .enterUp(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            state.ip + " · lecteur ScreenAds détecté",
            color = c.muted,
            style = ScreenAds.type.mono(12.sp),
        )
        // Both halves of the headline switch together on DONE, from the code prompt to the paired
        // message.
        Headline(
            if (state.phase == InstallPhase.DONE) "C'est " else "Saisissez le ",
            if (state.phase == InstallPhase.DONE) "appairé." else "code.",
        )
    }
    Text(
        "La télévision affiche un code à 6 chiffres. Pas de code à l'écran ? Appuyez 5 fois sur OK de la télécommande.",
        color = c.soft,
        style = ScreenAds.type.body,
        modifier = Modifier
            .padding(top = 18.dp)
            .enterUp(delayMs = 100),
    )
    Box(Modifier.padding(top = 28.dp).enterUp(delayMs = 200)) {
        // The real text field is invisible: its text and cursor are transparent and 1sp. The six
        // slots below draw state.pin, and edits still go through model::onPin.
        BasicTextField(
            value = state.pin,
            onValueChange = model::onPin,
            textStyle = ScreenAds.type.mono(1.sp).copy(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            cursorBrush = SolidColor(Color.Transparent),
            modifier = Modifier
                .focusRequester(fr)
                .semantics { contentDescription = "Code PIN à 6 chiffres" },
            decorationBox = { inner ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // There are always six slots, whatever the pin length. If state.pin ever held
                    // more than six characters, only the first six would be drawn.
                    repeat(6) { i ->
                        val d = state.pin.getOrNull(i)?.toString() ?: ""
                        // The accent underline marks the slot where the next digit will go. For
                        // pin "48" that is slot 2. With all six digits entered, no index equals
                        // the length, so every underline uses the neutral line color.
                        val cur = i == state.pin.length
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.width(44.dp),
                        ) {
                            // The fixed 44dp height keeps empty slots as tall as filled ones, so
                            // the underlines stay aligned.
                            Text(
                                d,
                                color = c.text,
                                style = ScreenAds.type.mono(30.sp),
                                modifier = Modifier.height(44.dp),
                            )
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(2.dp)
                                    .background(if (cur) c.accent else c.lineStrong)
                            )
                        }
                    }
                }
                Box(Modifier.size(1.dp)) { inner() } // the actual input, kept 1dp in size
            },
        )
    }
    // This uses the same NameField and onName handler as the provisioning form, so both flows edit
    // state.name.
    Column(Modifier.padding(top = 28.dp)) {
        MonoLabel("NOM DE L'ÉCRAN")
        NameField(state.name, model::onName)
        Hairline(color = c.lineStrong)
    }
    MessageStrip(state.error, modifier = Modifier.padding(top = 10.dp))
    Spacer(Modifier.height(24.dp))
    // The button is enabled only at exactly six characters. busy turns on the loading display
    // while pairing runs.
    PrimaryButton(
        "Appairer",
        onClick = model::pair,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.pin.length == 6,
        loading = state.busy,
    )
}

/**
 * Phase checks come before the current-group checks, so NAMING, DONE and FAILED ignore the current
 * group. Only while RUNNING does the current group choose the headline. Any current group other
 * than AUTHORIZE, INSTALL or CONFIGURE falls through to the connecting headline.
 */
private fun headlineFor(s: InstallState): Pair<String, String> = when {
    s.phase == InstallPhase.NAMING -> "Installons le " to "lecteur."
    s.phase == InstallPhase.DONE -> "C'est " to "installé."
    s.phase == InstallPhase.FAILED -> "Ça n'a pas " to "marché."
    s.current == InstallGroup.AUTHORIZE -> "Prenez la " to "télécommande."
    s.current == InstallGroup.INSTALL -> "Installation du " to "lecteur…"
    s.current == InstallGroup.CONFIGURE -> "Derniers " to "réglages…"
    else -> "Connexion à " to "l'écran…"
}

/**
 * Champ de nom libre, grand, sur une seule ligne, avec un curseur couleur accent.
 */
@Composable
private fun NameField(value: String, onChange: (String) -> Unit) {
    val colors = ScreenAds.colors
    // The display face at 34sp is recolored with the theme text color, because BasicTextField
    // applies no theme color of its own.
    val style = ScreenAds.type.display(34.sp).copy(color = colors.text)
    // singleLine keeps input on one line, so long names scroll horizontally instead of wrapping.
    // The 52dp minimum height plus vertical padding keeps the tap target stable while the field is
    // empty.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(vertical = 8.dp)
            .semantics { contentDescription = "Nom de l'écran" },
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
    )
}

/**
 * Une ligne du tableau d'étapes : petit indicateur d'état à gauche, puis le libellé.
 * Coche couleur succès quand `OK`, point lumineux quand `RUNNING`, croix couleur
 * avertissement si `FAILED`, cercle vide si `PENDING`.
 */
@Composable
private fun StepLine(label: String, state: GroupState) {
    val colors = ScreenAds.colors
    // mergeDescendants joins the indicator and the label into one accessibility node. Its
    // description comes from stepLineSemantics, so a screen reader hears the state along with the
    // label.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            stepLineSemantics(label, state)
        },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            // AnimatedContent crossfades between indicators whenever the state changes. The icons
            // pass a null contentDescription because the merged row description already states the
            // step's state.
            AnimatedContent(targetState = state, label = "etat") { st ->
                when (st) {
                    GroupState.OK -> Icon(
                        AppIcons.Check, contentDescription = null, tint = colors.success,
                        modifier = Modifier.size(16.dp),
                    )
                    GroupState.RUNNING -> GlowDot(colors.accent)
                    GroupState.FAILED -> Icon(
                        AppIcons.Close, contentDescription = null, tint = colors.warning,
                        modifier = Modifier.size(14.dp),
                    )
                    GroupState.PENDING -> Box(
                        Modifier.size(10.dp).border(1.dp, colors.muted.copy(alpha = 0.6f), CircleShape),
                    )
                }
            }
        }
        // Only the RUNNING row uses the full text color and semibold weight, so the active step
        // stands out from finished and pending ones.
        Text(
            label,
            color = if (state == GroupState.RUNNING) colors.text else colors.muted,
            style = ScreenAds.type.body.copy(
                fontSize = 14.sp,
                fontWeight = if (state == GroupState.RUNNING) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}

// Television and remote illustration: while highlighted, the OK key of the remote pulses
// and the OK button of the on-screen dialog glows.
@Composable
private fun TvAndRemote(highlightOk: Boolean, permissionGranted: Boolean) {
    val c = ScreenAds.colors
    // One infinite transition drives both the key press and the glow ring, so they share a clock.
    // It keeps running even when highlightOk is false; the flag only decides whether the values
    // are applied.
    val transition = rememberInfiniteTransition(label = "telecommande")
    // Initial and target values are both 1, so the keyframes alone shape the curve. The scale
    // holds at 1 until 1680 ms, dips to 0.88 at 1920 ms and returns to 1 at 2400 ms. That gives a
    // 720 ms press in the last 30% of each cycle, restarting every 2.4 s.
    val okScale by
            transition.animateFloat(
                    initialValue = 1f,
                    targetValue = 1f,
                    animationSpec =
                            infiniteRepeatable(
                                    animation =
                                            keyframes {
                                                durationMillis = 2400
                                                1f at 1680
                                                0.88f at 1920
                                                1f at 2400
                                            },
                                    repeatMode = RepeatMode.Restart
                            ),
                    label = "appui"
            )
    // ringProgress goes from 0 to 1 over 1600 ms, and infiniteRepeatable restarts it by default.
    // It is read only inside drawBehind, so each frame triggers a redraw but no recomposition.
    val ringProgress by
            transition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(1600)),
                    label = "glow"
            )
    // The description is fixed and does not change with highlightOk or permissionGranted.
    Row(
            modifier =
                    Modifier.semantics {
                        contentDescription =
                                "Télévision et télécommande : appuyez sur OK pour autoriser"
                    },
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(26.dp)
    ) {
        // La télévision
        Box(
                modifier =
                        Modifier.size(150.dp, 266.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF232326))
                                .padding(6.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xFF1A1A1D))
                                .padding(10.dp),
                contentAlignment = Alignment.Center
        ) {
            // The dialog and the checkmark are siblings in the same centered Box with opposite
            // visibility, so they overlap and crossfade when permissionGranted flips.
            androidx.compose.animation.AnimatedVisibility(
                    visible = !permissionGranted,
                    enter = fadeIn(),
                    exit = fadeOut()
            ) {
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFF2B2B30))
                                        .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                ) {
                    Text(
                            "Autoriser le débogage ?",
                            color = Color(0xFFF5F3EE),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 12.sp,
                            fontFamily = Fonts.InterTight
                    )
                    Row(
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                                modifier =
                                        Modifier.size(9.dp)
                                                .clip(RoundedCornerShape(2.dp))
                                                .background(c.accent)
                        )
                        Text(
                                "Toujours autoriser",
                                color = Color(0xFFC9C7C1),
                                fontSize = 8.sp,
                                fontFamily = Fonts.InterTight
                        )
                    }
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd
                    ) {
                        // drawBehind comes before clip in the chain, so the ring can paint outside
                        // the button's rounded bounds. With progress p, it extends 6dp times p
                        // past each edge at alpha 0.7 times (1 - p). At p = 0.5, it reaches 3dp
                        // beyond the button at alpha 0.35 and vanishes at p = 1.
                        Box(
                                modifier =
                                        Modifier
                                                .drawBehind {
                                                    if (highlightOk) {
                                                        val progress = ringProgress
                                                        drawRoundRect(
                                                                color =
                                                                        c.accent.copy(
                                                                                alpha = (1f - progress) * 0.7f
                                                                        ),
                                                                topLeft =
                                                                        Offset(
                                                                                -6.dp.toPx() * progress,
                                                                                -6.dp.toPx() * progress
                                                                        ),
                                                                size =
                                                                        Size(
                                                                                size.width +
                                                                                        12.dp.toPx() *
                                                                                                progress,
                                                                                size.height +
                                                                                        12.dp.toPx() *
                                                                                                progress
                                                                        ),
                                                                cornerRadius =
                                                                        CornerRadius(3.dp.toPx())
                                                        )
                                                    }
                                                }
                                                .clip(RoundedCornerShape(3.dp))
                                                .background(c.accent)
                                                .padding(horizontal = 9.dp, vertical = 3.dp)
                        ) {
                            Text(
                                    "OK",
                                    color = Color(0xFF0C0C0D),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Fonts.InterTight
                            )
                        }
                    }
                }
            }
            androidx.compose.animation.AnimatedVisibility(
                    visible = permissionGranted,
                    enter = fadeIn(tween(600)),
                    exit = fadeOut()
            ) {
                Icon(AppIcons.Check, "Installé", Modifier.size(40.dp), c.success)
            }
        }

        // La télécommande
        Column(
                modifier =
                        Modifier.size(52.dp, 170.dp)
                                .clip(RoundedCornerShape(26.dp))
                                .background(Color(0xFF1A1A1D))
                                .border(1.dp, Color(0xFF2E2E32), RoundedCornerShape(26.dp))
                                .padding(top = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                    modifier =
                            Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF9C9A94))
            )
            Box(
                    modifier =
                            Modifier.size(38.dp)
                                    .border(1.dp, Color(0xFF3A3A3E), CircleShape),
                    contentAlignment = Alignment.Center
            ) {
                // The scale is read inside graphicsLayer, so each animation frame only updates the
                // layer and does not recompose. When highlightOk is false, the key stays at scale
                // 1.
                Box(
                        modifier =
                                Modifier.size(18.dp)
                                        .graphicsLayer {
                                            val scale = if (highlightOk) okScale else 1f
                                            scaleX = scale
                                            scaleY = scale
                                        }
                                        .clip(CircleShape)
                                        .background(c.accent)
                )
            }
            Box(
                    modifier =
                            Modifier.size(20.dp, 3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color(0xFF3A3A3E))
            )
            Box(
                    modifier =
                            Modifier.size(20.dp, 3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color(0xFF3A3A3E))
            )
        }
    }
}

/** Spoken label of a step line: the step name followed by its state. */
private fun SemanticsPropertyReceiver.stepLineSemantics(label: String, state: GroupState) {
    // Adds a spoken state suffix to the label. A label "X" in the FAILED state is announced as "X,
    // en échec". The when covers every GroupState.
    contentDescription = label + when (state) {
        GroupState.OK -> ", fait"
        GroupState.RUNNING -> ", en cours"
        GroupState.FAILED -> ", en \u00e9chec"
        GroupState.PENDING -> ", \u00e0 venir"
    }
}

/**
 * Pulsing dot used for a RUNNING step. size is in dp and defaults to 10.
 */
@Composable
private fun GlowDot(color: Color, size: Int = 10) {
    val transition = rememberInfiniteTransition(label = "glow")
    // halo goes from 0 to 1 every 1600 ms and restarts. It drives both the ring's growth and its
    // fade.
    val halo by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1600)), label = "halo")
    // The outer box is fixed at size + 12 dp (22dp by default), so the growing halo never changes
    // the layout around it.
    Box(modifier = Modifier.size((size + 12).dp), contentAlignment = Alignment.Center) {
        // The halo grows from size to size + 12 dp while its alpha falls from 0.7 to 0. At halo
        // 0.5, with the default size, it is 16dp across at alpha 0.35.
        Box(
            modifier = Modifier
                .size((size + 12 * halo).dp)
                .clip(CircleShape)
                .background(color.copy(alpha = (1f - halo) * 0.7f))
        )
        // The solid core sits centered on top of the halo at the base size.
        Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(color))
    }
}

/**
 * Progress bar with no known end point, shown only during RUNNING.
 */
@Composable
private fun IndeterminateBar() {
    val c = ScreenAds.colors
    val transition = rememberInfiniteTransition(label = "barre")
    // x is the bar's offset measured in bar widths. It sweeps from -1 to 2.6 over 1800 ms on an
    // ease-in-out curve, then restarts.
    val x by transition.animateFloat(
        -1f,
        2.6f,
        infiniteRepeatable(tween(1800, easing = CubicBezierEasing(0.6f, 0f, 0.4f, 1f))),
        label = "x"
    )
    // BoxWithConstraints exposes the track's maxWidth for sizing the bar. The clip on the track
    // hides the parts of the bar that have moved outside it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(1.dp)).background(c.line)
    ) {
        // The bar is 40% of the track. At x = -1 it sits one bar width left of the track, fully
        // hidden. At x = 2.6 its left edge is at 2.6 × 0.4 = 1.04 track widths, just past the
        // right end, so each cycle sweeps it fully across.
        val barWidth = maxWidth * 0.4f
        Box(
            modifier = Modifier
                .width(barWidth)
                .fillMaxHeight()
                .graphicsLayer { translationX = x * barWidth.toPx() }
                .background(c.accent)
        )
    }
}
