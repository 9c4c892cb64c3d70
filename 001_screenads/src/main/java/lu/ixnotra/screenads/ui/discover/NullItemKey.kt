package lu.ixnotra.screenads.ui.discover

/**
 * Ignores its argument and returns null for every item.
 */
internal object NullItemKey : Function1<Any, Any?> {
  override fun invoke(item: Any): Any? {
    return null
  }
}
