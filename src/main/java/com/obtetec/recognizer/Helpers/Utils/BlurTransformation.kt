/*
 * Blurs an image for Coil by shrinking it by the sampling factor and then running a box blur of
 * the given radius along every row and then every column, which together average a square around
 * each pixel. The cache key holds radius and sampling, so copies blurred differently are cached
 * apart.
 */
package com.obtetec.recognizer.Helpers.Utils

import android.content.Context
import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * Coil transformation that blurs: scales the picture down by sampling, then runs a box blur of the
 * given radius over rows and columns.
 */
class BlurTransformation(
    private val context: Context,
    private val radius: Float,
    private val sampling: Float
) : Transformation {
    override val cacheKey = "${javaClass.name}-$radius-$sampling"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Each side is divided by sampling and kept at least 1: 1000×600 with sampling 4 gives
        // 250×150, and the result stays at that smaller size.
        val w = (input.width / sampling).toInt().coerceAtLeast(1)
        val h = (input.height / sampling).toInt().coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(input, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        val r = radius.toInt().coerceAtLeast(1)
        boxBlur(pixels, w, h, r, 1, w)
        // Columns reuse the routine with length and lines swapped: step w walks down a column, and
        // lineStep 1 moves to the next column.
        boxBlur(pixels, h, w, r, w, 1)
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Averages each pixel with its neighbours within r along one direction (step), for every line. */
    private fun boxBlur(p: IntArray, length: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            // The line is copied first so each average reads original values, not ones this pass
            // has already written back.
            for (i in 0 until length) line[i] = p[l * lineStep + i * step]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0
                val from = maxOf(0, i - r)
                val to = minOf(length - 1, i + r)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; red += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                }
                val n = to - from + 1
                p[l * lineStep + i * step] = (a / n shl 24) or (red / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }
}
