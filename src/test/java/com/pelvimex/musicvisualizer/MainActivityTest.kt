package com.pelvimex.musicvisualizer

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import com.pelvimex.musicvisualizer.settings.CustomValues
import com.pelvimex.musicvisualizer.settings.EffectSettingsFragment
import com.pelvimex.musicvisualizer.settings.Preferences
import com.skydoves.colorpickerview.ColorPickerView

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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

import kotlin.reflect.KProperty

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val values get() = CustomValues(app)

    private fun grant(overlay: Boolean = true, microphone: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(overlay)
        if (microphone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The listeners' restart: a stop and then a start of OverlayService since the last check. */
    private fun assertRestarted() {
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        clearServices()
    }

    /** Lists OverlayService among the running services, as ActivityManager does once it runs. */
    private fun markRunning() {
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, OverlayService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
    }

    private fun clearServices() {
        while (shadowOf(app).nextStartedService != null) continue
        while (shadowOf(app).nextStoppedService != null) continue
    }

    @Test
    fun firstStartStoresDefaultsAndChecksTheStoredEffect() {
        grant()
        val activity = launch()
        with(values) {
            assertEquals(30f, thickness)
            assertEquals(0f, cornerRadius)
            assertEquals(Color.MAGENTA, color)
            assertEquals(true, gradient)
            assertEquals(BAR_EFFECT, effect)
            assertEquals(false, normalize)
        }
        assertTrue(activity.findViewById<RadioButton>(R.id.radioBar).isChecked)

        values.effect = BREATHE_EFFECT
        val again = launch()
        assertTrue(again.findViewById<RadioButton>(R.id.radioBreathe).isChecked)
        assertFalse(again.findViewById<RadioButton>(R.id.radioBar).isChecked)
    }

    @Test
    fun startAsksForOverlayThenMicrophone() {
        grant(overlay = false, microphone = false)
        val activity = launch()
        activity.findViewById<View>(R.id.btnStart).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please provide overlay permission.", shadowOf(dialog).title)
        assertNull(shadowOf(app).peekNextStartedService())

        // Settings opens the overlay-permission screen; coming back with it granted starts the service
        // once the microphone is granted too, and asks for the microphone until then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("No Overlay Permission.", ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        grant()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun startButtonTogglesTheService() {
        grant()
        val activity = launch()
        val button = activity.findViewById<TextView>(R.id.btnStart)
        button.performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("Stop", button.text)

        markRunning()
        button.performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Start", button.text)
    }

    @Test
    fun choosingAnEffectStoresItsDefaultsAndRestartsTheService() {
        grant()
        val activity = launch()
        markRunning()
        val stored = { listOf(values.effect, values.thickness, values.cornerRadius, values.normalize) }
        activity.findViewById<View>(R.id.radioBreathe).performClick()
        assertEquals(listOf(BREATHE_EFFECT, 40f, 70f, true), stored())
        assertRestarted()

        // The particle effect leaves corner radius and normalize as they were.
        activity.findViewById<View>(R.id.radioParticle).performClick()
        assertEquals(listOf(RAIN_PARTICLE_EFFECT, 30f, 70f, true), stored())
        assertTrue(activity.findViewById<RadioButton>(R.id.radioParticle).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.radioBreathe).isChecked)
    }

    @Test
    fun settingsDialogShowsAndStoresTheValues() {
        grant()
        val activity = launch()
        markRunning()
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings, 0)
        activity.supportFragmentManager.executePendingTransactions()
        idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag(EffectSettingsFragment.TAG) as DialogFragment
        val view = fragment.requireView()
        val rainbow = view.findViewById<SwitchCompat>(R.id.radioRainbow)
        val normalize = view.findViewById<SwitchCompat>(R.id.radioNormalize)
        val thickness = view.findViewById<Slider>(R.id.sliderThickness)
        assertEquals(30f, thickness.value)
        assertEquals(0f, view.findViewById<Slider>(R.id.sliderRadius).value)
        assertEquals(Color.MAGENTA, (view.findViewById<View>(R.id.colorDisplayView).background as ColorDrawable).color)
        assertTrue(rainbow.isChecked)
        assertFalse(normalize.isChecked)
        clearServices()

        rainbow.performClick()
        assertEquals(false, values.gradient)
        assertRestarted()
        normalize.performClick()
        assertEquals(true, values.normalize)
        assertRestarted()

        // The value is stored when the touch ends.
        thickness.value = 20f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = SystemClock.uptimeMillis()
            thickness.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1000f, 10f, 0))
        }
        assertEquals(thickness.value, values.thickness)
        assertTrue(thickness.value != 30f)
        assertRestarted()

        view.findViewById<View>(R.id.colorPicker).performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val picked = picker.findViewById<ColorPickerView>(R.id.colorPickerView)!!.colorEnvelope.color
        assertTrue(picked != Color.MAGENTA)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(picked, values.color)
        assertRestarted()

        view.findViewById<View>(R.id.btnClose).performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(EffectSettingsFragment.TAG))
    }

    @Test
    fun preferencesStoreValuesSharedByAllAndTellTheirListeners() {
        assertNull(values.thickness)
        val heard = mutableListOf<String>()
        val writer = values
        writer.addListener(object : Preferences.SharedPrefsListener {
            override fun onSharedPrefChanged(property: KProperty<*>) {
                heard.add(property.name)
            }
        })
        writer.cornerRadius = 12f
        writer.gradient = false
        assertEquals(12f, values.cornerRadius)
        assertEquals(false, values.gradient)
        assertEquals(listOf("cornerRadius", "gradient"), heard)
    }
}
