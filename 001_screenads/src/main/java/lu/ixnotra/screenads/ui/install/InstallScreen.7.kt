package lu.ixnotra.screenads.ui.install

import androidx.compose.runtime.State

// Small private helpers that read the current value from a State holder.
private fun installStateOf(state: State<InstallState>): InstallState = state.value

/**
 * Each read is tracked in the calling scope, which then recomposes when the value changes.
 */
private fun glowAlphaOf(state: State<Float>): Float = state.value

private fun barProgressOf(state: State<Float>): Float = state.value

private fun tvProgressOf(state: State<Float>): Float = state.value

private fun remoteProgressOf(state: State<Float>): Float = state.value
