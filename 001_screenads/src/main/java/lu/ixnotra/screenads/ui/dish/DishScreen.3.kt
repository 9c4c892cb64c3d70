/*
 * Renders a labelled form row: a fixed-width label beside a single-line editable field, with a
 * divider beneath. The caller owns the text, passing it in as value and receiving each edit
 * through onChange, so the field shows new text only once the caller supplies it back.
 */
package lu.ixnotra.screenads.ui.dish

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.theme.ScreenAds

// A labelled single-line text input laid out in a column, with a hairline divider beneath it.
@Composable
private fun InlineField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String
) {
    val colors = ScreenAds.colors
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 96dp label width makes fields in stacked rows start at the same horizontal
            // position.
            MonoLabel(label, modifier = Modifier.width(96.dp))
            // The weight gives the field all remaining row width, and the semantics expose the
            // lowercased label so accessibility services can name the field.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = ScreenAds.type.body.copy(color = colors.text),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .padding(vertical = 14.dp)
                    .semantics { contentDescription = label.lowercase() },
                decorationBox = { inner: @Composable () -> Unit ->
                    if (value.isEmpty()) {
                        // The placeholder appears only while value is empty and is drawn before
                        // inner, so the cursor layer sits above it.
                        Text(
                            placeholder,
                            style = ScreenAds.type.body,
                            color = colors.muted.copy(alpha = 0.6f)
                        )
                    }
                    inner()
                }
            )
        }
        // The divider sits inside the Column, below the whole row rather than just the field.
        Hairline()
    }
}
