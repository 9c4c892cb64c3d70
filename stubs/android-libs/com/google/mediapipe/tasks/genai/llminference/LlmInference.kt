// Stand-in for MediaPipe tasks-genai's LlmInference (on-device language model), which no served
// package provides. Only the members ai/LlmMediaPipe.kt calls. It runs no model: the reply is the
// subject the prompt quotes between « and » (else the prompt's first sentence), so the app's code
// goes through LlmMediaPipe and keeps or rejects the reply as it is written to.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File

class LlmInference private constructor(private val options: LlmInferenceOptions) {

    fun generateResponse(prompt: String): String {
        val sujet = Regex("«\\s*([^»]+?)\\s*»").find(prompt)?.groupValues?.get(1)
            ?: prompt.substringBefore('.').trim()
        return sujet.take(options.maxTokens * 4)
    }

    class LlmInferenceOptions private constructor(val modelPath: String, val maxTokens: Int) {
        class Builder {
            private var modelPath = ""
            private var maxTokens = 512
            fun setModelPath(path: String) = apply { modelPath = path }
            fun setMaxTokens(n: Int) = apply { maxTokens = n }
            fun build() = LlmInferenceOptions(modelPath, maxTokens)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        /** Like the real engine, refuses a missing or empty model file. */
        @JvmStatic fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
            require(File(options.modelPath).length() > 0) { "Modèle introuvable : ${options.modelPath}" }
            return LlmInference(options)
        }
    }
}
