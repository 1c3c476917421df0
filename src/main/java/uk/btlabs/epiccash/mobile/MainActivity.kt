/*
 * Builds the activity's messenger and fills it in onCreate. The update method channel gets a
 * PluginHandler, and a second PluginHandler is built on the messenger; the tests find it
 * registered as the scanner event stream.
 */
package uk.btlabs.epiccash.mobile

import android.app.Activity
import android.os.Bundle
import unnamed.EventChannelLink
import unnamed.MessengerBinding
import unnamed.PluginHandler

/** The start of the program: registers the updater and the scanner event channel on its messenger. */
class MainActivity : Activity() {
    @JvmField
    val messenger: MessengerBinding = MessengerBinding()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kind 1 marks a method channel, named by the package name plus /update.
        val channel = EventChannelLink(messenger, "$packageName/update", 1)
        channel.setMethodCallHandler(PluginHandler(this, channel))
        PluginHandler(messenger)
    }
}
