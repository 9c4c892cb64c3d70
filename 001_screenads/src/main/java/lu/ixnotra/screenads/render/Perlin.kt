/*
 * Seeded 2D Perlin noise. The constructor shuffles a permutation table with kotlin.random.Random,
 * so the same seed always yields the same values. noise hashes the four lattice corners around a
 * point through that table and blends their gradients with a smooth fade. fbm sums several noise
 * calls at rising frequency and falling amplitude.
 */
package lu.ixnotra.screenads.render

import kotlin.math.floor
import kotlin.random.Random

/**
 * Bruit de Perlin 2D à graine fixe, pour des motifs procéduraux reproductibles.
 */
class Perlin(seed: Long) {

    /**
     * Doubled to 512 entries so perm[X + 1] + Y + 1, at most 255 + 255 + 1 = 511, stays in bounds
     * without wrapping.
     */
    private val perm = IntArray(512).also { p ->
        val base = IntArray(256) { it }
        val rng = Random(seed)
        // Mélange de Fisher-Yates.
        for (i in 255 downTo 1) {
            val j = rng.nextInt(i + 1)
            val t = base[i]; base[i] = base[j]; base[j] = t
        }
        for (i in 0 until 512) p[i] = base[i and 255]
    }

    /**
     * 6t⁵−15t⁴+10t³ maps 0→0, 0.5→0.5 and 1→1 with flat ends, so neighbouring cells join smoothly.
     */
    private fun fade(t: Float) = t * t * t * (t * (t * 6 - 15) + 10)
    private fun grad(h: Int, x: Float, y: Float) = when (h and 7) {
        0 -> x + y
        1 -> -x + y
        2 -> x - y
        3 -> -x - y
        4 -> x
        5 -> -x
        6 -> y
        else -> -y
    }

    fun noise(x: Float, y: Float): Float {
        val fx = floor(x); val fy = floor(y)
        // Wraps cells to 0..255; for x = −1.3, fx = −2, X = 254 and xf = 0.7.
        val X = fx.toInt() and 255
        val Y = fy.toInt() and 255
        val xf = x - fx
        val yf = y - fy
        val u = fade(xf)
        val v = fade(yf)
        val aa = perm[perm[X] + Y]
        val ab = perm[perm[X] + Y + 1]
        val ba = perm[perm[X + 1] + Y]
        val bb = perm[perm[X + 1] + Y + 1]
        val g1 = grad(aa, xf, yf)
        val g2 = grad(ba, xf - 1f, yf)
        val g3 = grad(ab, xf, yf - 1f)
        val g4 = grad(bb, xf - 1f, yf - 1f)
        // At integer points u = v = 0 and every offset is zero, so noise returns 0 on each lattice
        // point.
        val x1 = g1 + (g2 - g1) * u
        val x2 = g3 + (g4 - g3) * u
        return x1 + v * (x2 - x1)
    }

    /**
     * Bruit fractal : somme pondérée d'octaves, gain = persistance,
     * lacunarité par défaut 2.03, normalisation ×1.4.
     */
    fun fbm(x: Float, y: Float, octaves: Int, lacunarity: Float = 2.03f, gain: Float = 0.5f): Float {
        // norm sums the amplitudes, e.g. 3 octaves with gain 0.5 give 1 + 0.5 + 0.25 = 1.75. With
        // 0 octaves the result is 0/0, NaN.
        var px = x; var py = y
        var amp = 1f
        var sum = 0f; var norm = 0f
        repeat(octaves) {
            sum += noise(px, py) * amp
            norm += amp
            amp *= gain
            // sx and sy are saved first so both new coordinates rotate the same point; the 0.8/0.6
            // pair rotates without scaling.
            val sx = px * lacunarity
            val sy = py * lacunarity
            // Rotation et décalage entre octaves pour casser les alignements.
            py = sx * 0.6f + sy * 0.8f + 9.1f
            px = 17.3f + (sx * 0.8f - sy * 0.6f)
        }
        return (sum / norm) * 1.4f
    }
}
