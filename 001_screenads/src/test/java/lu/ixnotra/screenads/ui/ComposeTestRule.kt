package lu.ixnotra.screenads.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts its content in a bare ComponentActivity, which the app's manifest does not
 * declare; this registers it with Robolectric's package manager before the rule starts it. It also
 * starts ML Kit ([startMlKit]).
 */
class HostedComposeRule(val compose: ComposeContentTestRule = createComposeRule()) : TestRule {
    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(app.packageManager)
                    .addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                startMlKit(app)
                inner.evaluate()
            }
        }
    }
}

/**
 * Starts ML Kit as the manifest's start-up provider does on a phone (Robolectric starts no provider),
 * with the manifest's registrars but text recognition, whose native library the JVM lacks: there the
 * scan goes on by hand.
 */
fun startMlKit(app: Context) {
    MlKitContext.initializeIfNeeded(app, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
}
