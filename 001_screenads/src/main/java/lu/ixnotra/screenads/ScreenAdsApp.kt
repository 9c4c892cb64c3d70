/*
 * Creates the single AppContainer at process start, for activities to reach by casting
 * application.
 */
package lu.ixnotra.screenads

import android.app.Application

class ScreenAdsApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
