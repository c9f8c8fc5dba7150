/*
 * Draws pairs of short vertical bars on the left and right edges of the canvas, one pair per
 * paint, and each pair's height above the bottom follows an FFT magnitude. The constructor fills
 * three parallel lists with 36 entries each, since 0..particleCount is inclusive. On every frame,
 * resetPath clears each path and seeds it with a bar at the bottom, and render then adds a second
 * bar raised by the magnitude of its bin. updatePath only changes the stroke width; each paint's
 * colour is picked at random once, at construction.
 */
package com.pelvimex.musicvisualizer.visualisers

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.random.Random

class ParticleRenderer : WaveformRenderer {

  private var pathPaints: MutableList<Paint> =
    mutableListOf()

  private var waveformPaths: MutableList<Path> =
    mutableListOf()

  private var waveformPathsRight: MutableList<Path> =
    mutableListOf()

  /**
   * Shared bound for all list loops; they use 0..particleCount, so index 35 must exist in every
   * list.
   */
  private var particleCount = 35

  companion object {

    private var particleHeight = 30f

    private val colors = intArrayOf(
      Color.RED,
      Color.GREEN,
      Color.BLUE,
      Color.YELLOW,
      Color.CYAN,
      Color.MAGENTA
    )

    fun newInstance() = ParticleRenderer()
  }

  init {

    for (i in 0..particleCount) {

      val paint = Paint()

      paint.color =
        colors[Random.nextInt(
          0,
          colors.size
        )]

      paint.isAntiAlias = true

      paint.strokeWidth = 20f

      paint.style = Paint.Style.STROKE

      pathPaints.add(paint)

      waveformPaths.add(Path())

      waveformPathsRight.add(Path())
    }
  }

  override fun updatePath(
    thickness: Float,
    cornerRadius: Float,
    color: Int,
    isGradient: Boolean,
    normalize: Boolean
  ) {

    for (i in pathPaints.indices) {

      pathPaints[i].strokeWidth = thickness
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {}

  override fun render(canvas: Canvas, fft: ByteArray?) {

    val height = canvas.height.toFloat()

    val width = canvas.width.toFloat()

    resetPath(height, width)

    if (fft == null) {

      renderBlank()
    }
    else {

      val n = fft.size

      // Holds n/2 + 1 bins. Bin 0 comes from byte 0 and bin n/2 from byte 1, each with phase zero;
      // the rest come from byte pairs 2i and 2i+1.
      val magnitudes = FloatArray((n / 2) + 1)

      val phases = FloatArray((n / 2) + 1)

      magnitudes[0] = abs(fft[0].toFloat())
      magnitudes[n / 2] = abs(fft[1].toFloat())

      phases[0] = 0f
      phases[n / 2] = 0f

      for (i in 1 until (n / 2)) {

        val k = 2 * i
        val rfk = fft[k].toDouble()
        val ifk = fft[k + 1].toDouble()
        magnitudes[i] = hypot(
          rfk,
          ifk
        ).toFloat()
        phases[i] = atan2(
          ifk,
          rfk
        ).toFloat()
      }

      // Bar i uses bin i, so magnitudes needs at least 36 entries, which means fft must have at
      // least 70 bytes.
      for (i in 0..particleCount) {

        println("Pool size: ${waveformPaths.size}, mag Size: ${magnitudes.size}")

        val leftPath = waveformPaths[i]

        val rightPath = waveformPathsRight[i]

        // Each magnitude unit lifts the bar 20 px; magnitude 10 puts its top 200 px above the
        // bottom, and the bar extends particleHeight downward from there.
        val heightLeft = height - magnitudes[i] * 20

        val heightRight = height - magnitudes[i] * 20

        leftPath.moveTo(
          0f,
          heightLeft
        )

        leftPath.lineTo(
          0f,
          heightLeft + particleHeight
        )

        rightPath.moveTo(
          width,
          heightRight
        )

        rightPath.lineTo(
          width,
          heightRight + particleHeight
        )

        canvas.drawPath(
          leftPath,
          pathPaints[i]
        )

        canvas.drawPath(
          rightPath,
          pathPaints[i]
        )
      }
    }
  }

  private fun renderBlank() {

  }

  /**
   * Each path starts with a bar of particleHeight rising from the bottom edge; render appends the
   * raised bar to the same path.
   */
  private fun resetPath(height: Float, width: Float) {

    for (i in 0..particleCount) {

      waveformPathsRight[i].reset()

      waveformPathsRight[i].moveTo(
        width,
        height
      )

      waveformPathsRight[i].lineTo(
        width,
        height - particleHeight
      )

      waveformPaths[i].reset()

      waveformPaths[i].moveTo(
        0f,
        height
      )

      waveformPaths[i].lineTo(
        0f,
        height - particleHeight
      )
    }
  }
}
