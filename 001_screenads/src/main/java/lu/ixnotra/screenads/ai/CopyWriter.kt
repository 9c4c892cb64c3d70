package lu.ixnotra.screenads.ai

import android.content.Context

/**
 * Le « copywriting IA » : SUGGÈRE une description de plat ou une catégorie à
 * partir du titre. Si l'IA n'est pas disponible ou ne donne rien d'exploitable,
 * on retombe sur un texte des gabarits, ou sur rien.
 */
object CopyWriter {

    /**
     * Courte description appétissante (≤ 60 car.), FR. null si aucun gabarit
     * ne convient au titre.
     */
    suspend fun describeDish(context: Context, title: String): String? {
        val gabarit = Redaction.decrire(title) ?: return null
        val llm = Llm.get(context)
        if (!llm.available) return gabarit

        val prompt = "Écris une description appétissante en français, 60 caractères " +
            "maximum, pour le plat « ${title.take(80)} » d'un restaurant. N'invente " +
            "aucun ingrédient précis. Réponds uniquement par la phrase."
        val sortie = LlmFabrique.essayer(llm, prompt, 40)?.let(Redaction::nettoyerReponseLlm)
        return sortie ?: gabarit
    }

    /** Catégorie devinée depuis le titre. */
    fun guessCategory(title: String): String? = Categories.deviner(title)
}
