package lu.ixnotra.screenads.ai

/**
 * Returned when no model file or no MediaPipe library is found.
 */
object LlmIndisponible : LocalLlm {
    override val available = false
    /**
     * Always throws, so callers must check available first.
     */
    override suspend fun generate(prompt: String, maxTokens: Int): String =
        throw IllegalStateException("Aucun modèle de langage local installé")
}
