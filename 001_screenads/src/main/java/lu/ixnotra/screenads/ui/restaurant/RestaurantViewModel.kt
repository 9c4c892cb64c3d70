package lu.ixnotra.screenads.ui.restaurant

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.domain.toUserMessage

/**
 * Espace « Mon restaurant » : les actions sur les plats (rupture), les écrans
 * (Wi-Fi, republication), les particularités de l'établissement et son logo.
 */
class RestaurantViewModel(private val c: AppContainer) : ViewModel() {

    /** Heure courante, rafraîchie toutes les 30 secondes. */
    private val now = MutableStateFlow(LocalDateTime.now())

    /**
     * Message text and its error flag; null means nothing is shown.
     */
    private val msg = MutableStateFlow<Pair<String, Boolean>?>(null)

    val ui: StateFlow<RestaurantUi> = combine(
        c.repository.data, c.publications.states, now, msg
    ) { data, states, instant, message ->
        RestaurantUi(data, states, instant, message?.first, message?.second ?: false)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RestaurantUi(c.repository.current))

    /**
     * Ticks for the whole life of the view model, with or without subscribers.
     */
    init {
        viewModelScope.launch {
            while (isActive) {
                now.value = LocalDateTime.now()
                delay(30_000)
            }
        }
    }

    /** Rafraîchit l'état de tous les écrans toutes les 30 secondes, en ignorant les erreurs. */
    suspend fun pollStatus() {
        while (true) {
            try {
                c.screens.refreshAll()
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException is the type kotlinx cancellation
                // throws on the JVM, so rethrowing it lets cancelling the caller stop this loop.
                // The Throwable catch below would otherwise swallow it and poll forever.
                throw e
            } catch (e: Throwable) {
                // Erreur ignorée : nouvel essai au prochain tour.
            }
            // The 30 s pause also follows a failed refresh.
            delay(30_000)
        }
    }

    /**
     * Pose ou retire l'écriteau « en rupture » sur un plat, puis republie les
     * écrans concernés en indiquant lesquels portent le changement.
     */
    fun toggleSoldOut(dish: Dish) {
        viewModelScope.launch {
            val soldOut = !dish.soldOut
            c.repository.setSoldOut(dish.id, soldOut)
            val touched = c.publications.republishForDish(dish.id)
            // Ids returned by republishing that match no current screen are dropped from the list.
            val names = c.repository.current.screens.filter { it.id in touched }.joinToString(", ") { it.name }
            say(
                when {
                    touched.isEmpty() -> "« ${dish.title} » ${if (soldOut) "marqué épuisé. Il n'est sur aucun écran appairé." else "de nouveau disponible."}"
                    soldOut -> "« ${dish.title} » retiré des écrans : $names."
                    else -> "« ${dish.title} » revient sur : $names."
                },
                error = false
            )
        }
    }

    /** Demande au client de relancer le Wi-Fi de l'écran (nécessite root). */
    fun restartWifi(screen: Screen) {
        viewModelScope.launch {
            say("Relance du Wi-Fi de « ${screen.name} »…", false)
            c.screens.restartWifi(screen).onSuccess { done ->
                say(
                    if (done) "Wi-Fi de « ${screen.name} » relancé. Il revient d'ici une minute."
                    else "L'écran a refusé la relance (pas de root ?).",
                    error = !done
                )
            }.onFailure { say(it.toUserMessage("Relance du Wi-Fi"), error = true) }
        }
    }

    /** Republie tous les écrans. */
    fun publishAll() {
        val paired = c.publications.publishAll()
        say(
            if (paired.isEmpty()) "Aucun écran appairé à mettre à jour."
            else "Envoi en cours vers ${paired.size} écran(s)…",
            error = paired.isEmpty()
        )
    }

    fun saveEstablishment(name: String, description: String) {
        viewModelScope.launch {
            c.repository.updateEstablishment {
                it.copy(
                    name = name.trim().ifBlank { "Mon restaurant" },
                    description = description.trim()
                )
            }
        }
    }

    /** Importe le logo depuis l'image donnée, réduite à 1024 px, puis supprime l'ancien. */
    fun setLogo(uri: Uri) {
        viewModelScope.launch {
            val decoded = c.photos.decode(uri, 1024)
            if (decoded == null) {
                say("Impossible de lire cette image.", error = true)
                return@launch
            }
            val previous = c.repository.current.establishment.logoPath
            val path = try {
                c.photos.save(decoded, "logo")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                say(e.toUserMessage("Enregistrement du logo"), error = true)
                return@launch
            }
            c.repository.updateEstablishment { it.copy(logoPath = path) }
            // The old logo is deleted only after the new path is stored, so the establishment
            // never points at a removed file. If saving fails or the update throws, the old file
            // is kept.
            c.photos.delete(previous)
        }
    }

    fun dismiss() { msg.value = null }

    private fun say(text: String, error: Boolean) =
        msg.update { text to error }
}
