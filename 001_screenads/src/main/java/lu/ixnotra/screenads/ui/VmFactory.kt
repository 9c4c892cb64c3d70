/*
 * Supplies ViewModels through Compose's viewModel() using a one-entry factory. That factory's
 * initializer reads the ScreenAdsApp from the creation extras and passes its container and a
 * SavedStateHandle to the caller's lambda. The store owner comes from LocalViewModelStoreOwner,
 * and its default extras provide the application and saved-state entries.
 */
package lu.ixnotra.screenads.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp

/**
 * Resolves a ViewModel via an initializer that receives ([AppContainer],
 * [SavedStateHandle]).
 */
@Composable
inline fun <reified VM : ViewModel> appViewModel(
    key: String? = null,
    noinline create: (AppContainer, SavedStateHandle) -> VM,
): VM {
    // Remembered per create so the initializer isn't rebuilt on every recomposition.
    val initializer = remember(create) {
        { extras: CreationExtras ->
            val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
            // The APPLICATION_KEY entry must be a ScreenAdsApp, otherwise this cast throws when
            // the ViewModel is first created.
            create(app.container, extras.createSavedStateHandle())
        }
    }
    val factory = viewModelFactory { addInitializer(VM::class, initializer) }
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Make SavedStateHandle.createSavedStateHandle() resolvable from inside the
    // initializer: pull the owner's defaultViewModelCreationExtras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // The owner's store keeps one instance per key (derived from the class when key is null), so
    // the initializer runs only on the first request and later calls return that instance.
    return viewModel(
        viewModelStoreOwner = owner,
        key = key,
        factory = factory,
        extras = extras,
    )
}
