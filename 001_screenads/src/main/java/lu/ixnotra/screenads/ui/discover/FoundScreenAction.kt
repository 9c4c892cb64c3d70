package lu.ixnotra.screenads.ui.discover

internal class FoundScreenAction(
  val f: FoundScreen,
  val onInstall: (String, String) -> Unit,
  val onPair: (String, String) -> Unit,
  val onOpenScreen: (String) -> Unit
) : Function0<Unit> {
  override fun invoke() {
    // OPEN does nothing without a screenId; INSTALL and PAIR always get ip and suggestedName.
    when (this.f.kind) {
      FoundKind.INSTALL -> {
        this.onInstall(this.f.ip, this.f.suggestedName)
      }
      FoundKind.PAIR -> {
        this.onPair(this.f.ip, this.f.suggestedName)
      }
      FoundKind.OPEN -> {
        // Copied to a local so the null check smart-casts.
        val sid = this.f.screenId
        if (sid != null) {
          this.onOpenScreen(sid)
        }
      }
    }
  }
}
