/*
 * Holds the overlay's style settings as properties stored through Preferences delegates; reads may
 * give null.
 */
package com.pelvimex.musicvisualizer.settings

import android.content.Context

class CustomValues(context: Context) : Preferences(context) {

    var thickness by floatPref()
    var cornerRadius by floatPref()
    var color by intPref()
    var gradient by booleanPref()
    var normalize by booleanPref()
    var effect by intPref()
}
