package lu.ixnotra.screenads.ai

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Choisit le moteur du modèle de langage de ce smartphone :
 *  - si un fichier `.task` non vide est présent dans le dossier `models` ET
 *    que la bibliothèque tasks-genai est embarquée dans l'appli :
 *    MediaPipe GenAI, avec le plus grand modèle du dossier.
 *  - sinon : [LlmIndisponible].
 */
object LlmFabrique {

    private const val CLASSE_MEDIAPIPE = "com.google.mediapipe.tasks.genai.llminference.LlmInference"

    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var cache: Pair<String, LocalLlm>? = null

    /** Retourne le meilleur LLM disponible pour ce smartphone (peut être [LlmIndisponible]). */
    fun obtenir(context: Context): LocalLlm {
        val dossier = File(context.filesDir, "models")
        // The largest non-empty .task file wins; a missing folder makes listFiles return null,
        // which gives LlmIndisponible.
        val modele = dossier.listFiles { f -> f.isFile && f.name.endsWith(".task") && f.length() > 0 }
            ?.maxByOrNull { it.length() } ?: return LlmIndisponible

        // Vérifie que la bibliothèque est bien présente avant de l'instancier.
        try {
            // Looked up by name, so a build without tasks-genai falls back to LlmIndisponible
            // instead of failing at class loading.
            Class.forName(CLASSE_MEDIAPIPE)
        } catch (_: Throwable) {
            Log.i(TAG, "Modèle ${modele.name} présent mais MediaPipe tasks-genai n'est pas embarqué dans l'appli")
            return LlmIndisponible
        }

        // The key includes the size, so a file replaced in place with a different length gets a
        // new engine.
        val cle = modele.absolutePath + ":" + modele.length()
        cache?.let { (k, l) -> if (k == cle) return l }
        return LlmMediaPipe(context.applicationContext, modele).also { cache = cle to it }
    }

    /** Lance la génération avec un délai maximal ; null si indisponible, expiré ou en échec. */
    suspend fun essayer(llm: LocalLlm, prompt: String, maxTokens: Int, delaiMs: Long = 25_000L): String? {
        if (!llm.available) return null
        return try {
            // The task belongs to portee, not to the caller, so a timeout only stops the wait;
            // generation goes on and keeps the engine's lock.
            val tache = portee.async { llm.generate(prompt, maxTokens) }
            withTimeoutOrNull(delaiMs) { tache.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "LLM local en échec : ${e.message}")
            null
        }
    }
}
