package lu.ixnotra.screenads.player

import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiManager
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Identité et état de l'appareil pour /api/info, l'annonce NSD et le chien de garde réseau. */
object DeviceInfo {

    fun versionName(ctx: Context): String? = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    } catch (e: Exception) { null }

    @Suppress("DEPRECATION")
    fun versionCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (e: Exception) { 0 }

    /**
     * Adresse MAC Wi-Fi (wlan0) en minuscules, la même que lit l'appli mobile, aussi quand l'écran
     * est sur Ethernet ; null si inconnue.
     */
    @Suppress("DEPRECATION")
    fun wifiMac(ctx: Context): String? {
        val candidates = sequence {
            yield(runCatching { File("/sys/class/net/wlan0/address").readText() }.getOrNull())
            yield(runCatching {
                NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { "%02x".format(it) }
            }.getOrNull())
            yield(runCatching {
                (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.macAddress
            }.getOrNull())
        }
        return candidates.map { it?.trim()?.lowercase() }
            .firstOrNull { it != null && it.length == 17 && it != "02:00:00:00:00:00" }
    }

    /** IPv4 du réseau local : eth0, puis wlan0, puis toute autre interface hors boucle locale. */
    fun ipv4(): String? = ifaceIpv4("eth0") ?: wlanIpv4() ?: try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .firstNotNullOfOrNull { firstIpv4(it) }
    } catch (e: Exception) { null }

    /** IPv4 de l'interface [name], null si absente ou éteinte. */
    fun ifaceIpv4(name: String): String? = try {
        NetworkInterface.getByName(name)?.takeIf { it.isUp }?.let { firstIpv4(it) }
    } catch (e: Exception) { null }

    fun wlanIpv4(): String? = ifaceIpv4("wlan0")

    /** Passerelle du Wi-Fi (DHCP), en notation pointée. */
    @Suppress("DEPRECATION")
    fun wlanGateway(ctx: Context): String? = try {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // DhcpInfo holds the address little-endian: the low byte is the first octet.
        wifi.dhcpInfo?.gateway?.takeIf { it != 0 }?.let { g ->
            (0..3).joinToString(".") { ((g shr (8 * it)) and 0xff).toString() }
        }
    } catch (e: Exception) { null }

    fun storageFreeBytes(ctx: Context): Long = try { ctx.filesDir.usableSpace } catch (e: Exception) { 0L }

    fun ramFreeBytes(ctx: Context): Long = try {
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        mi.availMem
    } catch (e: Exception) { 0L }

    /** Heure locale ISO 8601 avec décalage, p. ex. 2025-03-01T14:05:09+01:00. */
    fun isoNow(): String {
        val s = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
        return s.substring(0, s.length - 2) + ":" + s.substring(s.length - 2)
    }

    fun timezone(): String = TimeZone.getDefault().id

    private fun firstIpv4(i: NetworkInterface): String? =
        i.inetAddresses.toList().firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
}
