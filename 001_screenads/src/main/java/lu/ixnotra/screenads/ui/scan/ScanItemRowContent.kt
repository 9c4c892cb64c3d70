package lu.ixnotra.screenads.ui.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ScanItemRowContent(
	private val items: List<ScanItem>,
	private val editing: MutableState<ScanItem?>
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler is remembered per item, so it is rebuilt only when this row's item
        // changes.
        ItemRow(
            item,
            index,
            remember(item) { { editing.value = item } }
        )
    }
}
