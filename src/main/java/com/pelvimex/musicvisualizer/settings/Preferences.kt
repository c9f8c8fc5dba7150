package com.pelvimex.musicvisualizer.settings

import android.content.Context
import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Properties kept in the app's SharedPreferences under their own names. A value never set reads
 * null; each set is told to the listeners added to this object.
 */
open class Preferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<SharedPrefsListener>()

    interface SharedPrefsListener {
        fun onSharedPrefChanged(property: KProperty<*>)
    }

    fun addListener(listener: SharedPrefsListener) {
        listeners.add(listener)
    }

    private fun <T : Any> pref(
        read: SharedPreferences.(String) -> T,
        write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
    ) = object : ReadWriteProperty<Preferences, T?> {
        override fun getValue(thisRef: Preferences, property: KProperty<*>): T? =
            if (prefs.contains(property.name)) prefs.read(property.name) else null

        override fun setValue(thisRef: Preferences, property: KProperty<*>, value: T?) {
            val editor = prefs.edit()
            if (value == null) editor.remove(property.name) else editor.write(property.name, value)
            editor.apply()
            listeners.forEach { it.onSharedPrefChanged(property) }
        }
    }

    fun floatPref() = pref({ getFloat(it, 0f) }, SharedPreferences.Editor::putFloat)

    fun intPref() = pref({ getInt(it, 0) }, SharedPreferences.Editor::putInt)

    fun booleanPref() = pref({ getBoolean(it, false) }, SharedPreferences.Editor::putBoolean)
}
