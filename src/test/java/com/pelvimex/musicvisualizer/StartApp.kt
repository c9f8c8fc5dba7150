package com.pelvimex.musicvisualizer

import android.app.Activity
import android.widget.RadioButton
import android.widget.TextView

import com.google.android.material.appbar.MaterialToolbar
import com.aagito.imageradiobutton.RadioImageGroup

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as a phone's launcher does, with Robolectric as its Android host, and prints
 * what the main screen shows. Not a test: surefire leaves it out unless -Dtest names it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        println("Title: ${toolbar.title}")
        for (i in 0 until toolbar.menu.size()) println("Menu item: ${toolbar.menu.getItem(i).title}")
        println("Button: ${activity.findViewById<TextView>(R.id.btnStart).text}")
        val effects = activity.findViewById<RadioImageGroup>(R.id.radioEffects)
        for (i in 0 until effects.childCount) {
            val choice = effects.getChildAt(i) as RadioButton
            println("Effect: ${choice.text}${if (choice.isChecked) " (checked)" else ""}")
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: ${org.robolectric.Shadows.shadowOf(it).title}")
        }
    }
}
