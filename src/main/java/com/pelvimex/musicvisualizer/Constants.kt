/*
 * Integer codes for each visual effect, which MainActivity stores in customValues.effect.
 */
package com.pelvimex.musicvisualizer

val BAR_EFFECT = 0
val RAIN_PARTICLE_EFFECT = 1
val BREATHE_EFFECT = 2
