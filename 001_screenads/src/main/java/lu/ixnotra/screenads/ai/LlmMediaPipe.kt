/*
 * Wraps a MediaPipe LlmInference as a LocalLlm, creating the engine on the first generate call and
 * reusing it afterwards; a mutex makes calls run one at a time.
 */
package lu.ixnotra.screenads.ai

import android.content.Context
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Enveloppe d'un [LlmInference] avec coroutines : moteur créé à la première demande, puis réutilisé. */
class LlmMediaPipe(
    private val context: Context,
    private val modele: File
) : LocalLlm {

    /**
     * Null until the first generate; read and set only while verrou is held.
     */
    private var moteur: LlmInference? = null
    private val verrou = Mutex()
    override val available = true

    override suspend fun generate(prompt: String, maxTokens: Int): String = withContext(Dispatchers.Default) {
        verrou.withLock {
            val courant = moteur ?: run {
                val opts = LlmInference.LlmInferenceOptions.builder()
                    .setModelPath(modele.absolutePath)
                    .setMaxTokens(1024)
                    .build()
                LlmInference.createFromOptions(context, opts).also { moteur = it }
            }
            // The reply is cut at four characters per token, with a floor of 16 tokens: maxTokens
            // 200 keeps 800 characters, and maxTokens 5 keeps 64.
            val brut = courant.generateResponse(prompt)
            // Borne rudimentaire sur la longueur, à la tokenizer près.
            brut.take(maxTokens.coerceAtLeast(16) shl 2)
        }
    }
}
