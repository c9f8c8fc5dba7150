package com.pelvimex.musicvisualizer.visualisers

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * Overlay view that draws the newest FFT bytes with a [WaveformRenderer].
 */
class WaveformView(context: Context, val renderer: WaveformRenderer) : View(context) {

    /** Set from the Visualizer's thread; each new buffer redraws the view. */
    @Volatile
    var fft: ByteArray? = null
        set(value) {
            field = value
            postInvalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        renderer.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        renderer.render(canvas, fft)
    }
}
