/*
 * Builds the app's navigation graph: each typed route maps to one screen, and that screen's
 * callbacks become navigate or pop calls, many of which trim the back stack so finished flows
 * can't be revisited. AppNav wraps the NavHost in a SharedTransitionLayout and publishes its scope
 * through LocalSharedScope. The private screen helper registers each destination and publishes
 * that destination's animated-visibility scope through LocalNavAnimScope. Modifier.sharedElement
 * reads both locals, so shared-bounds animations work only inside content placed by AppNav.
 */
package lu.ixnotra.screenads.ui.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import lu.ixnotra.screenads.ui.appearance.AppearanceScreen
import lu.ixnotra.screenads.ui.discover.DiscoverScreen
import lu.ixnotra.screenads.ui.dish.DishScreen
import lu.ixnotra.screenads.ui.hours.HoursScreen
import lu.ixnotra.screenads.ui.install.InstallScreen
import lu.ixnotra.screenads.ui.perso.PersoScreen
import lu.ixnotra.screenads.ui.restaurant.RestaurantScreen
import lu.ixnotra.screenads.ui.scan.ScanScreen
import lu.ixnotra.screenads.ui.screen.ScreenDetailScreen
import lu.ixnotra.screenads.ui.send.SendScreen
import lu.ixnotra.screenads.ui.splash.SplashScreen
import lu.ixnotra.screenads.ui.studio.StudioScreen
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.themes.ThemesScreen

/** Shared-element containers propagated to every composable destination. */
@OptIn(ExperimentalSharedTransitionApi::class)
val LocalSharedScope: ProvidableCompositionLocal<SharedTransitionScope?> = compositionLocalOf { null }
/**
 * Filled per destination by the screen helper and null everywhere else. Modifier.sharedElement
 * needs both this and LocalSharedScope to be non-null before it does anything.
 */
val LocalNavAnimScope: ProvidableCompositionLocal<AnimatedVisibilityScope?> = compositionLocalOf { null }

/**
 * The one page transition for the whole app: every screen enters by fading in while
 * lifting 24dp from below; a popped screen fades out while sliding 24dp down.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun AppNav(controller: NavHostController = rememberNavController()) {
    // slideInVertically and slideOutVertically take their offset as whole pixels, so the 24dp
    // distance is converted once with the current density; at density 2.0 it becomes 48px.
    val density = LocalDensity.current
    // A positive offset means the entering screen starts this far below its resting place, and the
    // popped screen ends this far below it.
    val distancePx = with(density) { 24.dp.roundToPx() }
    // Every destination sits inside this one layout, so the outgoing and incoming screens share a
    // single SharedTransitionScope, which is the receiver passed down on the next line.
    SharedTransitionLayout {
        CompositionLocalProvider(LocalSharedScope provides this) {
            // The enter fade waits 60ms and then runs 420ms, ending at 480ms, while the slide runs
            // the full 520ms. A plain forward exit only fades over 220ms, so the new screen's lift
            // carries the motion.
            NavHost(
                navController = controller,
                startDestination = SplashRoute,
                enterTransition = {
                    fadeIn(tween(420, delayMillis = 60, easing = EaseOutSoft)) +
                        slideInVertically(tween(520, easing = EaseOutSoft)) { distancePx }
                },
                exitTransition = {
                    fadeOut(tween(220))
                },
                popEnterTransition = {
                    fadeIn(tween(380, easing = EaseOutSoft))
                },
                popExitTransition = {
                    fadeOut(tween(220)) + slideOutVertically(tween(320)) { distancePx }
                },
            ) {
            // Intro → restaurant: pops the intro so "back" can't return to it.
            screen<SplashRoute> {
                // onInstall leaves the splash on the stack, so backing out of Discover returns to
                // it; only onHaveScreens removes it.
                SplashScreen(
                    onInstall = { controller.navigate(DiscoverRoute) },
                    onHaveScreens = {
                        controller.navigate(RestaurantRoute) { popUpTo(SplashRoute) { inclusive = true } }
                    },
                )
            }
            // Restaurant ↔ display flow.
            screen<DiscoverRoute> {
                // Install and pair open the same destination and differ only in pairOnly. Going
                // to the restaurant empties the stack, so Discover and the splash or restaurant
                // below it go.
                DiscoverScreen(
                    onBack = { controller.popBackStack() },
                    onInstall = { ip, name ->
                        controller.navigate(InstallRoute(ip = ip, pairOnly = false, suggestedName = name))
                    },
                    onPair = { ip, name ->
                        controller.navigate(InstallRoute(ip = ip, pairOnly = true, suggestedName = name))
                    },
                    onOpenScreen = { screenId -> controller.navigate(ScreenRoute(screenId)) },
                    onRestaurant = {
                        controller.navigate(RestaurantRoute) { popUpTo(controller.graph.id) { inclusive = true } }
                    },
                )
            }
            // toRoute rebuilds the typed InstallRoute from the entry's arguments, so ip, pairOnly
            // and suggestedName arrive as passed by Discover.
            screen<InstallRoute> { entry ->
                val route = entry.toRoute<InstallRoute>()
                InstallScreen(
                    route = route,
                    onBack = { controller.popBackStack() },
                    onDone = { screenId ->
                        // Remove the whole Discover → Install chain so a finished pairing
                        // doesn't lead back to the Discover list.
                        controller.navigate(ScreenRoute(screenId)) { popUpTo(DiscoverRoute) { inclusive = true } }
                    },
                )
            }
            screen<RestaurantRoute> {
                // onSend receives a nullable id; a null id does nothing, so Send never opens
                // without a screen.
                RestaurantScreen(
                    onOpenScreen = { screenId -> controller.navigate(ScreenRoute(screenId)) },
                    onAddScreen = { controller.navigate(DiscoverRoute) },
                    onHours = { controller.navigate(HoursRoute) },
                    onAppearance = { controller.navigate(AppearanceRoute) },
                    onSend = { screenId -> screenId?.let { controller.navigate(SendRoute(screenId = it)) } },
                )
            }
            // Back either pops this screen or, when nothing is left to pop, opens the restaurant.
            screen<ScreenRoute> { entry ->
                val route = entry.toRoute<ScreenRoute>()
                // onEditContent opens Dish with only the screen and daypart, while onEditSlide
                // also passes the slide id, so the same destination serves both a new slide and an
                // existing one.
                ScreenDetailScreen(
                    screenId = route.screenId,
                    onBackClick = {
                        if (!controller.popBackStack()) {
                            // popBackStack returns false when there is nothing to pop, and only in
                            // that case is a restaurant pushed, so back never leaves the user
                            // without a screen.
                            controller.navigate(RestaurantRoute)
                        }
                    },
                    onNavigateToRestaurant = {
                        controller.navigate(RestaurantRoute) {
                            // When a restaurant entry is already on the stack, it and everything
                            // above it are removed before the new one is pushed, so only one
                            // restaurant entry remains instead of a second one stacking on the
                            // first.
                            popUpTo(RestaurantRoute) { inclusive = true }
                        }
                    },
                    onEditContent = { daypartId ->
                        controller.navigate(DishRoute(screenId = route.screenId, daypartId = daypartId))
                    },
                    onEditSlide = { slideId, daypartId ->
                        controller.navigate(
                            DishRoute(route.screenId, daypartId, slideId),
                        )
                    },
                    onScanClick = { daypartId -> controller.navigate(ScanRoute(route.screenId, daypartId)) },
                    onThemesClick = { controller.navigate(ThemesRoute(route.screenId)) },
                    onStudioClick = { controller.navigate(StudioRoute(route.screenId)) },
                    onNavigateToSend = {
                        controller.navigate(SendRoute(screenId = route.screenId))
                    },
                )
            }
            screen<DishRoute> { entry ->
                val route = entry.toRoute<DishRoute>()
                // Dish closes by popping itself, or on send hands over to Send with the screen and
                // slide just edited.
                DishScreen(
                    route = route,
                    onClose = { controller.popBackStack() },
                    onSent = { screenId, slideId ->
                        controller.navigate(SendRoute(screenId, slideId)) {
                            // Send replaces Dish, so back from Send skips the finished editor and
                            // reaches whatever opened the dish.
                            popUpTo<DishRoute> { inclusive = true }
                        }
                    },
                )
            }
            // Both callbacks simply leave the scan.
            screen<ScanRoute> { entry ->
                val route = entry.toRoute<ScanRoute>()
                // The scan opens with the screen id and the daypart id from the detail screen.
                ScanScreen(
                    route = route,
                    onCancel = { controller.popBackStack() },
                    onCreated = { controller.popBackStack() },
                )
            }
            screen<StudioRoute> { entry ->
                val route = entry.toRoute<StudioRoute>()
                // Studio can be reached from the detail screen or from Themes.
                StudioScreen(
                    screenId = route.screenId,
                    onBack = { controller.popBackStack() },
                    onApplied = { controller.navigate(SendRoute(route.screenId)) {
                        // Only Studio is popped. When it was opened from Themes, Themes stays
                        // below Send.
                        popUpTo<StudioRoute> { inclusive = true }
                    } },
                )
            }
            screen<ThemesRoute> { entry ->
                val route = entry.toRoute<ThemesRoute>()
                // onCustomize pushes Perso with the chosen key, and onStudio pushes Studio above
                // Themes rather than replacing it.
                ThemesScreen(
                    screenId = route.screenId,
                    onBack = { controller.popBackStack() },
                    onCustomize = { key -> controller.navigate(PersoRoute(route.screenId, key)) },
                    onStudio = { controller.navigate(StudioRoute(route.screenId)) },
                    onApplied = { controller.navigate(SendRoute(route.screenId)) {
                        // Themes and anything above it are replaced by Send for the same screen
                        // id.
                        popUpTo<ThemesRoute> { inclusive = true }
                    } },
                )
            }
            screen<PersoRoute> { entry ->
                val route = entry.toRoute<PersoRoute>()
                // Perso is only reached from Themes, through onCustomize.
                PersoScreen(
                    route = route,
                    onBack = { controller.popBackStack() },
                    onApplied = { controller.navigate(SendRoute(route.screenId)) {
                        // This pops up to ThemesRoute, not PersoRoute, so both Perso and the
                        // Themes list beneath it go. For example, Detail → Themes → Perso followed
                        // by apply leaves Detail → Send.
                        popUpTo<ThemesRoute> { inclusive = true }
                    } },
                )
            }
            screen<HoursRoute> {
                // Hours takes no arguments and only needs a way back.
                HoursScreen(onBack = { controller.popBackStack() })
            }
            screen<SendRoute> { entry ->
                val route = entry.toRoute<SendRoute>()
                // getBackStackEntry throws when no ScreenRoute entry is on the stack, and
                // runCatching turns that into the boolean detail, which chooses how far the pop
                // below reaches.
                SendScreen(
                    route = route,
                    onBackToScreen = {
                        // Opened from the restaurant list, Send has no detail entry below it.
                        val detail = runCatching { controller.getBackStackEntry<ScreenRoute>() }.isSuccess
                        controller.navigate(ScreenRoute(route.screenId)) {
                            // This pops up to the most recent ScreenRoute inclusively (else Send
                            // alone), then pushes a new one. Send and everything between are
                            // dropped, and exactly one detail entry for this screen remains on top.
                            if (detail) popUpTo<ScreenRoute> { inclusive = true } else popUpTo<SendRoute> { inclusive = true }
                        }
                    },
                    onAddAnother = {
                        controller.navigate(DishRoute(route.screenId)) {
                            // Send is swapped for a fresh Dish that carries only the screen id, so
                            // back from that Dish returns to what was under Send, not to Send.
                            popUpTo<SendRoute> { inclusive = true }
                        }
                    },
                )
            }
            screen<AppearanceRoute> {
                // Appearance, like Hours, is a leaf reached from the restaurant with only a back
                // action.
                AppearanceScreen(onBack = { controller.popBackStack() })
            }
        }
        }
    }
}

/** Registers a destination whose content sees the navigation animation scope. */
private inline fun <reified T : Any> NavGraphBuilder.screen(
    noinline content: @Composable (NavBackStackEntry) -> Unit,
) = composable<T> { entry ->
    CompositionLocalProvider(LocalNavAnimScope provides this) { content(entry) }
}

/** Marks this composable as one end of a shared-bounds transition for [key]; no-op
 *  outside [AppNav], where no shared or animated-visibility scope is provided. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.sharedElement(key: String): Modifier {
    // Either local missing means this composable is not under AppNav, so the receiver is returned
    // unchanged and no transition is attached.
    val scope = LocalSharedScope.current ?: return this
    val animVisibility = LocalNavAnimScope.current ?: return this
    // The shared content state is keyed by the string, so two ends on different destinations
    // animate together only when they pass the same key.
    val state = scope.rememberSharedContentState(key)
    // remember keeps one BoundsTransform across recompositions. Its 600ms tween outlasts the 520ms
    // page slide, so the bounds settle just after the page lands.
    val boundsTransform = remember { BoundsTransform { _, _ -> tween(600, easing = EaseOutSoft) } }
    return with(scope) {
        // sharedBounds lets each end keep drawing its own content while the bounds animate between
        // the two positions; Compose's own sharedElement modifier is not used here.
        sharedBounds(
            sharedContentState = state,
            animatedVisibilityScope = animVisibility,
            boundsTransform = boundsTransform,
        )
    }
}
