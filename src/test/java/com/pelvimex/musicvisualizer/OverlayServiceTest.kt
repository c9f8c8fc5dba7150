package com.pelvimex.musicvisualizer

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.audiofx.Visualizer
import android.os.Looper
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE

import com.pelvimex.musicvisualizer.broadcasts.M_ACTION_PAUSE
import com.pelvimex.musicvisualizer.broadcasts.M_ACTION_RESUME
import com.pelvimex.musicvisualizer.settings.CustomValues
import com.pelvimex.musicvisualizer.visualisers.BreathWaveformRenderer
import com.pelvimex.musicvisualizer.visualisers.ParticleRenderer
import com.pelvimex.musicvisualizer.visualisers.SimpleWaveformRenderer2
import com.pelvimex.musicvisualizer.visualisers.WaveformView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowLegacyPath
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun store(effect: Int) = CustomValues(app).run {
        thickness = 20f
        cornerRadius = 0f
        color = Color.RED
        gradient = false
        normalize = false
        this.effect = effect
    }

    private fun start(intent: Intent? = null) =
        Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)

    private fun overlays(service: ServiceController<OverlayService>) =
        Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(WindowManager::class.java)).views

    private fun actions(service: ServiceController<OverlayService>): Array<Notification.Action> =
        shadowOf(service.get()).lastForegroundNotification.actions

    /** Sends the notification's action and returns the intent that StopServiceReceiver started. */
    private fun send(action: Notification.Action): Intent? {
        action.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        return shadowOf(app).nextStartedService
    }

    private fun draw(view: WaveformView): ShadowLegacyCanvas {
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return Shadow.extract(canvas)
    }

    /** Whether any drawn path goes anywhere but the origin. */
    private fun ShadowLegacyCanvas.showsSomething() = (0 until pathPaintHistoryCount).any { i ->
        Shadow.extract<ShadowLegacyPath>(getDrawnPath(i)).points.any { it.x != 0f || it.y != 0f }
    }

    @Test
    fun serviceDrawsTheStoredEffectsRendererWithTheCapturedFft() {
        val effects = listOf(
            Triple(BAR_EFFECT, SimpleWaveformRenderer2::class, 20f),
            Triple(RAIN_PARTICLE_EFFECT, ParticleRenderer::class, 20f),
            // The breathing outline's stroke follows the magnitude, capped at 1.2 x thickness.
            Triple(BREATHE_EFFECT, BreathWaveformRenderer::class, 24f),
        )
        for ((effect, renderer, stroke) in effects) {
            store(effect)
            val service = start()
            val view = overlays(service).single() as WaveformView
            assertEquals(renderer, view.renderer::class)
            val params = view.layoutParams as WindowManager.LayoutParams
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
            assertEquals(FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE, params.flags and (FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE))
            view.layout(0, 0, 1080, 1920)
            assertFalse(draw(view).showsSomething())

            val visualizer = OverlayService::class.java.getDeclaredField("visualizer")
                .apply { isAccessible = true }.get(service.get()) as Visualizer
            Shadow.extract<ShadowVisualizer>(visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
                override fun getFft(fft: ByteArray): Int {
                    fft[10] = 100 // bin 5, 215 Hz in a 1024-byte capture
                    return Visualizer.SUCCESS
                }
            })
            Shadow.extract<ShadowVisualizer>(visualizer).triggerDataCapture()
            val drawn = draw(view)
            assertTrue(drawn.showsSomething())
            assertEquals(stroke, drawn.getDrawnPathPaint(0).strokeWidth)

            service.destroy()
            assertTrue(overlays(service).isEmpty())
        }
    }

    @Test
    fun notificationPausesResumesAndStops() {
        store(BAR_EFFECT)
        val running = start()
        assertEquals(listOf("Pause", "Stop"), actions(running).map { it.title.toString() })
        val pause = send(actions(running)[0])!!
        assertEquals(M_ACTION_PAUSE, pause.action)
        running.destroy()

        val paused = start(pause)
        assertTrue(overlays(paused).isEmpty())
        assertEquals("Resume", actions(paused)[0].title)
        val resume = send(actions(paused)[0])!!
        assertEquals(M_ACTION_RESUME, resume.action)
        paused.destroy()

        val resumed = start(resume)
        assertEquals(1, overlays(resumed).size)
        assertNull(send(actions(resumed)[1]))
    }
}
