/*
 * Drives the detail view of one screen. It combines repository data, the chosen daypart,
 * publication states and a short message into one ScreenDetailUi stream, which is rebuilt whenever
 * any of them changes. Edit actions read the daypart currently shown in ui.value and launch
 * repository updates in viewModelScope. The new data then comes back through the combined stream.
 * Moves and copies also refresh the slide's updatedAt through touch.
 */
package lu.ixnotra.screenads.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.PublishState
import lu.ixnotra.screenads.domain.toUserMessage

class ScreenDetailViewModel(private val c: AppContainer, private val screenId: String) : ViewModel() {

    /**
     * Null means no explicit choice, so build falls back to the current daypart, then the first
     * with content, then the first.
     */
    private val selected = MutableStateFlow<String?>(null)
    /**
     * Holds a message until dismiss clears it; identify sets it on either outcome.
     */
    private val message = MutableStateFlow<String?>(null)
    private fun build(d: AppData, sel: String?, pub: PublishState, msg: String?): ScreenDetailUi {
        val screen = d.screens.find { it.id == screenId }
        // Créneau choisi, sinon celui en cours, sinon le premier qui a du contenu, sinon le premier.
        val daypart = d.dayparts.find { it.id == sel }
            ?: Dayparts.current(d.dayparts, d.openDays, LocalDateTime.now())
            ?: d.dayparts.firstOrNull { (screen?.program?.get(it.id).orEmpty()).isNotEmpty() }
            ?: d.dayparts.firstOrNull()
        val byId = d.slides.associateBy { it.id }
        // Keeps program order and silently drops ids with no matching slide: a program ["a","x"]
        // with only slide a yields [a].
        val slides = screen?.let { s -> daypart?.id?.let { s.program[it] } }.orEmpty().mapNotNull { byId[it] }
        return ScreenDetailUi(d, screen, daypart, slides, pub, msg)
    }
    /**
     * The initial value is built synchronously from repository.current, so ui.value is usable
     * before any emission. Upstream stays collected for 5 s after the last subscriber leaves.
     */
    val ui: StateFlow<ScreenDetailUi> = combine(c.repository.data, selected, c.publications.states, message) { d, sel, states, msg ->
        build(d, sel, states[screenId] ?: PublishState.Idle, msg)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), build(c.repository.current, null, PublishState.Idle, null))

    fun select(daypartId: String) { selected.value = daypartId }

    fun move(slideId: String, delta: Int) {
        // Acts on the daypart shown, which may be a fallback rather than the user's selection.
        val part = ui.value.daypart ?: return
        viewModelScope.launch {
            c.repository.updateScreen(screenId) { s ->
                val ids = (s.program[part.id] ?: emptyList()).toMutableList()
                // With ids [a,b,c], moving c by -1 gives i=2 and target 1, so the result is
                // [a,c,b]. Moving b by +5 clamps target to 2. An unknown slide keeps i=-1 and is
                // left alone.
                val i = ids.indexOf(slideId); val target = if (i < 0) i else (i + delta).coerceIn(0, ids.lastIndex)
                if (i < 0 || i == target) s else {
                    ids.removeAt(i); ids.add(target, slideId)
                    s.copy(program = s.program + (part.id to ids))
                }
            }
            touch(slideId)
        }
    }

    fun removeFromDaypart(slideId: String) {
        val part = ui.value.daypart ?: return
        viewModelScope.launch {
            c.repository.updateScreen(screenId) { s ->
                s.copy(program = s.program + (part.id to (s.program[part.id] ?: emptyList()) - slideId), lastPublishedAt = minOf(s.lastPublishedAt, 1))
            }
        }
    }

    fun copyToDaypart(slideId: String, daypartId: String) {
        // touch runs only after addToProgram has finished.
        viewModelScope.launch { c.repository.addToProgram(screenId, daypartId, slideId); touch(slideId) }
    }

    fun deleteSlide(slideId: String) {
        viewModelScope.launch {
            c.repository.deleteSlide(slideId)
            c.repository.updateScreen(screenId) { it.copy(lastPublishedAt = minOf(it.lastPublishedAt, 1)) }
        }
    }

    fun setDuration(slideId: String, seconds: Int) {
        viewModelScope.launch {
            // Seconds are turned into milliseconds, so 8 gives 8000. updatedAt is stamped as well.
            c.repository.update { d -> d.copy(slides = d.slides.map { if (it.id == slideId) it.copy(durationMs = seconds * 1000, updatedAt = System.currentTimeMillis()) else it }) }
        }
    }

    fun rename(name: String) {
        // Blank names are ignored, and the stored name is trimmed.
        if (name.isBlank()) return
        viewModelScope.launch { c.repository.updateScreen(screenId) { it.copy(name = name.trim()) } }
    }

    fun forget(onDone: () -> Unit) {
        // onDone is called only after removeScreen returns, inside the same coroutine.
        viewModelScope.launch { c.repository.removeScreen(screenId); onDone() }
    }

    fun identify() {
        val screen = ui.value.screen ?: return
        viewModelScope.launch {
            c.screens.identify(screen)
                .onSuccess { message.value = "Le nom s'affiche en grand sur « ${screen.name} » pendant 5 secondes." }
                .onFailure { message.value = it.toUserMessage("Identification") }
        }
    }

    fun refresh() {
        val screen = ui.value.screen ?: return
        // The result of refresh is not reported to the user.
        viewModelScope.launch { c.screens.refresh(screen) }
    }

    /**
     * Not launched here. Its progress reaches ui through publications.states, keyed by screenId.
     */
    fun publish() { c.publications.publish(screenId) }

    fun dismiss() { message.value = null }

    /**
     * Stamps the current time on the matching slide and leaves all others unchanged.
     */
    private suspend fun touch(slideId: String) {
        c.repository.update { d ->
            d.copy(slides = d.slides.map { if (it.id == slideId) it.copy(updatedAt = System.currentTimeMillis()) else it })
        }
    }
}
