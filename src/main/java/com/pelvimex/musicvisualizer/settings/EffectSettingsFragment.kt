/*
 * Shows a dialog for editing the overlay's color, thickness, corner radius, gradient and normalize
 * settings. Each widget writes straight into CustomValues. The fragment listens for preference
 * changes; on each one it refreshes the widgets from the stored values, then stops and starts
 * OverlayService. All setup happens in onActivityCreated, and the change callback does nothing
 * until intentService has been set there.
 */
package com.pelvimex.musicvisualizer.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.slider.Slider
import com.google.android.material.slider.Slider.OnSliderTouchListener
import com.pelvimex.musicvisualizer.OverlayService
import com.pelvimex.musicvisualizer.R
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

import kotlin.reflect.KProperty

class EffectSettingsFragment : DialogFragment(), Preferences.SharedPrefsListener {
    private lateinit var customValues: CustomValues
    /**
     * Stays null until onActivityCreated, and onSharedPrefChanged checks it to skip work before
     * setup.
     */
    private var intentService: Intent? = null

    override fun onStart() {
        super.onStart()
        // Makes the dialog span the full screen width while its height fits the content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_effect_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Back presses and outside taps can't dismiss the dialog, so only the close button closes
        // it.
        isCancelable = false
        intentService = Intent(requireActivity(), OverlayService::class.java)
        customValues = CustomValues(requireContext())
        customValues.addListener(this)
        // Widgets are filled before their change listeners are attached, so loading stored values
        // doesn't write them back.
        initCustomValues()

        requireView().findViewById<LinearLayout>(R.id.colorPicker).setOnClickListener {
            ColorPickerDialog.Builder(requireContext())
                .setTitle("ColorPicker Dialog")
                .setPreferenceName("MyColorPickerDialog")
                .setPositiveButton(getString(R.string.confirm),
                    ColorEnvelopeListener { envelope, _ -> customValues.color = envelope.color })
                .setNegativeButton(getString(R.string.cancel)
                ) { dialogInterface, _ -> dialogInterface.dismiss() }
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .show()
        }
        requireView().findViewById<Slider>(R.id.sliderThickness).addOnSliderTouchListener(object :
            OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            // The value is saved only when the finger lifts, so dragging doesn't restart the
            // service on every step.
            override fun onStopTrackingTouch(slider: Slider) {
                // set values of thickness according to slider value
                customValues.thickness = slider.value
            }
        })
        requireView().findViewById<Slider>(R.id.sliderRadius).addOnSliderTouchListener(object :
            OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                // set values of corner radius according to slider value
                customValues.cornerRadius = slider.value

            }
        })
        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener { this.dismiss() }
        // Each toggle saves at once and so triggers a service restart.
        requireView().findViewById<SwitchCompat>(R.id.radioRainbow).setOnCheckedChangeListener { _, isChecked ->
            customValues.gradient = isChecked
        }
        requireView().findViewById<SwitchCompat>(R.id.radioNormalize).setOnCheckedChangeListener { _, isChecked ->
            customValues.normalize = isChecked
        }

    }

    override fun onSharedPrefChanged(property: KProperty<*>) {
        // Preference changes that arrive before setup are ignored.
        if (intentService != null) {
            initCustomValues()
            // The restart reuses the plain service intent, which carries no action.
            requireActivity().stopService(intentService)
            requireActivity().startService(intentService)
        }
    }

    private fun initCustomValues() {
        // A null stored value leaves the widget at its layout default.
        customValues.color?.let {
            requireView().findViewById<View>(R.id.colorDisplayView).setBackgroundColor(it)
        }
        customValues.thickness?.let {
            requireView().findViewById<Slider>(R.id.sliderThickness).value = it
        }
        customValues.cornerRadius?.let {
            requireView().findViewById<Slider>(R.id.sliderRadius).value = it
        }
        // Setting a switch to the state it already has doesn't call its change listener, so this
        // refresh causes no extra write.
        requireView().findViewById<SwitchCompat>(R.id.radioRainbow).isChecked = customValues.gradient!!
        requireView().findViewById<SwitchCompat>(R.id.radioNormalize).isChecked = customValues.normalize!!
    }
    companion object {
        /**
         * The tag can be read from anywhere, but only this class can change it.
         */
        var TAG = "SETTINGS_FRAG"
            private set
    }
}
