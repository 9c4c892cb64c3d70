/*
 * Receives NsdManager callbacks for the player's DNS-SD announcement; only a successful
 * registration, with its service name, and a registration failure, with its error code, are
 * logged.
 */
package lu.ixnotra.screenads.player

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** Journalise l'issue de l'annonce du service NSD. */
internal class NsdRegistrationListener : NsdManager.RegistrationListener {
    override fun onServiceRegistered(info: NsdServiceInfo) { FileLog.i("NSD annoncé : ${info.serviceName}") }
    override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) { FileLog.w("NSD : échec d'annonce ($errorCode)") }
    /**
     * Unregistration results are ignored, whether it succeeds or fails.
     */
    override fun onServiceUnregistered(info: NsdServiceInfo) {}
    override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
}
