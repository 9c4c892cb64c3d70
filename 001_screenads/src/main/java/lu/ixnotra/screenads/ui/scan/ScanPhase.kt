/*
 * Defines the three scan stages; ScanUi starts in CAPTURE by default.
 */
package lu.ixnotra.screenads.ui.scan

enum class ScanPhase { CAPTURE, READING, RESULTS }
