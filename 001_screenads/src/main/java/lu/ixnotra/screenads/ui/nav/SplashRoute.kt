/*
 * Serializable route with no arguments, declared as a single shared object.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable object SplashRoute
