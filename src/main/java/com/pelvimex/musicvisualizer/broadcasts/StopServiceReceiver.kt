/*
 * Turns broadcast intents into commands for OverlayService. A stop action stops the service. A
 * pause or resume action stops it and starts it again with that action set on the service intent.
 */
package com.pelvimex.musicvisualizer.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelvimex.musicvisualizer.OverlayService

class StopServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        val action = intent?.action
        // One explicit intent targets the service in every branch; each call is skipped when
        // context is null.
        val intentService = Intent(context, OverlayService::class.java)
        // A null or unknown action matches no branch, so the broadcast is ignored.
        when {

            action == M_ACTION_STOP -> {
                context?.stopService(intentService)
            }

            action == M_ACTION_PAUSE || action == M_ACTION_RESUME -> {
                // action changed so kill service and start service again with the updated action value
                intentService.action = intent?.action
                context?.stopService(intentService)
                context?.startService(intentService)
            }
        }
    }
}
