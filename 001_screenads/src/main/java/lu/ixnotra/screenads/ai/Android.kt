package lu.ixnotra.screenads.ai

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

internal const val TAG = "ScreenAdsIA"

/** Attend le résultat d'un `Task` GMS dans une coroutine (annulé → coroutine annulée). */
internal suspend fun <T> Task<T>.attendre(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the coroutine, so the caller gets a CancellationException instead
    // of a value.
    addOnCanceledListener { cont.cancel() }
}

/** Bitmap → ARGB_8888 (si ce n'est pas déjà le cas, ou si une copie mutable est demandée). */
internal fun Bitmap.enArgb(mutable: Boolean = false): Bitmap =
    if (config == Bitmap.Config.ARGB_8888 && (!mutable || isMutable)) this
    else copy(Bitmap.Config.ARGB_8888, /*isMutable=*/mutable)

/** Réduit la plus grande dimension à [coteMax] px (ne grossit jamais). Préserve le ratio. */
internal fun Bitmap.reduit(coteMax: Int): Bitmap {
    val plusGrand = maxOf(width, height)
    if (plusGrand <= coteMax) return this
    val facteur = coteMax.toFloat() / plusGrand
    // A very thin bitmap can round to zero: 4000×10 with coteMax 100 gives height 0.25 → 0, which
    // createScaledBitmap rejects, hence the floor of 1.
    val w = (width * facteur).roundToInt().coerceAtLeast(1)
    val h = (height * facteur).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(this, w, h, /*filter=*/true)
}
