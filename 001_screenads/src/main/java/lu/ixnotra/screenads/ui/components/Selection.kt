package lu.ixnotra.screenads.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds

/** A labelled on/off row; the whole row is the switch. */
@Composable
fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = ScreenAds.colors.text, style = ScreenAds.type.body, modifier = Modifier.weight(1f))
        PillSwitch(checked)
    }
}

/** The drawn switch alone; the row around it carries the semantics and the click. */
@Composable
fun PillSwitch(on: Boolean, modifier: Modifier = Modifier) {
    val c = ScreenAds.colors
    val knob by animateDpAsState(if (on) 20.dp else 2.dp, tween(250, easing = EaseOutSoft), label = "bouton")
    val track by animateColorAsState(if (on) c.accent else c.lineStrong, tween(250), label = "piste")
    Box(modifier.size(44.dp, 26.dp).clip(CircleShape).background(track), contentAlignment = Alignment.CenterStart) {
        Box(Modifier.offset(x = knob).size(22.dp).clip(CircleShape).background(if (on) c.onAccent else c.muted))
    }
}

/** A row of text tabs; the selected one is underlined in the accent colour. */
@Composable
fun <T> UnderlineTabs(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    spacing: Dp = 24.dp,
) {
    val c = ScreenAds.colors
    Row(modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(spacing)) {
        items.forEach { item ->
            val isSelected = item == selected
            Column(
                Modifier
                    .width(IntrinsicSize.Max)
                    .heightIn(min = 48.dp)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(item) }),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(label(item), color = if (isSelected) c.text else c.muted, style = ScreenAds.type.label)
                // Transparent rather than absent, so every tab keeps the same height.
                Box(
                    Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(if (isSelected) c.accent else Color.Transparent),
                )
            }
        }
    }
}
