/*
 * Draws FFT audio data as two paths that start at the bottom centre of the view and run outward,
 * one to the right edge and one to the left edge, then climb those edges. updatePath sets the
 * stroke and the flags. onSizeChanged builds the gradients and the drawing bounds. render then
 * clears both paths, fills them from the bins between 40 and 250 Hz or collapses them when the
 * input is silent, and strokes both with the one shared paint. Positions stay at zero until
 * onSizeChanged has run.
 */
package com.pelvimex.musicvisualizer.visualisers

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import kotlin.math.min

/**
 * Renders a ByteArray as fake waveform. Takes a ByteArray to generate the
 * [Path], which is how the Android framework describes lines.
 */
class SimpleWaveformRenderer2 : WaveformRenderer {

    /** Paint settings for the waveform  */
    private val pathPaint: Paint
    /** Containers for the right and left halves of the waveform  */
    private val waveformPath = Path()
    private val waveformPath2 = Path()
    private var matrix: Matrix = Matrix()
    /**
     * Sample rate in Hz that renderWaveform uses to map a bin index to its frequency.
     */
    private var frequencySample = 44100
    private var isGradient = false
    private var normalize = false
    private var cornerRadius = 0f
    /**
     * Start of the current gradient scroll cycle; render moves it forward once 12000 ms have
     * passed.
     */
    private var originalTime: Long

    private var linearGradientAlpha: LinearGradient? = null

    private var linearGradient: LinearGradient? = null

    /**
     * View size minus half the stroke width, so that strokes along the bottom and right edges stay
     * inside the view; both are zero until onSizeChanged.
     */
    private var gHeight = 0f
    private var gWidth = 0f

    init {
        pathPaint = Paint()
        pathPaint.isAntiAlias = true
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeWidth = 2f
        pathPaint.color = Color.CYAN
        originalTime = System.currentTimeMillis()
    }

    override fun updatePath(
        thickness: Float,
        cornerRadius: Float,
        color: Int,
        isGradient: Boolean,
        normalize: Boolean,
    ) {
        pathPaint.strokeWidth = thickness
        pathPaint.color = color
        // Rounds the joins where a bottom segment turns up an edge.
        pathPaint.pathEffect = CornerPathEffect(cornerRadius)
        pathPaint.strokeCap = Paint.Cap.ROUND
        this.isGradient = isGradient
        this.normalize = normalize
        this.cornerRadius = cornerRadius

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        linearGradient = LinearGradient(
            0f,
            0f,
            0f,
            h.toFloat(),
            colors,
            null,
            Shader.TileMode.MIRROR
        )

        linearGradientAlpha = LinearGradient(
            0f,
            0f,
            0f,
            h.toFloat(),
            colorsAlpha,
            floatArrayOf(0f, 1f),
            Shader.TileMode.MIRROR
        )

        // The shader is attached only here, so isGradient must already be true when the size
        // changes for the gradient to appear.
        if (isGradient) {
            pathPaint.shader = linearGradient
        }

        // Uses the stroke width current at this moment; a later thickness from updatePath does not
        // change these bounds until the next size change.
        gHeight = h.toFloat() - pathPaint.strokeWidth / 2
        gWidth = w.toFloat() - pathPaint.strokeWidth / 2

    }

    override fun render(canvas: Canvas, fft: ByteArray?) {
        val width = canvas.width
        val height = canvas.height

        if (isGradient) {
            if (System.currentTimeMillis() - originalTime > 12000) {
                originalTime = System.currentTimeMillis()
            }
            // The gradient is shifted up one pixel per elapsed millisecond; for example, at 3000
            // ms it is 3000 px up, and MIRROR tiling fills the gap until the offset drops back to
            // zero after 12 s.
            val passedTime = System.currentTimeMillis() - originalTime
            matrix.setTranslate(0f, -passedTime.toFloat())
            linearGradient?.setLocalMatrix(matrix)
        }

        // reset both paths to blank
        waveformPath.reset()
        waveformPath2.reset()

        // A buffer of all zeros is treated as silence, the same as null or empty input.
        if (fft == null || fft.isEmpty() || isEmptyByteArray(fft)) {
            // if there is no audio
            renderBlank()
        } else {
            renderWaveform(fft, width.toFloat(), height.toFloat(), canvas)
        }


        canvas.drawPath(waveformPath, pathPaint)
        canvas.drawPath(waveformPath2, pathPaint)
    }

    private fun renderWaveform(
        fft: ByteArray,
        width: Float,
        height: Float,
        canvas: Canvas,
    ) {
        // The scale grows with the view size; for example, a 1080x1920 view gives 3000/110 ≈ 27.3,
        // or 3000*0.8/150 = 16 when normalize is set.
        var adjust = (height + width) / 110
        if (normalize) {
            adjust = (height + width) * 0.8f / 150
        }
        val waveformWidth = fft.size
        // Each FFT bin is stored as a pair of real and imaginary bytes
        for (i in 1 until waveformWidth / 2) {
            // magnitude of the bin from its real and imaginary parts
            val magnitude =
                Math.hypot(fft[2 * i].toDouble(), fft[2 * i + 1].toDouble()).toFloat()
            // The division is integer arithmetic and runs first; with 1024 bytes the step is
            // 44100/1024 = 43 Hz, so only bins 1 to 5 (43 to 215 Hz) pass the range check.
            val freq = frequencySample / waveformWidth * i

            if (40 <= freq && 250 >= freq) {
                // The magnitude is capped at 150 before scaling, so no segment is longer than
                // 150*adjust.
                val value =
                    (min(magnitude, 150f) * adjust)
                // Each qualifying bin adds its own segment from the bottom centre, so the segments
                // overlap and the longest one sets the visible length.
                drawRight(waveformPath, value)
                drawLeft(waveformPath2, value)
            }
        }
    }

    /**
     * Runs right from the bottom centre; for example, with gWidth 1000, cornerRadius 20 and
     * distance 600, the path goes to (980, gHeight), then to (1000, gHeight-20), then up to (1000,
     * gHeight-120).
     */
    private fun drawRight(path: Path, distance: Float) {
        path.moveTo(gWidth / 2, gHeight)
        var normalDistance = 0f

        val miniXCoordinate = gWidth / 2 - cornerRadius
        val miniYCoordinate = gHeight - cornerRadius

        if (distance <= miniXCoordinate) {
            val xCoordinate = gWidth / 2 + distance
            val yCoordinate = gHeight
            path.lineTo(xCoordinate, yCoordinate)
        } else {
            if (distance > miniXCoordinate) {
                path.lineTo(miniXCoordinate + gWidth / 2, gHeight)
                normalDistance = distance - miniXCoordinate
            }
            // A zero sweep adds only the point at 270° on an oval centred at (gWidth, gHeight),
            // which is cornerRadius above the corner.
            path.arcTo(
                miniXCoordinate + gWidth / 2, miniYCoordinate,
                gWidth + cornerRadius,
                gHeight + cornerRadius,
                270f, 0f, false
            )
            val xCoordinate = gWidth
            val yCoordinate = gHeight - normalDistance
            path.lineTo(xCoordinate, yCoordinate)
        }

    }

    /**
     * Mirrors drawRight, using x = strokeWidth/2 as the left edge, so the stroke stays inside the
     * view.
     */
    private fun drawLeft(path: Path, distance: Float): Path {
        path.moveTo(gWidth / 2, gHeight)
        var normalDistance = 0f


        val miniXCoordinate = gWidth / 2 - cornerRadius
        val miniYCoordinate = gHeight - cornerRadius

        if (distance <= miniXCoordinate) {
            val xCoordinate = gWidth / 2 - distance
            val yCoordinate = gHeight
            path.lineTo(xCoordinate, yCoordinate)
        } else {
            if (distance > miniXCoordinate) {
                path.lineTo(gWidth / 2 - miniXCoordinate, gHeight)
                normalDistance = distance - miniXCoordinate
            }
            path.arcTo(
                pathPaint.strokeWidth / 2 - cornerRadius, miniYCoordinate,
                pathPaint.strokeWidth / 2 + cornerRadius,
                gHeight + cornerRadius,
                270f, 0f, false
            )
            val xCoordinate = pathPaint.strokeWidth / 2
            val yCoordinate = gHeight - normalDistance
            path.lineTo(xCoordinate, yCoordinate)
        }

        return path


    }

    /**
     * Returns false at the first non-zero byte; an empty array counts as empty.
     */
    private fun isEmptyByteArray(arr: ByteArray): Boolean {
        for (i in arr) {
            if (i.toInt() != 0)
                return false
        }
        return true
    }

    /** Updates the path such that nothing is drawn  */
    private fun renderBlank() {
        waveformPath.reset()
        // Replaces each path with a single zero-length segment at the top-left origin.
        waveformPath.moveTo(0f, 0f)
        waveformPath.lineTo(0f, 0f)

        waveformPath2.reset()
        waveformPath2.moveTo(0f, 0f)
        waveformPath2.lineTo(0f, 0f)

    }


    companion object {
        /**
         * No positions are given, so the four colours are spaced evenly down the view height.
         */
        private val colors = intArrayOf(
            Color.MAGENTA, Color.YELLOW, Color.CYAN, Color.MAGENTA
        )

        private val colorsAlpha = intArrayOf(
            Color.BLACK, Color.TRANSPARENT
        )

        fun newInstance(): SimpleWaveformRenderer2 {
            return SimpleWaveformRenderer2()
        }
    }
}
