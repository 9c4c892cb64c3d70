/*
 * Keeps the whole app state in memory as one StateFlow and mirrors it to a single JSON file. The
 * file is read once during construction. Each mutation goes through update, which runs a transform
 * under a mutex, publishes the result and then writes it through a temp file. The helpers below
 * only build transforms over AppData lists, matching items by id.
 */
package lu.ixnotra.screenads.data

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Stockage JSON unique du menu.
 *
 * Un seul fichier [AppData] contient l'établissement, les écrans, le catalogue de plats,
 * les slides et les thèmes personnalisés. Chaque mutation est appliquée de façon atomique
 * (verrou mutex) puis persistée par écriture-remplacement (fichier .tmp puis renommage).
 */
class Repository(
    private val file: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Must stay declared above _data, because properties initialize top to bottom and load() reads
     * json while _data is being initialized.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = false }
    private val mutex = Mutex()
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data.asStateFlow()

    val current: AppData get() = _data.value

    private fun load(): AppData = try {
        if (file.isFile) json.decodeFromString(AppData.serializer(), file.readText())
        else AppData()
    } catch (e: Exception) {
        // A missing file starts empty, but an unreadable one is first copied aside as .corrompu,
        // since the next successful update overwrites it; a failed copy is ignored.
        runCatching { file.copyTo(File(file.parentFile, file.name + ".corrompu"), overwrite = true) }
        AppData()
    }

    /**
     * Mutex is not reentrant, so a transform that calls update or any helper here would suspend
     * forever.
     */
    suspend fun update(transform: (AppData) -> AppData): AppData = mutex.withLock {
        val next = transform(_data.value)
        // A result equal to the current value skips both the emission and the disk write. The new
        // value is published before writing, so a failing write leaves memory ahead of the file
        // and throws to the caller.
        if (next != _data.value) {
            _data.value = next
            withContext(io) { write(next) }
        }
        next
    }

    private fun write(data: AppData) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(AppData.serializer(), data))
        // Writing to .tmp first means a crash mid-write leaves the previous file intact; if the
        // rename fails, the temp file is copied over the target instead.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true); tmp.delete()
        }
    }

    // ---- Établissement ----
    suspend fun updateEstablishment(f: (Establishment) -> Establishment) =
        update { it.copy(establishment = f(it.establishment)) }

    // ---- Écrans ----
    suspend fun upsertScreen(screen: Screen): AppData = update { d ->
        val screens = if (d.screens.any { it.id == screen.id })
            // A known id is replaced at its current position and an unknown id is appended;
            // dishes, slides and themes follow the same rule.
            d.screens.map { if (it.id == screen.id) screen else it }
        else d.screens + screen
        d.copy(screens = screens)
    }

    suspend fun updateScreen(id: String, f: (Screen) -> Screen) = update { d ->
        d.copy(screens = d.screens.map { if (it.id == id) f(it) else it })
    }

    suspend fun removeScreen(id: String) = update { d ->
        d.copy(screens = d.screens.filterNot { it.id == id })
    }

    // ---- Plats ----
    suspend fun upsertDish(dish: Dish) = update { d ->
        val dishes = if (d.dishes.any { it.id == dish.id })
            d.dishes.map { if (it.id == dish.id) dish else it }
        else d.dishes + dish
        d.copy(dishes = dishes)
    }

    suspend fun setSoldOut(dishId: String, soldOut: Boolean) = update { d ->
        d.copy(dishes = d.dishes.map {
            // Only the matched dish gets a fresh updatedAt.
            if (it.id == dishId) it.copy(soldOut = soldOut, updatedAt = now()) else it
        })
    }

    // ---- Slides ----
    suspend fun upsertSlide(slide: SlideModel) = update { d ->
        val slides = if (d.slides.any { it.id == slide.id })
            d.slides.map { if (it.id == slide.id) slide else it }
        else d.slides + slide
        d.copy(slides = slides)
    }

    /**
     * Also strips the id from every daypart list of every screen, so no program refers to the
     * deleted slide; emptied dayparts stay as empty lists.
     */
    suspend fun deleteSlide(slideId: String) = update { d ->
        d.copy(
            slides = d.slides.filterNot { it.id == slideId },
            screens = d.screens.map { s ->
                s.copy(program = s.program.mapValues { (_, ids) -> ids - slideId })
            },
        )
    }

    /**
     * With program {lunch=[a]}, adding b gives [a, b], a new daypart gets a one-item list, and
     * adding a again returns the screen unchanged.
     */
    suspend fun addToProgram(screenId: String, daypartId: String, slideId: String) =
        updateScreen(screenId) { s ->
            val cur = s.program[daypartId].orEmpty()
            if (slideId in cur) s
            else s.copy(program = s.program + (daypartId to cur + slideId))
        }

    // ---- Thèmes personnalisés ----
    suspend fun upsertCustomTheme(theme: CustomTheme) = update { d ->
        val list = if (d.customThemes.any { it.id == theme.id })
            d.customThemes.map { if (it.id == theme.id) theme else it }
        else d.customThemes + theme
        d.copy(customThemes = list)
    }

    companion object {
        /**
         * Without its four dashes a UUID string has 32 hex digits; keeping the first 12 gives a
         * short id.
         */
        fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)
        fun now(): Long = System.currentTimeMillis()
    }
}
