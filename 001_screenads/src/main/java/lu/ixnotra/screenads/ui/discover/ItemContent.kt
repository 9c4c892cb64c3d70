package lu.ixnotra.screenads.ui.discover

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

internal class ItemContent(
  val items: List<FoundScreen>,
  val onInstall: (String, String) -> Unit,
  val onPair: (String, String) -> Unit,
  val onOpenScreen: (String) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty: Int
    // Bits 1–2 of changed hold the state of scope; 0 means unknown, so the composer is asked: 4
    // means changed, 2 means unchanged.
    if (changed and 6 == 0) {
      dirty =
        changed or
          (if (composer.changed(scope)) {
            4
          } else {
            2
          })
    } else {
      dirty = changed
    }
    // Bits 4–5 do the same for index: 32 means changed, 16 means unchanged.
    if (changed and 48 == 0) {
      dirty =
        dirty or
          (if (composer.changed(index)) {
            32
          } else {
            16
          })
    }
    // Skips the row when neither the item scope nor the index changed
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }
      val f: FoundScreen = this.items[index]
      // The replace group keeps this row's remembered action in its own slot.
      composer.startReplaceGroup(-587305538)
      sourceInformation(
        composer,
        "CN(f)*158@7744L323,156@7681L505:DiscoverScreen.kt#k9ayn4",
      )
      sourceInformationMarkerStart(
        composer,
        1089435151,
        "CC(remember):DiscoverScreen.kt#9igjgp",
      )
      // The click action is rebuilt when the item or any callback changes, so a click never uses a
      // stale FoundScreen or handler.
      val invalid =
        composer.changedInstance(f) or composer.changed(this.onInstall) or
          composer.changed(this.onPair) or composer.changed(this.onOpenScreen)
      var remembered: Any? = composer.rememberedValue()
      // Empty means nothing has been stored yet on first composition.
      if (invalid || remembered === Composer.Companion.Empty) {
        remembered = FoundScreenAction(f, this.onInstall, this.onPair, this.onOpenScreen)
        composer.updateRememberedValue(remembered)
      }
      val onClick: Function0<Unit> = remembered as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      FoundRow(
        f,
        onClick,
        with(scope) {
          // New rows fade in over 700 ms with EaseOutSoft.
          Modifier.animateItem(
            fadeInSpec = tween(
              durationMillis = 700,
              easing = EaseOutSoft,
            ),
          )
        },
        composer,
        FoundScreen.`$stable`,
        0,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the row's previous output unchanged.
      composer.skipToGroupEnd()
    }
  }
}
