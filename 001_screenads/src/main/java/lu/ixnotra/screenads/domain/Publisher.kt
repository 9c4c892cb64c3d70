package lu.ixnotra.screenads.domain

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import lu.ixnotra.screenads.data.PowerConfig
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.device.AssetSource
import lu.ixnotra.screenads.device.PlayerSettings
import lu.ixnotra.screenads.device.Playlist
import lu.ixnotra.screenads.device.PowerSchedule
import lu.ixnotra.screenads.device.Slide

/**
 * Publishes a screen: plans its playlist, renders each slide through [renderCache], then sends
 * the playlist and the assets the player lacks. Every failure ends the flow with
 * [PublishState.Failed], never with an exception.
 */
class Publisher(
    private val repo: Repository,
    private val device: DeviceGateway,
    private val catalog: TvThemeCatalog,
    private val specs: SpecFactory,
    private val renderCache: RenderCache,
) {
    fun publish(screenId: String): Flow<PublishState> = flow {
        val started = System.currentTimeMillis()
        val data = repo.current
        val screen = data.screens.firstOrNull { it.id == screenId } ?: error("Écran introuvable.")
        val token = screen.token ?: error("Écran non appairé : appairez-le avant d'envoyer.")
        val plan = PlaylistBuilder.plan(screen, data.dayparts, data.openDays, data.slides, data.dishes)
        val slideById = data.slides.associateBy { it.id }
        val slides = ArrayList<Slide>()
        val assets = LinkedHashMap<String, AssetSource>()
        val fingerprints = ArrayList<String>()
        plan.slideIds.forEachIndexed { index, id ->
            val slide = slideById.getValue(id)
            emit(PublishState.Preparing(index, plan.slideIds.size, slide.name))
            val theme = catalog.resolve(slide.themeId ?: screen.themeId, data.customThemes)
            val fingerprint = specs.fingerprint(slide, theme, data)
            val cached = renderCache.getOrRender(fingerprint) { specs.build(slide, theme, data) }
            fingerprints += fingerprint
            val layers = cached.layers.map { layer ->
                assets[layer.sha256] = AssetSource.FileSource(renderCache.assetFile(layer.sha256), layer.mime)
                LayerMapping.toLayer(layer.geometry, layer.sha256)
            }
            slides += LayerMapping.toSlide(
                id, slide.name,
                PlaylistBuilder.effectiveDuration(slide, screen),
                PlaylistBuilder.effectiveTransition(slide, screen, theme.transition.wire),
                cached.backgroundColor,
                layers,
            )
        }
        emit(PublishState.Preparing(slides.size, slides.size, null))
        val playlist = Playlist(
            updatedAt = Instant.ofEpochMilli(started).toString(),
            defaultDurationMs = screen.slideDurationMs,
            dayparts = plan.dayparts,
            fallbackSlideIds = plan.fallbackSlideIds,
            slides = slides,
        )
        var totalBytes = 0L
        device.publish(screen.ip, token, playlist, assets).collect { p ->
            totalBytes = p.totalBytes
            emit(PublishState.Uploading(p.uploadedBytes, p.totalBytes, p.currentAsset, p.assetCount))
        }
        val hash = device.sha256(fingerprints.joinToString("|").toByteArray())
        // Edits made while the publish ran are newer than this time, so the screen shows as stale.
        repo.updateScreen(screen.id) { it.copy(lastPublishedAt = started, lastPublishedHash = hash) }
        val at = System.currentTimeMillis()
        emit(PublishState.Done(totalBytes, at - started, slides.size, at))
        // The cache only grows otherwise; a failed clean-up doesn't undo a done publish.
        runCatching { renderCache.prune() }
    }.catch { e ->
        if (e is CancellationException) throw e
        emit(PublishState.Failed(e.toUserMessage()))
    }

    /** The settings pushed to [screen]: its name and power schedule, days clipped to [openDays]. */
    fun settingsFor(screen: Screen, openDays: List<Int>): PlayerSettings =
        PlayerSettings(name = screen.name, power = screen.power.toWire(openDays))
}

/**
 * Maps a venue's [PowerConfig] to the player's wire schedule, with the days
 * clipped to the days the venue is open and sorted.
 */
fun PowerConfig.toWire(openDays: List<Int>): PowerSchedule = PowerSchedule(
    enabled = enabled,
    on = on,
    off = off,
    days = days.filter { it in openDays }.sorted(),
)
