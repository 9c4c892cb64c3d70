package lu.ixnotra.screenads.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import lu.ixnotra.screenads.data.Repository

/**
 * Owns the life of every publish in the process.
 *
 * Publishing runs on this scope rather than the caller's, so it outlives the
 * caller.
 *
 * There is one job per screen: a second publish of the same screen cancels
 * the first.
 */
class PublishCoordinator(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val publisher: Publisher,
) {
    internal val _states = MutableStateFlow<Map<String, PublishState>>(emptyMap())
    val states: StateFlow<Map<String, PublishState>> = _states.asStateFlow()

    private val jobs = mutableMapOf<String, Job>()

    /**
     * A screen with no entry, including one removed by 'reset', reads as Idle.
     */
    fun state(screenId: String): PublishState = _states.value[screenId] ?: PublishState.Idle

    /** Start (or restart) publishing [screenId], cancelling a publish of it that is still running. */
    @Synchronized
    fun publish(screenId: String): Job {
        jobs[screenId]?.let { if (it.isActive) it.cancel() }
        val job = scope.launch {
            // Each state the publisher emits replaces that screen's previous entry. Other screens'
            // entries are kept.
            publisher.publish(screenId).collect { s ->
                _states.update { it + (screenId to s) }
            }
        }
        // Finished jobs stay in the map until the next publish of the same screen replaces them.
        jobs[screenId] = job
        return job
    }

    /**
     * Republish every screen with a token that currently shows [dishId].
     * Returns the ids that were started.
     */
    fun republishForDish(dishId: String): List<String> {
        val snap = repo.current
        val affected = PlaylistBuilder.screensShowingDish(dishId, snap.screens, snap.slides)
            .filter { it.token != null }
        affected.forEach { publish(it.id) }
        return affected.map { it.id }
    }

    /** Republish every screen that has a token. */
    fun publishAll(): List<String> {
        val all = repo.current.screens.filter { it.token != null }.map { it.id }
        all.forEach { publish(it) }
        return all
    }

    /**
     * Does not cancel a running job. That job's next emission adds the entry back.
     */
    fun reset(screenId: String) = _states.update { it - screenId }
}
