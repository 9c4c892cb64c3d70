package lu.ixnotra.screenads.ai

import android.content.Context

/** Point d'accès global, délègue à [LlmFabrique.obtenir]. */
object Llm {
    /**
     * Each call rescans the models folder through the factory.
     */
    fun get(context: Context): LocalLlm = LlmFabrique.obtenir(context)
}
