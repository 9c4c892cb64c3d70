package lu.ixnotra.screenads.ai

/**
 * Façade du modèle de langage embarqué. Implémentation actuelle :
 * MediaPipe Tasks GenAI [com.google.mediapipe.tasks.genai.llminference.LlmInference].
 */
interface LocalLlm {
    /** Renvoie la réponse textuelle ou lève si le modèle est indisponible. */
    suspend fun generate(prompt: String, maxTokens: Int = 200): String
    /**
     * When false, generate throws; LlmFabrique.essayer checks this first and returns null.
     */
    val available: Boolean
}
