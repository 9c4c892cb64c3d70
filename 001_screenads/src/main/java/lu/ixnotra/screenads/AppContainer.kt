/*
 * Builds each app service once by hand and passes each one to the constructors of the services
 * that need it. Storage and the device, render and AI gateways come first. The caches, the theme
 * catalog and the publishing chain come next, then the screen and update services. Property
 * initializers run top to bottom, so each val must stay below the vals it reads. Photo loading is
 * handed over as lambdas on the shared PhotoStore. Background work runs on appScope, whose
 * SupervisorJob keeps one failed child from cancelling the others.
 */
package lu.ixnotra.screenads

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import lu.ixnotra.screenads.data.AppearanceStore
import lu.ixnotra.screenads.data.DataStoreAppearanceStore
import lu.ixnotra.screenads.data.PhotoStore
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.domain.AiGateway
import lu.ixnotra.screenads.domain.DeviceGateway
import lu.ixnotra.screenads.domain.PlayerApkProvider
import lu.ixnotra.screenads.domain.PreviewCache
import lu.ixnotra.screenads.domain.PublishCoordinator
import lu.ixnotra.screenads.domain.Publisher
import lu.ixnotra.screenads.domain.RealAiGateway
import lu.ixnotra.screenads.domain.RealDeviceGateway
import lu.ixnotra.screenads.domain.RealRenderGateway
import lu.ixnotra.screenads.domain.RenderCache
import lu.ixnotra.screenads.domain.RenderGateway
import lu.ixnotra.screenads.domain.ScreenService
import lu.ixnotra.screenads.domain.SpecFactory
import lu.ixnotra.screenads.domain.TvThemeCatalog
import lu.ixnotra.screenads.update.AppUpdater
import java.io.File

/** Composition root — injection manuelle, pas de framework DI. */
class AppContainer(app: Application) {
    /** Scope applicatif, indépendant des écrans. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The data is kept in one JSON file in the app's private files directory.
     */
    val repository: Repository = Repository(File(app.filesDir, "screenads.json"))
    val appearance: AppearanceStore = DataStoreAppearanceStore(app)
    val photos = PhotoStore(app)
    /**
     * The device gateway gets its own working directory, named adb, under the app's files.
     */
    val device: DeviceGateway = RealDeviceGateway(app, File(app.filesDir, "adb"))

    val render: RenderGateway = RealRenderGateway(app)
    val ai: AiGateway = RealAiGateway(app)

    /** Catalogue des thèmes ; les photos y sont chargées sur 1920 px. */
    val catalog = TvThemeCatalog(render) { photos.loadBlocking(it, 1920) }
    /**
     * Unlike the catalog's fixed 1920 px, the caller chooses the size limit for each load.
     */
    val specs = SpecFactory { path, maxPx -> photos.loadBlocking(path, maxPx) }
    /** Cache fichier des rendus. */
    val renderCache = RenderCache(File(app.filesDir, "rendu"), render, device)
    val previews = PreviewCache(render)
    val publisher = Publisher(repository, device, catalog, specs, renderCache)
    /**
     * Publications started here run on appScope, so closing a screen does not cancel them.
     */
    val publications = PublishCoordinator(appScope, repository, publisher)
    val playerApk = PlayerApkProvider(app)
    /**
     * The embedded player APK is only fetched when ScreenService calls this lambda.
     */
    val screens = ScreenService(repository, device, publisher) { playerApk.embedded() }
    val updater = AppUpdater(app, appScope)
}
