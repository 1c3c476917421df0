/*
 * Exercises the app under Robolectric, starting a real MainActivity and calling its registered
 * handlers directly. Method calls go to update with an Answer recording the success value, error
 * code or notImplemented. Posted answers and events appear only after the main looper is idled, so
 * tests idle or poll. Package manager state, signing info and archive info are set through
 * Robolectric shadows before each install.
 */
package unnamed

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import android.os.Looper
import java.io.File
import java.util.concurrent.Callable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uk.btlabs.epiccash.mobile.InstallResultReceiver
import uk.btlabs.epiccash.mobile.MainActivity

/** The app's calls, from MainActivity: the test plays the Dart side through its messenger. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * setup() runs create, start and resume, so onCreate has registered the handlers before any
     * test uses them.
     */
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val packageManager = shadowOf(activity.packageManager)
    /**
     * Fails when the test class is built if onCreate registered something other than a
     * MethodCallListener under that name.
     */
    private val update = activity.messenger.handlers[activity.packageName + "/update"] as MethodCallListener

    private class Answer : MethodResultSink {
        /**
         * "none" rather than null, because null is a real success value: requestInstallPermission
         * answers null.
         */
        var value: Any? = "none"
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(code: String, message: String?, details: Any?) { error = code }
        override fun notImplemented() { notImplemented = true }
    }

    private fun call(method: String, arguments: Any? = null): Answer =
        Answer().also { update.onMethodCall(MethodInvocation(method, arguments), it) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun install(path: String): Map<*, *> {
        val answer = call("install", mapOf("path" to path))
        // The answer comes by way of the main looper, so the loop sleeps and idles until it lands,
        // giving up after ten seconds; a timeout then fails casting "none" to a Map.
        val deadline = System.currentTimeMillis() + 10_000
        while (answer.value == "none" && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            idle()
        }
        return answer.value as Map<*, *>
    }

    /**
     * Only equality between these signatures matters to the tests.
     */
    private fun signedBy(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }

    @Test
    fun startRegistersHandlers() {
        assertTrue(update is PluginHandler)
        assertTrue(activity.messenger.handlers["dev.steenbakker.mobile_scanner/scanner/event"] is EventStreamHandler)
    }

    @Test
    fun appInfoReadsTheManifest() {
        packageManager.setCanRequestPackageInstalls(true)
        val info = call("appInfo").value as Map<*, *>
        assertEquals("uk.btlabs.epiccash.mobile", info["packageName"])
        // versionCode comes back as a Long, so the expected value must be 12L for assertEquals to
        // match.
        assertEquals(12L, info["versionCode"])
        assertEquals("1.2.0", info["versionName"])
        assertEquals(Build.SUPPORTED_ABIS.toList(), info["abis"])
        assertEquals(35, info["sdk"])
        assertEquals(true, info["canInstall"])
    }

    @Test
    fun installAnswersEachStatus() {
        // A call without a path is rejected at once with bad_args, so no polling is needed.
        assertEquals("bad_args", call("install", emptyMap<String, Any>()).error)
        // Not an APK archive, so parsing fails until archive info is shadowed for this path.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        assertEquals("the downloaded file is missing", install(apk.path + ".gone")["message"])
        assertEquals("the download is not a valid APK", install(apk.path)["message"])

        // The installed app is signed with abcd, so any archive signed otherwise should report
        // keyMismatch.
        packageManager.getInternalMutablePackageInfo(activity.packageName).signingInfo = signedBy("abcd")
        fun archive(name: String, code: Long, key: String): Map<*, *> {
            val info = PackageInfo()
            info.packageName = name
            info.longVersionCode = code
            info.signingInfo = signedBy(key)
            packageManager.setPackageArchiveInfo(apk.path, info)
            return install(apk.path)
        }
        // Each archive differs from a passing one in one field, so the message shows which check
        // rejected it; version 12 equals the installed versionCode, so it is not newer.
        assertEquals("the APK is for other.app, not this app", archive("other.app", 13, "abcd")["message"])
        assertEquals("the APK is not newer than the installed version", archive(activity.packageName, 12, "abcd")["message"])
        assertEquals("keyMismatch", archive(activity.packageName, 13, "ef01")["status"])
        // With the install permission withdrawn the answer is needsPermission, and the
        // unknown-sources settings screen is opened.
        packageManager.setCanRequestPackageInstalls(false)
        assertEquals("needsPermission", archive(activity.packageName, 13, "abcd")["status"])
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).nextStartedActivity.action)

        packageManager.setCanRequestPackageInstalls(true)
        // With every field valid, one PackageInstaller session is created for this package.
        assertEquals("started", archive(activity.packageName, 13, "abcd")["status"])
        val session = activity.packageManager.packageInstaller.allSessions.single()
        assertEquals(activity.packageName, session.appPackageName)
        // After idling, the receiver is expected to have logged under its tag.
        idle()
        assertTrue(ShadowLog.getLogsForTag("InstallResultReceiver").isNotEmpty())
    }

    @Test
    fun requestInstallPermissionOpensSettings() {
        // Answers at once with null and starts the settings intent for this package.
        assertEquals(null, call("requestInstallPermission").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.action)
        assertEquals("package:" + activity.packageName, intent.dataString)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method with no branch answers notImplemented.
        assertTrue(call("uninstall").notImplemented)
    }

    @Test
    fun receiverConfirmsThroughTheActivityOrLogs() {
        val status = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        // The intent is started without idling, because runOnUiThread runs at once when already on
        // the UI thread.
        InstallResultReceiver().onReceive(activity, status.putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(activity).nextStartedActivity.action)
        InstallResultReceiver().onReceive(activity, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"))
        assertTrue(ShadowLog.getLogsForTag("InstallResultReceiver").any { it.msg.endsWith("disk full") })
        // A failure status starts nothing; the earlier intent was already taken by
        // nextStartedActivity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun scannerEventsReachTheSinkOnlyWhileListening() {
        val scanner = activity.messenger.handlers["dev.steenbakker.mobile_scanner/scanner/event"] as PluginHandler
        val events = ArrayList<Any?>()
        // Events are posted to the main looper, so none arrive until idle.
        scanner.setCallback(EventSinkCallback { events.add(it) })
        scanner.postResultOnMain(mapOf("code" to "42"))
        assertTrue(events.isEmpty())
        idle()
        assertEquals(listOf(mapOf("code" to "42")), events)
        scanner.postResultOnMain(mapOf("code" to "43"))
        // onCancel runs before the posted event does, so the sink is gone by then and 43 is
        // dropped.
        scanner.onCancel()
        idle()
        assertEquals(1, events.size)
    }

    @Test
    fun messageChannelRepliesThroughItsCodec() {
        val codec = MessageCodecImpl()
        val replies = ArrayList<Any?>()
        // Sends an encoded string to the handler registered under echo and decodes the reply it
        // gets.
        fun send() = (activity.messenger.handlers["echo"] as BinaryMessageListener)
            .onMessage(codec.encodeMessage("héllo"), BinaryReplyCallback { replies.add(codec.decodeMessage(it)) })
        val channel = MessageChannel(activity.messenger, "echo", codec)
        channel.setMessageHandler(MessageHandlerImpl { message, reply -> reply.replySuccess("echo $message") })
        send()
        // The new handler replaces the map entry; because it throws, the reply is null and no
        // exception reaches the test.
        channel.setMessageHandler(MessageHandlerImpl { _, _ -> throw IllegalStateException("broken") })
        send()
        assertEquals(listOf("echo héllo", null), replies)
    }

    @Test
    fun loaderIsOneInstanceWithARunningExecutor() {
        val loader = PluginHandler.getInstance()
        // getInstance must return the same object every time.
        assertSame(loader, PluginHandler.getInstance())
        val engine = loader.first as EngineLoader
        assertFalse(engine.initialized)
        // submit then get blocks until the Callable has run, so this shows the executor is live.
        assertEquals("ran", engine.executorService!!.submit(Callable { "ran" }).get())
    }
}
