/*
 * Draws two vertical traces along the left and right canvas edges, whose heights follow
 * low-frequency FFT magnitudes, over a base that rises 200 px from the bottom. updatePath stores
 * the style, and onSizeChanged records the height and builds the gradient shaders. render scrolls
 * the gradient, rebuilds both paths and strokes them with one shared paint. The shader is attached
 * only in onSizeChanged, so gradient mode applies only when updatePath enabled it before a size
 * change. Vertical positions use gHeight from onSizeChanged, while horizontal ones use the canvas
 * width.
 */
package com.pelvimex.musicvisualizer.visualisers

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.PorterDuff
import android.graphics.Shader
import kotlin.math.hypot

class SimpleWaveformRenderer : WaveformRenderer {
    @Volatile
    private var cacheYPosition = 0f

    @Volatile
    private var cacheYPositionDelta = 0f
    private var pathPaint: Paint = Paint()
    private val waveformPath = Path()
    private val waveformPath2 = Path()
    private var matrix = Matrix()
    private var gHeight = 0f

    private var corner: PathEffect = CornerPathEffect(120f)
    private var linearGradient: LinearGradient? = null
    private var linearGradientAlpha: LinearGradient? = null
    private var isGradient = false
    private var normalize = false
    private val frequencySample = 44100
    /**
     * Start of the current 12-second gradient scroll cycle, in milliseconds.
     */
    private var originalTime = System.currentTimeMillis()

    companion object {
        private val colors = intArrayOf(Color.MAGENTA, Color.YELLOW, Color.CYAN, Color.MAGENTA)
        // Black fading to transparent, XOR-composed over the colour gradient when gradient mode is
        // on.
        private val colorsAlpha = intArrayOf(Color.BLACK, Color.TRANSPARENT)

        fun newInstance(): SimpleWaveformRenderer {
            return SimpleWaveformRenderer()
        }
    }

    init {
        pathPaint.isAntiAlias = true
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeWidth = 30f
        pathPaint.color = Color.CYAN
        pathPaint.pathEffect = corner
    }

    override fun updatePath(
        thickness: Float,
        cornerRadius: Float,
        color: Int,
        isGradient: Boolean,
        normalize: Boolean
    ) {
        pathPaint.strokeWidth = thickness
        pathPaint.color = color
        corner = CornerPathEffect(cornerRadius)
        pathPaint.pathEffect = corner
        this.isGradient = isGradient
        this.normalize = normalize
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        linearGradient = LinearGradient(
            0f, 0f, 0f, h.toFloat(), colors, null, Shader.TileMode.MIRROR
        )
        linearGradientAlpha = LinearGradient(
            0f, 0f, 0f, h.toFloat(), colorsAlpha, floatArrayOf(
                0f,
                1f
            ), Shader.TileMode.MIRROR
        )
        if (isGradient) {
            pathPaint.shader = ComposeShader(
                linearGradient!!, linearGradientAlpha!!, PorterDuff.Mode.XOR
            )
        }

        gHeight = h.toFloat()
    }

    override fun render(canvas: Canvas, fft: ByteArray?) {
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

        if (isGradient) {
            // Restarting every 12000 ms keeps the translation between 0 and -12000 px; MIRROR
            // tiling repeats the colours over that range.
            if ((System.currentTimeMillis() - originalTime) > 12000) {
                originalTime = System.currentTimeMillis()
            }
            matrix.setTranslate(0f, -(System.currentTimeMillis() - originalTime).toFloat())
            linearGradient?.setLocalMatrix(matrix)
        }

        // Both paths are cleared every frame, so nothing from the previous frame remains.
        waveformPath.reset()
        waveformPath2.reset()
        if (fft == null || isEmptyByteArray(fft)) {
            renderBlank()
        } else {
            renderWaveform(fft, width, height, canvas)
        }

        canvas.drawPath(waveformPath, pathPaint)
        canvas.drawPath(waveformPath2, pathPaint)
    }

    /**
     * x is the canvas width; y plays no part in the geometry.
     */
    private fun renderWaveform(fft: ByteArray, x: Float, y: Float, canvas: Canvas) {
        // With normalize, the height is 0.7 * gHeight / 150 per unit, otherwise gHeight / 150.
        // With magnitude capped at 150, the peak is 0.7 * gHeight or the full height. For example,
        // gHeight 1500 gives 7 or 10 px per unit.
        var factor = 0.7f * gHeight / 150f
        if (!normalize) factor = gHeight / 150f
        // Each path starts at the bottom centre, runs along the bottom to its own edge and then
        // climbs 200 px, giving a fixed base before the spectrum points.
        waveformPath.moveTo(x / 2, gHeight)
        waveformPath2.moveTo(x / 2, gHeight)
        waveformPath.lineTo(0f, gHeight)
        waveformPath2.lineTo(x, gHeight)

        waveformPath.lineTo(0f, gHeight - 200f)
        waveformPath2.lineTo(x, gHeight - 200f)

        var magnitude: Float
        val fftSize = fft.size
        var frequency: Int
        val halfFftSize = fftSize / 2
        // Bin i reads byte pairs 2i and 2i+1 as its real and imaginary parts; bin 0 is skipped.
        for (i in 1 until halfFftSize) {
            val rfk = fft[2 * i].toDouble()
            val ifk = fft[2 * i + 1].toDouble()
            magnitude = hypot(rfk, ifk).toFloat()
            // mapping the frequency with i :  (frequencySample / fftSize) * i
            frequency = frequencySample / fftSize * i
            // We can show all frequencies, but, we can restrict the wave form a certain area
            if (frequency >= 40 && frequency <= 100) {
                // This will result to rendering of lower frequencies
                magnitude = Math.min(magnitude, 150f)
                // Integer math gives a bin width of 44100/fftSize. With 1024 bytes that is 43 Hz,
                // so only bins 1 and 2 (43 and 86 Hz) pass the 40–100 Hz test, and each adds one
                // point on its edge. Without normalize, magnitude 100 at gHeight 1500 lifts the
                // point 1000 px.
                val scaled = magnitude * factor
                waveformPath.lineTo(0f, gHeight - scaled)
                waveformPath2.lineTo(x, gHeight - scaled)
            }
            println("Factor : $factor")
            println("Mag: $magnitude")
        }
    }

    /**
     * Stops at the first non-zero byte; an empty array counts as empty and takes the blank path.
     */
    private fun isEmptyByteArray(arr: ByteArray): Boolean {
        for (x in arr) {
            if (x.toInt() != 0) {
                return false
            }
        }
        return true
    }

    /**
     * Both paths become zero-length segments at the origin, so a silent frame shows no traces.
     */
    private fun renderBlank() {
        waveformPath.reset()
        waveformPath2.reset()
        waveformPath.moveTo(0f, 0f)
        waveformPath2.moveTo(0f, 0f)
        waveformPath.lineTo(0f, 0f)
        waveformPath2.lineTo(0f, 0f)
    }
}
