/*
 * Main screen where the user picks a visual effect, starts or stops OverlayService, and opens the
 * effect settings dialog. onCreate loads a banner ad, fills in any missing preference values with
 * defaults, restores the saved radio selection, and then attaches the listeners. The start button
 * and the settings menu act only after checkPermission reports that both the overlay and
 * microphone permissions are granted. A preference change restarts a running service so it picks
 * up the new values. onActivityResult resumes starting the service after the overlay settings
 * screen returns.
 */
package com.pelvimex.musicvisualizer

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.aagito.imageradiobutton.RadioImageGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.pelvimex.musicvisualizer.settings.CustomValues
import com.pelvimex.musicvisualizer.settings.EffectSettingsFragment
import com.pelvimex.musicvisualizer.settings.Preferences

import kotlin.reflect.KProperty

class MainActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate, because initCustomValues and the listeners all read or
     * write it.
     */
    private lateinit var customValues : CustomValues
    /**
     * Stays null until a permission check passes; startService() does nothing while it is null,
     * and the preference listener skips restarting.
     */
    private var intentService: Intent? = null
    /**
     * These two request codes let onActivityResult tell the overlay settings result apart from the
     * microphone request.
     */
    private val PERMISSION_REQUEST_CODE = 1234
    private val REQUEST_MICROPHONE = 4321

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        customValues = CustomValues(this)
        /* Banner Ads */
        MobileAds.initialize(this) {}
        val adRequest = AdRequest.Builder().build()
        val adView = findViewById<AdView>(R.id.adView)
        adView.loadAd(adRequest)

        // At launch this may already show the overlay dialog or the microphone request, because
        // checkPermission asks for whatever is missing.
        if(checkPermission())
            intentService = Intent(this, OverlayService::class.java)

        val btnStart = findViewById<MaterialButton>(R.id.btnStart)
        btnStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View){
                if(checkPermission()){
                    intentService = Intent(this@MainActivity, OverlayService::class.java)
                    // The toggle decides from what ActivityManager reports as running, not from a
                    // stored flag, so the button still works after the activity is recreated.
                    if(!isMyServiceRunning(OverlayService::class.java)){
                        startService()
                        btnStart.text = getString(R.string.stop)
                    }else{
                        stopService(intentService)
                        btnStart.text = getString(R.string.start)
                    }
                }
            }
        })

        var toolbar:MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                if(item?.itemId == R.id.settings) {
                    if(checkPermission()){
                        EffectSettingsFragment().show(supportFragmentManager, EffectSettingsFragment.TAG)
                    }
                }
                // Returns true for every item, so every tap counts as handled, including ones that
                // are not settings.
                return true
            }

        })

        /* Set SharedPreferences Value */
        initCustomValues()

        customValues.addListener(object : Preferences.SharedPrefsListener {
            override fun onSharedPrefChanged(property: KProperty<*>) {
                /* Restart Service to get new effect */
                if(intentService != null && isMyServiceRunning(OverlayService::class.java)) {
                    // Stopping and then starting makes the service start fresh with the new
                    // values; checkServiceStatus then brings the button text back in line.
                    stopService(intentService)
                    startService(intentService)
                    checkServiceStatus()
                }
            }
        })

        /* RadioImageGroup Toggle Effects */
        val radioEffects = findViewById<RadioImageGroup>(R.id.radioEffects)
        radioEffects.setOnCheckedChangeListener(object : RadioImageGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(
                radioGroup: View?,
                radioButton: View?,
                isChecked: Boolean,
                checkedId: Int
            ) {
                // Each effect applies its own preset. For example, Bar sets thickness 10, corner
                // radius 50 and normalize false. Particle changes only the effect and thickness,
                // so it keeps the corner radius and normalize left by the previous effect.
                when(checkedId){
                    R.id.radioBar -> {
                        customValues.effect = BAR_EFFECT
                        customValues.thickness = 10f
                        customValues.cornerRadius = 50f
                        customValues.normalize = false
                    }
                    R.id.radioParticle -> {
                        customValues.effect = RAIN_PARTICLE_EFFECT
                        customValues.thickness = 30f
                    }
                    R.id.radioBreathe -> {
                        customValues.effect = BREATHE_EFFECT
                        customValues.thickness = 40f
                        customValues.cornerRadius = 70f
                        customValues.normalize = true
                    }
                }
            }
        })
    }

    /**
     * Sets the button text from the actual running state rather than from the last click.
     */
    fun checkServiceStatus(){
        val btnStart = findViewById<MaterialButton>(R.id.btnStart)
        if(isMyServiceRunning(OverlayService::class.java)) {
            btnStart.text = getString(R.string.stop)
        }else{
            btnStart.text = getString(R.string.start)
        }
    }

    /**
     * This overload wraps Context.startService with the stored intent and silently does nothing
     * when no intent has been built yet.
     */
    fun startService(){
        intentService?.let { startService(it) }
    }

    /**
     * Asks for overlay permission first, and asks for the microphone only once overlay permission
     * is granted. It returns false whenever it had to ask, so the caller's action is dropped until
     * the next attempt. For example, if overlay is granted but the microphone is not, it requests
     * RECORD_AUDIO and returns false. Below API 23 it always returns true.
     */
    private fun checkPermission() : Boolean{
        var res = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                res = false
                // The Settings button opens the overlay permission screen, and its result arrives
                // in onActivityResult under PERMISSION_REQUEST_CODE.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please provide overlay permission.")
                    .setPositiveButton("Settings",
                        DialogInterface.OnClickListener { dialog, which ->
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE)
                        }).setNegativeButton("Cancel",
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                        }).show()
            } else if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                res = false
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE
                )
            }
        }
        return res
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for the whole list, so the match is found however many services
        // are running; services are matched by fully qualified class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //check if received result code
        //is equal our requested code for draw permission
        if (requestCode == PERMISSION_REQUEST_CODE) {

            // if so check once again if we have permission
            if (Settings.canDrawOverlays(this)) {
                // The service needs the microphone too; checkPermission() asks for it if missing.
                if(checkPermission())
                    intentService = Intent(this, OverlayService::class.java)
                // Runs whether or not checkPermission passed just now; it uses whatever intent is
                // stored, or does nothing if none is.
                startService()
            }else {
                Toast.makeText(this, "No Overlay Permission.", Toast.LENGTH_SHORT).show();
            }
        }
        // This branch checks only overlay permission before trying to start, and it relies on
        // intentService having been set earlier.
        if (requestCode == REQUEST_MICROPHONE) {
            if (Settings.canDrawOverlays(this)) {
                startService()
            }else {
                Toast.makeText(this, "No Mic Permission.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Overwrites only values that are missing or out of range, so saved choices survive. For
     * example, a thickness of null or 5 becomes 30, while 12 stays. A stored color of 0 counts as
     * unset and becomes magenta.
     */
    private fun initCustomValues(){
        if(customValues.thickness == null || customValues.thickness!! < 10f)
            customValues.thickness = 30f

        if(customValues.cornerRadius == null)
            customValues.cornerRadius = 0f

        if(customValues.color == null || customValues.color == 0)
            customValues.color = Color.MAGENTA

        if(customValues.gradient == null)
            customValues.gradient = true

        if(customValues.effect == null)
            customValues.effect = BAR_EFFECT

        if(customValues.normalize == null)
            customValues.normalize = false

        /* Restore Radio Button */
        when(customValues.effect){
            // An effect code outside the three constants leaves no radio button checked.
            BAR_EFFECT -> {
                findViewById<RadioImageGroup>(R.id.radioEffects).check(R.id.radioBar)
            }
            RAIN_PARTICLE_EFFECT -> {
                findViewById<RadioImageGroup>(R.id.radioEffects).check(R.id.radioParticle)
            }
            BREATHE_EFFECT -> {
                findViewById<RadioImageGroup>(R.id.radioEffects).check(R.id.radioBreathe)
            }
        }
    }
}
