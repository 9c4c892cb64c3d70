package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.data.Screen

/** Les écrans à mettre à jour : appairés (jeton présent), en ligne, avec une version de lecteur connue
 *  mais inférieure à [embeddedCode], et absents de [failed]. */
fun outdatedScreens(screens: List<Screen>, embeddedCode: Int, failed: Set<String>): List<Screen> =
    screens.filter { s ->
        s.token != null && s.status.online && s.status.playerVersionCode in 1..<embeddedCode && s.id !in failed
    }
