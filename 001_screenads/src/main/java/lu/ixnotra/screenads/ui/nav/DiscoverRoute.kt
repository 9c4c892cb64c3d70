package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable object DiscoverRoute
