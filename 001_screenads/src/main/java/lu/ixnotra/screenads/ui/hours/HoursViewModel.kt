/*
 * Holds an editable copy of the opening days, dayparts and screen power settings, built once from
 * the repository snapshot and exposed as a read-only state flow. The edit methods only change this
 * local state. Nothing is stored until save runs. save checks the input, writes the values into
 * the repository for every screen, then pushes the power settings and republishes all programmes,
 * and reports the outcome through the message field.
 */
package lu.ixnotra.screenads.ui.hours

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.PowerConfig
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.toUserMessage

class HoursViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Read once at construction. The initial UI state is built from this snapshot.
     */
    private val appData: AppData = c.repository.current

    /**
     * Power comes from the first screen only, or a default limited to the open days when there are
     * no screens. The selection is the daypart current at this moment, else the first daypart,
     * else null.
     */
    private val _ui = MutableStateFlow(
        HoursUi(
            openDays = appData.openDays,
            dayparts = appData.dayparts,
            power = appData.screens.firstOrNull()?.power ?: PowerConfig(days = appData.openDays),
            selected = Dayparts.current(appData.dayparts, appData.openDays, LocalDateTime.now())?.id
                ?: appData.dayparts.firstOrNull()?.id,
            screenCount = appData.screens.size,
        )
    )
    val ui: StateFlow<HoursUi> = _ui.asStateFlow()

    fun toggleDay(day: Int) = _ui.update {
        // Adding a day re-sorts the list, so [1, 3] plus 2 gives [1, 2, 3]. Removing a day keeps
        // the existing order.
        it.copy(openDays = if (day in it.openDays) it.openDays - day else (it.openDays + day).sorted())
    }

    /**
     * Selecting the id that is already selected clears the selection.
     */
    fun select(id: String) = _ui.update { it.copy(selected = if (it.selected == id) null else id) }

    fun shift(id: String, start: Boolean, deltaMin: Int) = _ui.update { s ->
        s.copy(dayparts = s.dayparts.map { dp ->
            if (dp.id != id) dp else {
                // Only the edited bound is parsed. A time that gives null counts as 0, so the
                // shift starts from deltaMin itself before going back through Dayparts.format.
                val tStart = if (start) Dayparts.minutes(dp.start) ?: 0 else 0
                val tEnd = if (!start) Dayparts.minutes(dp.end) ?: 0 else 0
                if (start) dp.copy(start = Dayparts.format(tStart + deltaMin))
                else dp.copy(end = Dayparts.format(tEnd + deltaMin))
            }
        })
    }

    fun shiftPower(on: Boolean, deltaMin: Int) = _ui.update { s ->
        val power = s.power
        // Same fallback as for dayparts: a time that gives null is treated as 0 before the shift.
        val t = Dayparts.minutes(if (on) power.on else power.off) ?: 0
        val formatted = Dayparts.format(t + deltaMin)
        s.copy(power = if (on) power.copy(on = formatted) else power.copy(off = formatted))
    }

    fun setPowerEnabled(v: Boolean) = _ui.update { it.copy(power = it.power.copy(enabled = v)) }

    fun dismiss() = _ui.update { it.copy(message = null) }

    fun save() {
        // Captured before launching, so the saved values are those present when save was called.
        val state = _ui.value
        // No empty schedule is saved. The error is shown and nothing async starts.
        if (state.openDays.isEmpty()) {
            _ui.update { it.copy(message = "Choisissez au moins un jour d'ouverture.", messageIsError = true) }
            return
        }
        _ui.update { it.copy(saving = true, message = null) }
        viewModelScope.launch {
            // Every screen gets the same power config, with its days forced to the open days.
            // lastPublishedAt is lowered to at most 1.
            c.repository.update { current ->
                current.copy(
                    openDays = state.openDays,
                    dayparts = state.dayparts,
                    screens = current.screens.map { screen ->
                        // Changer l'horaire doit aussi renvoyer le programme aux écrans.
                        screen.copy(
                            power = state.power.copy(days = state.openDays),
                            lastPublishedAt = minOf(screen.lastPublishedAt, 1L),
                        )
                    },
                )
            }
            // A push failure becomes a user message instead of aborting the save. Cancellation is
            // rethrown so the coroutine can still stop.
            val pushMessage = try {
                c.screens.pushPowerSettings()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.toUserMessage("Horaires")
            }
            // Runs whether or not the push succeeded.
            c.publications.publishAll()
            // messageIsError stays false even when pushMessage comes from a failure.
            _ui.update {
                it.copy(
                    saving = false,
                    messageIsError = false,
                    message = "$pushMessage Les programmes sont renvoyés aux écrans.",
                )
            }
        }
    }
}
