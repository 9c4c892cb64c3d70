package lu.ixnotra.screenads.ui.install

import java.io.File
import lu.ixnotra.screenads.AppContainer

/**
 * Fournit l'APK du lecteur via le conteneur de l'application.
 */
internal suspend fun loadPlayerApk(container: AppContainer): File =
    container.playerApk.get()
