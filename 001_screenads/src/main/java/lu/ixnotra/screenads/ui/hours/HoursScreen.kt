/*
 * Shows and edits the restaurant's daily schedule: which weekdays are open, the named dayparts
 * with their start and end times, and the screen's automatic power times. The state comes from
 * HoursViewModel's ui flow. Each tap calls a view-model method (toggleDay, select, shift,
 * shiftPower, setPowerEnabled, dismiss, save), and the screen then redraws from the new state.
 * Timeline draws the dayparts on a 24-hour bar with a needle at the current time. Tapping a bar or
 * a list row selects that daypart and shows its start and end steppers. Slide counts and theme
 * names are read from the container's repository data, not from the view model.
 */
package lu.ixnotra.screenads.ui.hours

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.SwitchRow
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

/**
 * Pairs of (chip letter, full name) in Monday-to-Sunday order. A day's number is its index plus
 * one, so Lundi is 1 and Dimanche is 7. Mardi and Mercredi share the letter "M", so only the full
 * name tells them apart in accessibility text.
 */
val DAY_NAMES = listOf("L" to "Lundi", "M" to "Mardi", "M" to "Mercredi", "J" to "Jeudi", "V" to "Vendredi", "S" to "Samedi", "D" to "Dimanche")

@Composable
fun HoursScreen(onBack: () -> Unit) {
    // The remembered lambda builds the view model from the app container alone. The
    // SavedStateHandle it receives is accepted but not passed on.
    val create = remember { { c: AppContainer, _: SavedStateHandle -> HoursViewModel(c) } }
    val vm: HoursViewModel = viewModel(factory = viewModelFactory {
        initializer {
            // The initializer takes the Application from the creation extras and casts it to
            // ScreenAdsApp to reach its container.
            val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
            create(app.container, createSavedStateHandle())
        }
    })
    val ui by vm.ui.collectAsStateWithLifecycle()
    val colors = ScreenAds.colors
    val container = LocalContainer.current
    val data = container.repository.current
    // Remembered once, so this time stays fixed while the screen is composed. The needle position
    // and the "en cours" marker do not advance until the screen is composed again.
    val now = remember { LocalDateTime.now() }
    // The result is only compared by id below, to tag the matching row as "en cours". A null
    // result tags no row.
    val current = Dayparts.current(ui.dayparts, ui.openDays, now)
    ScreenColumn(spacing = 12.dp) {
        BackLink("Mon restaurant", onBack, modifier = Modifier.enterUp())
        // The scroll column takes the remaining height through weight(1f). This keeps
        // PrimaryButton pinned below it, outside the scrolled content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

        Headline("Une journée ", "type.", Modifier.padding(top = 4.dp).enterUp(100))

        // Jours ouverts.
        Row(
            Modifier.padding(top = 20.dp).fillMaxWidth().enterUp(100),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top
        ) {
            DAY_NAMES.forEachIndexed { i, (letter, name) ->
                val day = i + 1
                // The open check uses the same 1-based number that toggleDay receives, so chip
                // index 5 (Samedi) tests and toggles day 6.
                val open = day in ui.openDays
                val bg by animateColorAsState(if (open) colors.text else Color.Transparent, tween(250), label = "jour")
                val fg by animateColorAsState(if (open) colors.bg else colors.muted, tween(250), label = "jourTexte")
                // Chaque jour est une case à cocher.
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp)
                        .toggleable(open, onValueChange = { vm.toggleDay(day) }, role = Role.Checkbox)
                        .semantics { contentDescription = "$name, ${if (open) "ouvert" else "fermé"}" },
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(20.dp))
                            .background(bg).border(1.dp, if (open) colors.text else colors.lineStrong, RoundedCornerShape(20.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text(letter, color = fg, style = ScreenAds.type.label.copy(fontSize = 14.sp)) }
                }
            }
        }

        // Frise de la journée.
        Timeline(
            dayparts = ui.dayparts, selected = ui.selected, now = now,
            modifier = Modifier.padding(top = 28.dp).enterUp(200),
            onPick = vm::select
        )

        // Plages de la journée.
        val stagger = Modifier.padding(top = 14.dp).enterUp(300)
        Column(stagger, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Hairline()
            ui.dayparts.forEach { dp ->
                val selected = dp.id == ui.selected
                // Collects, for every screen, its program list for this daypart id. A screen with
                // no entry for the id adds an empty list.
                val byScreen = data.screens.map { it.program[dp.id] ?: emptyList() }
                // Counts distinct slides across all screens. For example, screen A with [x, y] and
                // screen B with [y, z] give 3, not 4.
                val count = byScreen.flatten().distinct().size
                val firstScreen = data.screens.firstOrNull()
                // The theme label comes from the first screen only and is resolved against the
                // custom themes. With no screens it stays null and is left out of the subtitle.
                val theme = firstScreen?.let { screen -> container.catalog.resolve(screen.themeId, data.customThemes).name }

                // The selected daypart's dot grows from 8dp to 12dp over 300 ms, matching the bar
                // that lifts in the Timeline.
                val dotSize by animateDpAsState(if (selected) 12.dp else 8.dp, tween(300), label = "point")
                Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .clickable(role = Role.Button) { vm.select(dp.id) }.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(dotSize).clip(CircleShape).background(Color(dp.color)))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                            Text(
                                dp.name,
                                color = if (selected) colors.text else colors.soft,
                                style = ScreenAds.type.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            )
                            Text(
                                buildString {
                                    // Plural French label: 0 gives "aucune diapo", 1 gives "1
                                    // diapo", 3 gives "3 diapos".
                                    append(if (count == 0) "aucune diapo" else "$count diapo${if (count > 1) "s" else ""}")
                                    theme?.let { append(" · $it") }
                                    if (current?.id == dp.id) append(" · en cours")
                                },
                                color = colors.muted, style = ScreenAds.type.bodySmall.copy(fontSize = 12.sp)
                            )
                        }
                        Text("${dp.start}–${dp.end}", color = colors.soft, style = ScreenAds.type.mono(12.sp))
                    }
                    // Réglages de la plage sélectionnée.
                    AnimatedVisibility(visible = selected) {
                        // Début et fin côte à côte.
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
                        ) {
                            // Start and end move in 30-minute steps. How those steps wrap around
                            // midnight or clash with other dayparts is left to vm.shift.
                            TimeStepper("DÉBUT", dp.start, Modifier.weight(1f),
                                onMinus = { vm.shift(dp.id, start = true, deltaMin = -30) },
                                onPlus = { vm.shift(dp.id, start = true, deltaMin = 30) })
                            TimeStepper("FIN", dp.end, Modifier.weight(1f),
                                onMinus = { vm.shift(dp.id, start = false, deltaMin = -30) },
                                onPlus = { vm.shift(dp.id, start = false, deltaMin = 30) })
                        }
                    }
                    Hairline()
                }
            }
        }

        // Allumage / extinction.
        Row(
            Modifier.padding(top = 18.dp).fillMaxWidth().enterUp(400),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
        ) {
            // Les deux heures se règlent.
            TimeStepper("ALLUMAGE", ui.power.on, Modifier.weight(1f), big = true,
                onMinus = { vm.shiftPower(on = true, deltaMin = -15) },
                onPlus = { vm.shiftPower(on = true, deltaMin = 15) })
            // Power times move in 15-minute steps, finer than the 30-minute daypart steps.
            TimeStepper("EXTINCTION", ui.power.off, Modifier.weight(1f), big = true,
                onMinus = { vm.shiftPower(on = false, deltaMin = -15) },
                onPlus = { vm.shiftPower(on = false, deltaMin = 15) })
        }

        // L'écran s'allume et s'éteint seul aux heures réglées.
        SwitchRow("Allumer et éteindre automatiquement", ui.power.enabled, vm::setPowerEnabled)

        // Dire ce que réglera l'alimentation : jours fermés compris, dont l'écran reste éteint.
        val closedList = DAY_NAMES.indices.filter { it + 1 !in ui.openDays }.map { DAY_NAMES[it].second.lowercase() }
        Text(
            buildString {
                // The first sentence depends only on the enabled flag. The closed-day sentence is
                // added whether or not automatic power is on.
                if (ui.power.enabled) append("L'écran s'éteint et se rallume seul.") else append("L'écran reste allumé en permanence.")
                if (closedList.isNotEmpty()) {
                    append(" Fermé le ${closedList.joinToString(", ")} : il reste éteint toute la journée.")
                }
            },
            modifier = Modifier.padding(top = 4.dp), color = colors.muted,
            style = ScreenAds.type.bodySmall.copy(fontSize = 12.sp)
        )

        // The strip gets the message and its error flag from the ui state. Dismissing it goes back
        // through vm.dismiss.
        MessageStrip(ui.message, isError = ui.messageIsError, onDismiss = vm::dismiss)

        Spacer(Modifier.height(12.dp))
        }
        // The button label follows screenCount: 0 gives "Enregistrer", 1 gives "…pour l'écran",
        // and 4 gives "Enregistrer pour 4 écrans". While ui.saving is true the button shows its
        // loading state.
        PrimaryButton(
            when (ui.screenCount) {
                0 -> "Enregistrer"
                1 -> "Enregistrer pour l'écran"
                else -> "Enregistrer pour ${ui.screenCount} écrans"
            },
            onClick = { vm.save() },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            loading = ui.saving
        )
    }
}

/**
 * Réglage d'une heure : étiquette, valeur, et deux boutons pour la décaler.
 */
@Composable
private fun TimeStepper(
    label: String,
    value: String,
    modifier: Modifier,
    big: Boolean = false,
    onMinus: () -> Unit,
    onPlus: () -> Unit
) {
    val colors = ScreenAds.colors
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(colors.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start
    ) {
        MonoLabel(label, fontSize = 10.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The value takes the spare width through weight(1f), so both buttons keep their full
            // size at the right. The big flag only raises the font from 20sp to 26sp.
            Text(value, modifier = Modifier.weight(1f), color = colors.text,
                style = ScreenAds.type.mono(if (big) 26.sp else 20.sp))
            // Each button's spoken label is built from the stepper label, for example "DÉBUT plus
            // tôt" or "FIN plus tard".
            StepButton("−", "$label plus tôt", onMinus)
            StepButton("+", "$label plus tard", onPlus)
        }
    }
}

@Composable
private fun StepButton(text: String, description: String, onClick: () -> Unit) {
    val colors = ScreenAds.colors
    // The 48dp box gives a minimum touch target around the single-character glyph. The description
    // is set both as the click label and as the content description.
    Box(
        modifier = Modifier.size(48.dp).clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = colors.muted, style = ScreenAds.type.mono(20.sp))
    }
}

/** Frise 0h→24h de la journée, avec l'aiguille d'heure. Chaque plage s'y déploie. */
@Composable
private fun Timeline(
    dayparts: List<DaypartModel>,
    selected: String?,
    now: LocalDateTime,
    modifier: Modifier,
    onPick: (String) -> Unit
) {
    val colors = ScreenAds.colors
    // Chaque plage se déploie depuis le bord gauche, une Animatable par plage.
    val grow = remember { dayparts.map { Animatable(0f) } }
    // Runs once. Bar i starts growing after i × 60 ms and takes 500 ms, so with four bars the last
    // one starts at 180 ms and finishes at 680 ms.
    LaunchedEffect(Unit) {
        grow.forEachIndexed { i, a ->
            launch {
                delay(i * 60L)
                a.animateTo(1f, tween(500, easing = EaseOutSoft))
            }
        }
    }
    // Halo qui bat lentement autour de l'aiguille.
    val haloTransition = rememberInfiniteTransition(label = "aiguille")
    // Goes from 0 to 1 every 1800 ms and repeats. The halo below grows and fades with this value.
    val halo by haloTransition.animateFloat(0f, 1f, infiniteRepeatable(tween(1800)), label = "halo")
    // Minutes since midnight; for example, 14:30 gives 870. This value places the needle and sets
    // its label.
    val nowMin = now.hour * 60 + now.minute

    // The box is 92dp high. The track sits at y 18 to 62, a selected bar at 12 to 68, the needle
    // at 8 to 72, and the hour markers from 72 downward.
    BoxWithConstraints(modifier.fillMaxWidth().height(92.dp).semantics {
        contentDescription = "Frise de la journée, ${dayparts.size} plages"
    }) {
        val w = maxWidth
        // Fond hachuré de la frise.
        val track = if (colors.isDark) Color(0xFF18181A) else colors.line.copy(alpha = 0.5f)
        val hatch = if (colors.isDark) Color(0xFF1F1F22) else colors.line

        Canvas(
            Modifier.fillMaxWidth().height(44.dp).offset(y = 18.dp).clip(RoundedCornerShape(4.dp))
        ) {
            drawRect(track)
            val gap = 12.dp.toPx()
            // Each stroke runs at 45° from (x, bottom) to (x + height, top). Starting at minus the
            // height, and drawing until width plus height, makes the slanted strokes reach both
            // the left and the right corner. Strokes are spaced 12dp apart, and clipRect trims
            // what falls outside.
            var x = -size.height
            clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height) {
                while (x < size.width + size.height) {
                    drawLine(hatch, Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = 6.dp.toPx())
                    x += gap
                }
            }
        }

        dayparts.forEachIndexed { idx, dp ->
            val s = Dayparts.minutes(dp.start) ?: return@forEachIndexed
            val eRaw = Dayparts.minutes(dp.end) ?: return@forEachIndexed
            // An end of 00:00 is read as 1440, so "18:00–00:00" draws up to the right edge instead
            // of wrapping.
            val e = if (eRaw == 0) 24 * 60 else eRaw
            // Une plage qui passe minuit se dessine en deux morceaux.
            val parts = if (e > s) listOf(s to e) else listOf(s to 24 * 60, 0 to e)
            val isSel = dp.id == selected
            // Selecting a bar raises its top from 18dp to 12dp and its height from 44dp to 56dp,
            // so it sticks out 6dp above and below the track.
            val top by animateDpAsState(if (isSel) 12.dp else 18.dp, tween(350, easing = EaseOutSoft), label = "haut")
            val height by animateDpAsState(if (isSel) 56.dp else 44.dp, tween(350, easing = EaseOutSoft), label = "hauteur")
            val alpha by animateFloatAsState(if (isSel) 1f else 0.55f, tween(350), label = "alpha")
            // The x offset is the bar's share of the day times the width. The width is its span's
            // share minus a 2dp gap, and never less than 2dp. For example, with a 360dp width,
            // 06:00–12:00 starts at 90dp and is 88dp wide.
            parts.forEach { (a, b) ->
                val segment = Modifier
                    .offset(x = w * (a / (24f * 60f)), y = top)
                    .width((w * ((b - a) / (24f * 60f)) - 2.dp).coerceAtLeast(2.dp))
                    .height(height)
                    // La plage part du bord gauche et s'élargit.
                    .graphicsLayer { this.alpha = alpha; scaleX = grow.getOrNull(idx)?.value ?: 1f;
                        // The scale origin is the left edge, so each bar grows rightward from its
                        // start time. Unselected bars are drawn at 0.55 alpha.
                        transformOrigin = TransformOrigin(0f, 0.5f) }
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(dp.color))
                    .clickable(onClickLabel = dp.name, role = Role.Button) { onPick(dp.id) }
                // Both pieces of a midnight-crossing daypart are clickable and select the same id.
                Box(segment)
            }
        }

        // L'aiguille : l'heure qu'il est.
        val cx = w * (nowMin / (24f * 60f))
        // The needle is 2dp wide and is shifted left by 1dp so that it sits centered on the
        // current-time position.
        Box(
            Modifier.offset(x = cx - 1.dp, y = 8.dp).width(2.dp).height(64.dp)
                .background(colors.text.copy(alpha = 1f), RoundedCornerShape(1.dp))
        )
        // Le halo respire autour de la tête de l'aiguille.
        Box(
            Modifier.offset(x = cx - 4.dp - (3.dp * halo), y = 8.dp)
                .size(10.dp + (6.dp * halo)).clip(CircleShape)
                .background(colors.text.copy(alpha = (1f - halo) * 0.3f))
        )
        // The time label is shifted left by 19dp to sit roughly centered over the needle. It is
        // clamped at 0, so near midnight it does not leave the left edge.
        Text(
            Dayparts.format(nowMin),
            modifier = Modifier.offset(x = (cx - 19.dp).coerceAtLeast(0.dp), y = (-8).dp),
            color = colors.text, style = ScreenAds.type.mono(10.sp)
        )
        // Repères d'heures.
        Row(
            Modifier.fillMaxWidth().offset(y = 72.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
        ) {
            // SpaceBetween spreads the five markers evenly, with "0h" at the left edge and "24h"
            // at the right. They are not placed by minute like the bars.
            listOf("0h", "6h", "12h", "18h", "24h").forEach {
                Text(it, color = colors.muted, style = ScreenAds.type.mono(10.sp))
            }
        }
    }
}
