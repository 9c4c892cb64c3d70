package lu.ixnotra.screenads.ai

import android.content.Context
import android.graphics.Bitmap

import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TvTheme

/**
 * Orchestration côté appelant : lit la palette du logo, interroge le LLM via [Llm], et délègue
 * le calcul procédural à [MoteurTheme] et [MoteurIdees].
 */
object ThemeAdvisor {

    /** Palette dérivée du logo du restaurant. */
    fun paletteFromImage(image: Bitmap): Palette = PaletteAndroid.depuisImage(image)

    /**
     * Propose un thème procédural, puis l'affine par un appel LLM optionnel qui peut choisir
     * l'ambiance, l'accent et nommer le thème. Une image de logo inexploitable ne fait pas échouer
     * l'appel : le thème se calcule alors sans palette.
     */
    suspend fun suggestTheme(context: Context, description: String, logo: Bitmap?): TvTheme {
        // Any exception while reading the logo yields a null palette instead of failing the call.
        val palette = logo?.let { runCatching { paletteFromImage(it) }.getOrNull() }
        val propose = MoteurTheme.theme(description, palette)
        val llm = Llm.get(context)
        // The procedural theme is computed first so every early return still has a complete
        // result.
        if (!llm.available || description.isBlank()) return propose
        val liste = Ambiances.TOUTES.joinToString(", ") { it.id }
        // Truncating to 300 characters keeps the prompt bounded whatever the description length.
        val consigne = "Tu conseilles un restaurant pour son affichage sur écran TV. Description : " +
            "« ${description.take(300)} ». Choisis UNE ambiance parmi : $liste, une couleur d'accent " +
            "et un nom de thème court en français. Réponds uniquement en JSON : " +
            "{\"ambiance\":\"…\",\"accent\":\"#RRGGBB\",\"nom\":\"…\"}"
        val json = LlmFabrique.essayer(llm, consigne, maxTokens = 120) ?: return propose

        // An ambiance id not in the list maps to null.
        val ambiance = JsonLlm.champ(json, "ambiance")?.lowercase()?.let(Ambiances.PAR_ID::get)
        val accent = JsonLlm.champ(json, "accent")?.let(Couleurs::parseHex)
        // Rien d'utile dans la réponse ou le modèle a inventé ses ambiances : on garde le procédural.
        if (ambiance == null && accent == null) return propose

        // Either override may be null here; only the one that parsed is applied.
        val affine = MoteurTheme.theme(description, palette, ambiance, accent)
        val nom = JsonLlm.champ(json, "nom")
            ?.takeIf { it.length in 3..40 && !it.contains('{') }
        return if (nom != null) affine.copy(name = nom) else affine
    }

    /**
     * Idées de fonds calculées par [MoteurIdees].
     *
     * Le LLM peut ensuite glisser une phrase d'argumentaire ([BackgroundIdea.why]) par fond ;
     * sans lui ou si sa réponse est inexploitable, les idées sont rendues telles quelles.
     */
    suspend fun backgroundIdeas(
        context: Context,
        description: String,
        palette: Palette?,
        count: Int = 3,
        page: Int = 0,
    ): List<BackgroundIdea> {
        val ideas = MoteurIdees.idees(description, palette, count, page)
        val llm = Llm.get(context)
        if (!llm.available || ideas.isEmpty() || description.isBlank()) return ideas
        val liste = ideas.joinToString("; ") { "${it.id} (${it.name})" }
        val consigne = "Restaurant : « ${description.take(300)} ». Pour chacun de ces fonds " +
            "d'écran : $liste, écris en français une phrase naturelle de 110 caractères maximum qui explique pourquoi " +
            "il convient. Réponds uniquement en JSON : [{\"id\":\"…\",\"pourquoi\":\"…\"}]"
        // 60 tokens de réponse par fond.
        val json = LlmFabrique.essayer(llm, consigne, maxTokens = 60 * ideas.size)
            ?: return ideas
        // Entries without an id, or with a phrase outside 20..140 characters, are dropped. With
        // duplicate ids, toMap keeps the last one.
        val pourquoi = JsonLlm.objets(json).mapNotNull { bloc ->
            val id = JsonLlm.champ(bloc, "id") ?: return@mapNotNull null
            val phrase = JsonLlm.champ(bloc, "pourquoi")
                ?.takeIf { it.length in 20..140 } ?: return@mapNotNull null
            id to phrase
        }.toMap()
        // Order and count come from MoteurIdees; ideas without a usable phrase are returned
        // unchanged.
        return ideas.map { idea -> pourquoi[idea.id]?.let { idea.copy(why = it) } ?: idea }
    }
}
