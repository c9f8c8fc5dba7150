/*
 * Draws a stroked outline around the edges of the view, with a stroke width that pulses with
 * low-frequency energy from an FFT byte array. updatePath stores the style settings, and
 * onSizeChanged builds the gradient shaders and records the size. render then advances the
 * gradient animation, rebuilds the path and draws it. The shader is attached only inside
 * onSizeChanged, so gradient mode takes effect only if updatePath turned it on before a size
 * change. Byte pairs at indices 2i and 2i+1 are read as the real and imaginary parts of bin i.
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
import kotlin.math.min

class BreathWaveformRenderer : WaveformRenderer {

  private var pathPaint: Paint = Paint()

  private val waveformPath = Path()

  private var matrix = Matrix()

  /**
   * Holds the last thickness from updatePath; renderWaveform scales the stroke width against it.
   */
  private var originalThickness: Float = 0.0f

  private var gHeight = 0f

  private var gWidth = 0f

  private var corner: PathEffect = CornerPathEffect(120f)

  private var linearGradient: LinearGradient? = null

  private var linearGradientAlpha: LinearGradient? = null

  private var isGradient: Boolean = false

  private var normalize: Boolean = false

  private val frequencySample: Int = 44100

  /**
   * Start of the current 12-second gradient cycle, in milliseconds.
   */
  private var originalTime: Long = System.currentTimeMillis()

  companion object {

    private val colors: IntArray = intArrayOf(
      Color.MAGENTA,
      Color.YELLOW,
      Color.CYAN,
      Color.MAGENTA
    )

    private val colorsAlpha = intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT)

    fun newInstance() = BreathWaveformRenderer()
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

    originalThickness = thickness

    pathPaint.strokeWidth = thickness

    pathPaint.color = color

    // The radius is enlarged by half, so a cornerRadius of 40 rounds the corners with 60.
    corner = CornerPathEffect(cornerRadius * 1.5f)

    pathPaint.pathEffect = corner

    this.isGradient = isGradient

    this.normalize = normalize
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

    // Both stops are transparent; this gradient is XOR-composed over the colour gradient when
    // gradient mode is on.
    linearGradientAlpha = LinearGradient(
      0f,
      0f,
      0f,
      h.toFloat(),
      colorsAlpha,
      floatArrayOf(
        0f,
        1f
      ),
      Shader.TileMode.MIRROR
    )

    if (isGradient) {

      pathPaint.shader = ComposeShader(
        linearGradient!!,
        linearGradientAlpha!!,
        PorterDuff.Mode.XOR
      )
    }

    gHeight = h.toFloat()

    gWidth = w.toFloat()
  }

  override fun render(canvas: Canvas, fft: ByteArray?) {

    if (isGradient) {

      // After 12000 ms the cycle restarts, so the offset below runs from 0 to -12000 px and MIRROR
      // tiling repeats the colours over that range.
      if ((System.currentTimeMillis() - originalTime) > 12000) {

        originalTime = System.currentTimeMillis()
      }

      // Shifting the colour gradient up one pixel per elapsed millisecond makes it scroll.
      matrix.setTranslate(
        0f,
        -(System.currentTimeMillis() - originalTime).toFloat()
      )

      linearGradient?.setLocalMatrix(matrix)
    }

    if (fft == null || isEmptyByteArray(fft)) {

      renderBlank()
    }
    else {

      renderWaveform(fft)
    }

    canvas.drawPath(
      waveformPath,
      pathPaint
    )
  }

  private fun renderWaveform(fft: ByteArray) {

    // Magnitudes are capped at 80, so the stroke never exceeds 1.2 times the chosen thickness;
    // thickness 50 gives a factor of 0.75 and at most 60 px.
    val normalizeFactor = (1.2f * originalThickness) / 80f

    waveformPath.reset()

    // Traces the view border clockwise from the top-left, then repeats the top edge so the
    // top-left corner becomes an inner vertex that the corner effect can round.
    waveformPath.moveTo(
      0f,
      0f
    )

    waveformPath.lineTo(
      gWidth,
      0f
    )

    waveformPath.lineTo(
      gWidth,
      gHeight
    )

    waveformPath.lineTo(
      0f,
      gHeight
    )

    waveformPath.lineTo(
      0f,
      0f
    )

    waveformPath.lineTo(
      gWidth,
      0f
    )

    val fftSize: Int = fft.size

    val halfFftSize = fftSize / 2

    for (i in 1 until halfFftSize) {

      val rfk = fft[2 * i].toDouble()

      val ifk = fft[2 * i + 1].toDouble()

      var magnitude = hypot(
        rfk,
        ifk
      ).toFloat()

      // mapping the frequency with i :  (frequencySample / fftSize) * i

      val frequency = (frequencySample / fftSize) * i

      // Only a restricted band of frequencies drives the stroke

      if ((40 <= frequency) && (250 >= frequency)) {
        // Stroke width follows the magnitude, capped relative to the chosen thickness

        magnitude = (min(
          magnitude,
          80f
        )) * normalizeFactor

        // Each in-band bin overwrites the width, so the last bin in the 40–250 Hz band decides it.
        // With 1024 bytes, integer math gives 44100/1024 = 43 Hz per bin, so bins 1–5 (43 to 215
        // Hz) qualify.
        pathPaint.strokeWidth = magnitude
      }


    }
  }

  /**
   * Returns true for an array of zeros and also for an empty one.
   */
  private fun isEmptyByteArray(arr: ByteArray): Boolean {

    return arr.all {

      it.toInt() == 0
    }
  }

  /**
   * Replaces the outline with a zero-length segment at the origin, so a silent frame does not show
   * the border.
   */
  private fun renderBlank() {

    waveformPath.reset()

    waveformPath.moveTo(
      0f,
      0f
    )

    waveformPath.lineTo(
      0f,
      0f
    )
  }
}
