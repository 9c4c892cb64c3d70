/*
 * Runs work, suspending or blocking, and returns its outcome as a Result, with a failure carrying
 * the thrown Throwable. toUserMessage then turns such a Throwable into a short French sentence for
 * the user. The sentence is picked by exception type, and by status code for player HTTP errors,
 * then optionally prefixed with a context label.
 */
package lu.ixnotra.screenads.domain

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import lu.ixnotra.screenads.device.PlayerHttpException

/**
 * Réseau · validation. Les erreurs remontent en messages clairs, jamais en throw silencieux.
 */
suspend inline fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (c: CancellationException) {
    // Rethrown ahead of the Throwable catch, which would otherwise catch it and turn coroutine
    // cancellation into an ordinary failure.
    throw c
} catch (t: Throwable) {
    Result.failure(t)
}

inline fun <T> attemptBlocking(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (c: CancellationException) {
    // Same rule as in attempt, so a cancelled caller stops instead of receiving a failed Result.
    throw c
} catch (t: Throwable) {
    Result.failure(t)
}

/** [Throwable.toUserMessage] in the call form `toUserMessage(t, context)`. */
@JvmName("userMessageOf")
fun toUserMessage(t: Throwable, context: String? = null): String = t.toUserMessage(context)

/** Traduit n’importe quelle exception en phrase française, orientée action. */
fun Throwable.toUserMessage(context: String? = null): String {
    // Branch order matters: the socket, host and file exceptions above all extend IOException, so
    // putting that branch first would hide their messages. Likewise 503 and 507 sit above the
    // 500..599 range so they keep the player's own message.
    val base = when (this) {
        is NotImplementedError ->
            "Cette fonction n'est pas encore prête dans cette version de l'appli."
        is PlayerHttpException -> when (code) {
            401 -> "L'écran a refusé l'accès : le jeton n'est plus valable. Réappairez-le avec le code PIN affiché."
            400 -> "L'écran a refusé les données envoyées (${message ?: "requête invalide"})."
            404 -> "Le lecteur de l'écran ne connaît pas cette commande : mettez-le à jour."
            413 -> "Fichier trop lourd pour l'écran."
            429 -> "Trop d'essais : l'écran est bloqué 5 minutes."
            // Capture impossible, storage full: the player's own message says what to do.
            503, 507 -> message ?: "L'écran a répondu par une erreur (${code})."
            in 500..599 -> "Le lecteur de l'écran a rencontré une erreur. Réessayez dans un instant."
            else -> message ?: "L'écran a répondu par une erreur (${code})."
        }
        is SocketTimeoutException ->
            "L'écran ne répond pas. Vérifiez qu'il est allumé et sur le même Wi-Fi."
        is ConnectException, is NoRouteToHostException ->
            "Impossible de joindre l'écran. Vérifiez qu'il est allumé et sur le même Wi-Fi que le téléphone."
        is UnknownHostException ->
            "Adresse introuvable sur le réseau."
        is FileNotFoundException ->
            "Un fichier nécessaire est introuvable."
        is OutOfMemoryError ->
            "Le téléphone manque de mémoire pour cette image. Essayez une photo plus petite."
        is SecurityException ->
            "Autorisation refusée par Android."
        is IOException ->
            "Problème de réseau : ${message ?: "connexion interrompue"}."
        else -> {
            val msg = message
            // A message of 160 or more characters, or one such as "IllegalStateException: x",
            // falls back to the generic sentence.
            if (msg.isNullOrBlank() || msg.length >= 160 || msg.contains("Exception")) {
                "Une erreur inattendue est survenue."
            } else {
                msg
            }
        }
    }
    // With context "Envoi", a timeout reads "Envoi — L'écran ne répond pas…"; a null context
    // returns the sentence alone.
    return if (context != null) "$context — $base" else base
}
