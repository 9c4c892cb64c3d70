/*
 * Builds a dish editor section: a title field wired to the model's heading handler, then either a
 * hint or a scrolling row of chips for every other dish, each showing whether its id is in the
 * selected list and toggling it through the model on tap.
 */
package lu.ixnotra.screenads.ui.dish

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.components.ChoiceChip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.theme.ScreenAds

// Lets the user pick other dishes to show alongside the current one, shown as chips.
@Composable
private fun MultiOptions(model: DishViewModel, selected: List<String>, currentId: String, heading: String) {
    val c = ScreenAds.colors
    // Dropping the current dish by id keeps it from being offered as its own companion; with
    // dishes a, b, c and currentId b, only a and c get chips.
    val others = model.data.dishes.filterNot { it.id == currentId }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        InlineField("TITRE", heading, model::onHeading, "Formule midi")
        if (others.isEmpty()) {
            Text("Ajoutez d'autres plats pour composer une liste ou une grille.",
                color = c.muted, style = ScreenAds.type.bodySmall)
        } else {
            MonoLabel("AUSSI SUR CETTE DIAPO", modifier = Modifier.padding(top = 6.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (dish in others) {
                    // Checked state comes from the passed list, so a tap shows only after the
                    // caller recomposes with the updated selection.
                    ChoiceChip(dish.title, selected.contains(dish.id)) {
                        model.toggleOther(dish.id)
                    }
                }
            }
        }
    }
}
