package lu.ixnotra.screenads.ui.install

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.ScreenAds

// Pairing step: six-digit PIN entry, screen name field and pair button.
@Composable
private fun PairContent(state: InstallState, m: InstallViewModel) {
    val p = ScreenAds.colors
    val fr = remember { FocusRequester() }
    // LaunchedEffect(Unit) asks for focus once, when this content enters composition. runCatching
    // keeps a throw from requestFocus, such as when the requester is not yet attached, from
    // cancelling the effect or crashing.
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
            color = p.muted,
            style = ScreenAds.type.mono(12.sp),
        )
        // Both headline parts switch together once the phase reaches DONE.
        Headline(
            if (state.phase == InstallPhase.DONE) "C'est " else "Saisissez le ",
            if (state.phase == InstallPhase.DONE) "appairé." else "code.",
        )
    }
    Text(
        "La télévision affiche un code à 6 chiffres. Pas de code à l'écran ? Appuyez 5 fois sur OK de la télécommande.",
        color = p.soft,
        style = ScreenAds.type.body,
        modifier = Modifier
            .padding(top = 18.dp)
            .enterUp(delay = 100),
    )
    Box(Modifier.padding(top = 28.dp).enterUp(delay = 200)) {
        // The real text field is invisible: its text and cursor are transparent and 1sp. The six
        // slots below draw state.pin, and edits still go through m::onPin.
        BasicTextField(
            value = state.pin,
            onValueChange = m::onPin,
            textStyle = ScreenAds.type.mono(1.sp).copy(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            cursorBrush = SolidColor(Color.Transparent),
            modifier = Modifier
                .focusRequester(fr)
                .semantics { contentDescription = "Code PIN à 6 chiffres" },
            decorationBox = { inner ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the first six characters of state.pin are ever drawn.
                    repeat(6) { i ->
                        val d = state.pin.getOrNull(i)?.toString() ?: ""
                        // This marks the slot the next digit goes into. With six digits entered,
                        // no slot matches, so no underline is accented.
                        val cur = i == state.pin.length
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.width(44.dp),
                        ) {
                            // The fixed 44dp height keeps empty and filled slots the same size, so
                            // the underlines stay level.
                            Text(
                                d,
                                color = p.text,
                                style = ScreenAds.type.mono(30.sp),
                                modifier = Modifier.height(44.dp),
                            )
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(2.dp)
                                    .background(if (cur) p.accent else p.lineStrong)
                            )
                        }
                    }
                }
                Box(Modifier.size(1.dp)) { inner() } // the actual input, kept 1dp in size
            },
        )
    }
    Column(Modifier.padding(top = 28.dp)) {
        MonoLabel("NOM DE L'ÉCRAN")
        NameField(state.name, m::onName)
        Hairline(color = p.lineStrong)
    }
    MessageStrip(state.error, modifier = Modifier.padding(top = 10.dp))
    Spacer(Modifier.height(24.dp))
    // Pairing is enabled only at exactly six characters. Five or seven both leave it disabled.
    PrimaryButton(
        "Appairer",
        onClick = m::pair,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.pin.length == 6,
        loading = state.busy,
    )
}
