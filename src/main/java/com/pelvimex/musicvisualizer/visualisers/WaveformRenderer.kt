package com.pelvimex.musicvisualizer.visualisers

import android.graphics.Canvas

/**
 * Any child class should render a ByteArray to screen.
 */
interface WaveformRenderer {
    fun updatePath(
        thickness: Float,
        cornerRadius: Float,
        color: Int,
        isGradient: Boolean,
        normalize: Boolean,
    )

    /**
     * Gives the new and previous view size in pixels, for rebuilding size-dependent state.
     */
    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)

    /** Renders [fft] to the surface.  */
    fun render(canvas: Canvas, fft: ByteArray?)
}
