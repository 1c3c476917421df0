/*
 * Puts install work and its follow-ups on the right threads. BackgroundTask runs
 * PluginHandler.installApk on the thread that runs it, then posts the status map, or a failure
 * map, to the main looper as the method result. PendingRunnable carries one deferred action chosen
 * by kind, and SessionParamsCompat sets a session option that needs API 31.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.io.File

/** Installs the APK at path off the main thread and answers the status map on the main looper. */
class BackgroundTask(
    @JvmField val owner: PluginHandler,
    @JvmField val path: String,
    @JvmField val result: MethodResultSink,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        // An Exception from the install becomes a failure map, so the result is still answered; a
        // missing message falls back to the exception's toString.
        val status: Map<String?, Any?>? = try {
            owner.installApk(File(path))
        } catch (e: Exception) {
            PluginHandler.failure(e.message ?: e.toString())
        }
        // The answer arrives only once the main looper runs, which is why the test's install
        // helper idles it.
        Handler(Looper.getMainLooper()).post { result.success(status) }
    }
}

/**
 * Kind 2: the owner's activity starts the Intent value. Kind 4: the owner's event sink, if still
 * listening, gets value. Kind 18: the frame value is handed to the owner FrameProcessor.
 */
class PendingRunnable(@JvmField val owner: Any?, @JvmField val kind: Int, @JvmField val value: Any?) : Runnable {
    override fun run() {
        // Any other kind does nothing; owner and value must have the types their kind expects, or
        // the cast throws ClassCastException.
        when (kind) {
            2 -> ((owner as PluginHandler).first as Activity).startActivity(value as Intent)
            // Once the sink is cleared, first is null and the event is dropped; the test shows an
            // event posted before onCancel lost this way.
            4 -> ((owner as PluginHandler).first as EventSinkCallback?)?.success(value)
            18 -> (owner as FrameProcessor).process(value as CloseableFrame)
        }
    }
}

/** Holds the live plugin for InstallResultReceiver. */
class HandlerHolder(@JvmField val kind: Int, @JvmField val handler: PluginHandler)

object SessionParamsCompat {
    @JvmStatic
    fun applyApi31Options(params: PackageInstaller.SessionParams) {
        // setRequireUserAction exists only from API 31, so callers must check the SDK first.
        // USER_ACTION_NOT_REQUIRED asks to install without the confirmation screen where the
        // platform allows it.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
}
