package lu.ixnotra.screenads.ui.discover

internal class ItemContentTypeAt(
  val contentType: Function1<FoundScreen, Any?>,
  val items: List<FoundScreen>
) : Function1<Int, Any?> {
  /**
   * Looks up an item by list position; the index must lie within items.
   */
  override fun invoke(index: Int): Any? {
    return this.contentType.invoke(items[index])
  }
}
