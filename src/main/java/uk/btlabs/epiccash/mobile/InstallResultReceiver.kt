/*
 * Acts on PackageInstaller status broadcasts. A pending user action hands the system's
 * confirmation Intent to the live MainActivity, which starts it on its UI thread. Every other
 * status is only logged.
 */
package uk.btlabs.epiccash.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import unnamed.PendingRunnable
import unnamed.PluginHandler

/**
 * The installer's status broadcast. A pending user action starts the confirmation screen through
 * the live activity; any other status is logged.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra reads as STATUS_FAILURE, so the broadcast is logged and nothing
        // is started.
        val status: Int = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // With no active holder there is no activity to confirm through, so the broadcast is
            // dropped without effect.
            val handler: PluginHandler = PluginHandler.activeHolder?.handler ?: return
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            (handler.first as MainActivity).runOnUiThread(PendingRunnable(handler, 2, confirm))
        } else {
            Log.i("InstallResultReceiver", "install status " + status + ": " +
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }
}
