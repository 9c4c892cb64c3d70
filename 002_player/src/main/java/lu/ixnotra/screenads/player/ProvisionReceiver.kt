/*
 * Accepts a broadcast carrying a device token and an optional name, stores them, renews the PIN,
 * refreshes the announcement and notifies the stage, if any. The outcome goes back as result code
 * and data: 1 with "ok", or 0 with "error: token".
 */
package lu.ixnotra.screenads.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Réception hors bande du jeton d'appairage (et d'un nom facultatif) par diffusion.
 */
class ProvisionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val app = App.of(context)

        // Both extras are trimmed first, so surrounding spaces neither count toward the length
        // limits nor get stored.
        val token = intent.getStringExtra("token")?.trim()
        val name = intent.getStringExtra("name")?.trim()
        // Jeton de 16 à 128 caractères, sans espace.
        if (token.isNullOrEmpty() || token.length < 16 || token.length > 128 ||
            token.any { it.isWhitespace() }
        ) {
            FileLog.w("PROVISION refusé : jeton absent ou invalide")
            resultCode = 0
            setResultData("error: token")
            return
        }

        app.prefs.token = token
        // An absent or whitespace-only name keeps the current one, and longer names are cut to 80
        // characters.
        if (!name.isNullOrEmpty()) app.prefs.name = name.take(80)
        // Nouveau PIN après réception d'un jeton.
        app.renewPin()
        FileLog.i("PROVISION : jeton enregistré, nom « ${app.prefs.name} »")
        PlayerService.refreshAnnouncement(context)
        app.stage?.onSettingsChanged()

        resultCode = 1
        setResultData("ok")
    }

    companion object {
        const val ACTION = "lu.ixnotra.screenads.player.PROVISION"
    }
}
