/*
 * Builds the state for one screen's publish view. A StateFlow follows the shared publication-state
 * map for this screen, and getters read the repository's current data on every access. Creating
 * the view model starts a publication unless one is already running, while retry starts one
 * unconditionally. summary turns the screen's program into a one-line French description of where
 * the target slide sits in its rotation.
 */
package lu.ixnotra.screenads.ui.send

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.PublishState

/** Expose l'état de publication d'un écran et la diapo cible. */
class SendViewModel(
    private val container: AppContainer,
    val screenId: String,
    private val slideId: String?,
) : ViewModel() {

    /**
     * Seeded with the service's current state for this screen, and set to Idle when the map has no
     * entry. Eagerly keeps collecting for the view model's whole lifetime.
     */
    val state: StateFlow<PublishState> =
        container.publications.states
            .map { it[screenId] ?: PublishState.Idle }
            .stateIn(viewModelScope, SharingStarted.Eagerly, container.publications.state(screenId))

    init {
        // Reopening the screen while a publication is in progress therefore does not launch a
        // second one.
        if (!container.publications.state(screenId).isRunning) {
            container.publications.publish(screenId)
        }
    }

    /**
     * Nothing is cached here, so screen, slide and summary reflect later repository edits.
     */
    val data: AppData get() = container.repository.current
    val screen: Screen? get() = data.screens.firstOrNull { it.id == screenId }

    // Diapo demandée, sinon la première diapo du programme de l'écran.
    val slide: SlideModel?
        get() {
            // When slideId is null or unknown, the fallback takes the first id across all slot
            // lists, in map iteration order.
            val current = data
            return current.slides.firstOrNull { it.id == slideId }
                ?: screen?.let { s -> s.program?.values?.flatten()?.firstOrNull()?.let { id -> current.slides.firstOrNull { it.id == id } } }
        }

    fun retry() {
        container.publications.publish(screenId)
    }

    /**
     * Explique en clair où apparaît la diapo : son temps de passage (« toutes les X s ») et
     * ses voisines.
     */
    fun summary(): String {
        val scr = screen ?: return ""
        val current = data
        val target = slide
        // Only the first slot that contains the target is described, even if the slide is
        // scheduled in several slots.
        val entry = scr.program?.entries?.firstOrNull { (_, ids) -> target != null && ids.contains(target.id) }
        if (target == null || entry == null) {
            val count = scr.program?.values?.flatten()?.distinct()?.size ?: 0
            return if (count == 0) "Le programme est vide : l'écran attend vos premières diapos."
            else "$count diapo(s) en rotation sur « ${scr.name} »."
        }
        val (slotId, ids) = entry
        val loop = Dayparts.loopSeconds(scr, slotId, current)
        // Kept aligned with ids (null where a slide is missing), so the indices below name the
        // real neighbours.
        val names = ids.map { id -> current.slides.firstOrNull { it.id == id }?.name }
        val me = ids.indexOf(target.id)
        // Indices wrap around: with ids [a, b, c] and the target at index 0, prev is c (index 2)
        // and next is b (index 1). next needs three or more ids, because with two it would equal
        // prev.
        val prev = if (ids.size > 1) names.getOrNull((me - 1 + ids.size) % ids.size) else null
        val next = if (ids.size > 2) names.getOrNull((me + 1) % ids.size) else null
        val slotName = current.dayparts.firstOrNull { it.id == slotId }?.name?.lowercase()

        return when {
            // Equal neighbour names, such as a duplicated slide, fall through to the alternating
            // sentence.
            prev != null && next != null && prev != next ->
                "La diapo passe toutes les $loop secondes, entre « $prev » et « $next »."
            prev != null ->
                "La diapo passe toutes les $loop secondes, en alternance avec « $prev »."
            else ->
                "La diapo tourne seule${slotName?.let { " pendant la plage « $it »" } ?: ""}. Ajoutez d'autres plats pour varier."
        }
    }
}
