/*
 * Three fixed kinds, which a Kotlin when expression can match exhaustively.
 */
package lu.ixnotra.screenads.ui.discover

enum class FoundKind {
  INSTALL,
  PAIR,
  OPEN,
}
