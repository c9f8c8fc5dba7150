/*
 * Intent action strings the receiver uses to stop, pause or resume the overlay.
 */
package com.pelvimex.musicvisualizer.broadcasts

val M_ACTION_PAUSE = "pause_playing"

val M_ACTION_RESUME = "resume_playing"

val M_ACTION_STOP = "stop_playing"
