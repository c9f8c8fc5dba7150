package com.pelvimex.musicvisualizer.visualisers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowLegacyPath
import org.robolectric.shadows.ShadowPath

/** The renderers' rules on a 1080x1920 screen and a 1024-byte FFT, where bin i is at 43 * i Hz. */
@RunWith(RobolectricTestRunner::class)
class RendererTest {

    /** A 1024-byte FFT whose bins hold the given (real, imaginary) pairs. */
    private fun fft(vararg bins: Triple<Int, Int, Int>) = ByteArray(1024).also {
        for ((bin, re, im) in bins) {
            it[2 * bin] = re.toByte()
            it[2 * bin + 1] = im.toByte()
        }
    }

    private fun draw(renderer: WaveformRenderer, fft: ByteArray): ShadowLegacyCanvas {
        renderer.onSizeChanged(1080, 1920, 0, 0)
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        renderer.render(canvas, fft)
        return Shadow.extract(canvas)
    }

    private fun ShadowLegacyCanvas.points(): List<List<ShadowPath.Point>> =
        (0 until pathPaintHistoryCount).map { Shadow.extract<ShadowLegacyPath>(getDrawnPath(it)).points }

    private fun bar() = SimpleWaveformRenderer2().apply { updatePath(10f, 0f, Color.RED, false, false) }

    private fun breath() = BreathWaveformRenderer().apply { updatePath(40f, 0f, Color.RED, false, false) }

    private fun strokeOf(renderer: WaveformRenderer, fft: ByteArray) = draw(renderer, fft).getDrawnPathPaint(0).strokeWidth

    @Test
    fun onlyBinsInTheBandMoveTheDrawing() {
        // Bar: bins 1 to 5 (43 to 215 Hz); the right line runs from the centre by 27.3 px a unit.
        val right = draw(bar(), fft(Triple(2, 10, 0))).points()[0]
        assertEquals(1075 / 2f + 10 * 3000 / 110f, right.maxOf { it.x }, 0.01f)
        assertEquals(right, draw(bar(), fft(Triple(2, 10, 0), Triple(6, 100, 0))).points()[0])

        // Breathing outline: the band's last bin sets the stroke, 0.6 px a unit at thickness 40.
        assertEquals(6f, strokeOf(breath(), fft(Triple(5, 10, 0), Triple(6, 100, 0))), 0.001f)

        // Particles: bin i lifts particle i (left stroke at 2 i, right at 2 i + 1) by 20 px a unit;
        // bins past particle 35 move none.
        val particles = draw(ParticleRenderer(), fft(Triple(3, 10, 0), Triple(40, 100, 0))).points()
        assertEquals(72, particles.size)
        particles.forEachIndexed { i, path ->
            assertEquals(if (i / 2 == 3) 1920f - 200 else 1920f, path[2].y)
        }
    }

    @Test
    fun magnitudesAreCapped() {
        // Bar at 150: 179.6 and 150.1 draw the same, 100 does not.
        val over = draw(bar(), fft(Triple(3, 127, 127))).points()
        assertEquals(over, draw(bar(), fft(Triple(3, 127, 80))).points())
        assertNotEquals(over, draw(bar(), fft(Triple(3, 100, 0))).points())

        // Breathing outline at 80, that is 1.2 x thickness.
        assertEquals(48f, strokeOf(breath(), fft(Triple(5, 127, 127))), 0.001f)
    }

    @Test
    fun silenceDrawsBlank() {
        for (renderer in listOf(bar(), breath())) {
            val paths = draw(renderer, ByteArray(1024)).points()
            assertTrue(paths.isNotEmpty())
            assertTrue(paths.flatten().all { it.x == 0f && it.y == 0f })
        }
    }
}
