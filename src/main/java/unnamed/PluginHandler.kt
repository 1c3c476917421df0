/*
 * Acts as one multi-role helper whose constructor-assigned kind, together with the untyped first
 * and second fields, decides which job an instance does; each method casts those two fields to the
 * collaborators its role expects, so calling a method on an instance built for another role fails
 * with a ClassCastException. The widest path is the self-update channel: onMethodCall reports app
 * and device info, and on "install" hands off to a background task; installApk then validates the
 * downloaded APK and streams it into a PackageInstaller session. Other roles cover camera zoom and
 * opening, flow collection wrappers, binary message replies, action-mode callbacks, emoji-aware
 * text editing and progress drawable styling.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.text.Editable
import android.text.Selection
import android.text.method.KeyListener
import android.text.method.NumberKeyListener
import android.util.AttributeSet
import android.util.Log
import android.util.Range
import android.view.Gravity
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.AbsSeekBar
import android.widget.EditText

import io.flutter.embedding.engine.FlutterJNI

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

import uk.btlabs.epiccash.mobile.InstallResultReceiver
import uk.btlabs.epiccash.mobile.MainActivity

class PluginHandler : ZoomController,
    MethodCallListener,
    EventStreamHandler,
    BinaryMessageListener,
    MessageReply,
    ResultCallback,
    FlowSource,
    FutureListener {

    // selects which of the roles below this instance plays
    @JvmField
    val kind: Int

    /**
     * Role-specific collaborator, cast at each use; for an event stream it holds the current sink,
     * for an annotation event its name.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second role-specific collaborator; several methods fill it lazily, such as the first bitmap
     * tile seen or the annotation map.
     */
    @JvmField
    var second: Any? = null

    /**
     * Builds the roles that need no outside collaborators; any kind not listed gets a lock and an
     * insertion-ordered map.
     */
    constructor(kindId: Int) {
        kind = kindId
        when (kindId) {
            17 -> {
                first = CaptureSessionProxy()
                second = CoroutineScope(EmptyCoroutineContext)
            }

            18 -> {
                val holder = ScopeHolder()
                holder.scope = CoroutineScope(EmptyCoroutineContext)
                first = holder
                // Kind 18 nests a freshly built kind 17 instance rather than sharing one, so each
                // gets its own session proxy and scope.
                second = PluginHandler(17)
            }

            19 -> {
                first = DefaultProducer.INSTANCE
                second = DefaultConsumer.INSTANCE
            }

            else -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Dispatches Flutter method-channel calls by name; an unknown name answers notImplemented
     * instead of erroring.
     */
    override fun onMethodCall(
        call: MethodInvocation,
        result: MethodResultSink
    ) {
        when (call.method) {
            "appInfo" -> {
                val context: Context = first as MainActivity
                val packageInfo: PackageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                val sdk: Int = Build.VERSION.SDK_INT
                // Before Android O there is no per-app unknown-sources permission to ask for, so
                // installing is reported as allowed there.
                val canInstall: Boolean =
                    sdk < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
                val packageName: String = context.packageName
                // longVersionCode exists only from API 28; older devices fall back to the int
                // versionCode widened to Long.
                val versionCode: Long =
                    if (sdk >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
                result.success(
                    mapOf(
                        Pair("packageName", packageName),
                        Pair("versionCode", versionCode),
                        Pair("versionName", packageInfo.versionName),
                        Pair("abis", Build.SUPPORTED_ABIS.asList()),
                        Pair("sdk", sdk),
                        Pair("canInstall", canInstall)
                    )
                )
            }

            "install" -> {
                // A missing or null "path" argument is rejected at once, before any thread is
                // started.
                val path: String? = call.argument("path") as String?
                if (path == null) {
                    result.error("bad_args", "path is required", null)
                    return
                }
                // The copy and install work runs on a new thread so the channel call returns
                // without waiting on disk I/O.
                Thread(BackgroundTask(this, path, result, 2)).start()
            }

            "requestInstallPermission" -> {
                requestInstallPermission()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Opens the system screen where the user lets this app install packages; below Android O no
     * such screen exists and the call returns at once.
     */
    fun requestInstallPermission() {
        val activity: MainActivity = first as MainActivity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val intent: Intent = Intent(
            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
            Uri.parse("package:" + activity.packageName)
        )
        // The intent is passed to PendingRunnable (kind 2) on the activity's UI thread rather than
        // used directly here.
        activity.runOnUiThread(PendingRunnable(this, 2, intent))
    }

    /**
     * Validates a downloaded APK and starts installing it, returning a status map; the checks run
     * cheapest first and the first failing one decides the status, so a wrong package is reported
     * even if the version or keys would also fail.
     */
    fun installApk(file: File): Map<String?, Any?>? {
        val context: MainActivity = first as MainActivity
        if (!file.isFile) {
            return failure("the downloaded file is missing")
        }

        val packageManager: PackageManager = context.packageManager
        val sdk: Int = Build.VERSION.SDK_INT
        // signing certificates are needed for the key check below
        val flags: Int = if (sdk >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            0
        // Parsing returns null for a file that is not a readable APK, which is reported as invalid
        // rather than thrown.
        val archive: PackageInfo? =
            packageManager.getPackageArchiveInfo(file.path, flags)
        if (archive == null) {
            return failure("the download is not a valid APK")
        } else if (archive.packageName != context.packageName) {
            return failure(
                "the APK is for " + archive.packageName + ", not this app"
            )
        }

        val installed: PackageInfo =
            context.packageManager.getPackageInfo(context.packageName, flags)
        val archiveCode: Long =
            if (sdk >= Build.VERSION_CODES.P) archive.longVersionCode else archive.versionCode.toLong()
        val installedCode: Long =
            if (sdk >= Build.VERSION_CODES.P) installed.longVersionCode else installed.versionCode.toLong()
        // The update must be strictly newer: installed 41 and archive 41 gives failure, archive 42
        // passes on.
        if (archiveCode <= installedCode) {
            return failure("the APK is not newer than the installed version")
        }

        val archiveHashes = signingCertificates(archive)
        val installedHashes = signingCertificates(installed)
        // The key check runs only when both sides yield certificates; below API 28 both are null,
        // so it is skipped and a mismatch surfaces only at install time. It requires just one
        // shared certificate hash, not identical sets.
        if (archiveHashes != null && installedHashes != null
            && archiveHashes.intersect(installedHashes).isEmpty()
        ) {
            return mapOf(
                Pair("status", "keyMismatch"),
                Pair("message", null)
            )
        }

        // Without the install permission the settings screen is requested and "needsPermission"
        // returned, so the caller has to call install again after the user grants it.
        if (sdk >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            requestInstallPermission()
            return mapOf(
                Pair("status", "needsPermission"),
                Pair("message", null)
            )
        }

        val installer: PackageInstaller = packageManager.packageInstaller
        // A full install session for this package, sized from the file so the installer can check
        // space before the bytes arrive.
        val param = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        param.setAppPackageName(context.packageName)
        param.setSize(file.length())
        // Extra session options exist only from API 31, so they are applied behind the version
        // check.
        if (sdk >= Build.VERSION_CODES.S) SessionParamsCompat.applyApi31Options(param)
        val sessionId: Int = installer.createSession(param)
        try {
            // The APK is written as a single "base.apk" entry; fsync forces it to disk before
            // commit so the installer never reads a partly flushed file.
            installer.openSession(sessionId).use { session ->
                FileInputStream(file).use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                // FLAG_MUTABLE is required from API 31 so the system can add the install status
                // extras to the broadcast; the session id as request code gives each session its
                // own PendingIntent instead of FLAG_UPDATE_CURRENT overwriting another.
                val intentFlags: Int = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (sdk >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val callback: PendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallResultReceiver::class.java),
                    intentFlags
                )
                // Commit only starts the install; its outcome is delivered later to
                // InstallResultReceiver, not to this method.
                session.commit(callback.intentSender)
            }
        } catch (error: Exception) {
            // Any failure while writing or committing abandons the session so it does not linger
            // with partial data, then the error is rethrown to the caller.
            installer.abandonSession(sessionId)
            throw error
        }
        // "started" means the commit was issued, not that the install succeeded.
        return mapOf(
            Pair("status", "started"),
            Pair("message", null)
        )
    }

    /**
     * Collects a flow into collector by wrapping it according to kind; each branch returns
     * COROUTINE_SUSPENDED when the work suspends and Unit once it has finished.
     */
    override fun invokeSuspend(collector: FlowSink, continuation: Continuation<Any?>): Any? {
        when (kind) {
            25 -> {
                // Kind 25 is a resumable state machine: label 0 is the first entry, 1 resumes
                // after the upstream catch step, 2 resumes after the error handler.
                var state: CatchContinuation
                if (continuation is CatchContinuation) {
                    state = continuation
                    val label = state.label
                    // A set sign bit marks a continuation being resumed, so the bit is cleared and
                    // its saved state reused; otherwise a new state wraps the caller's
                    // continuation.
                    if ((label and Int.MIN_VALUE) != 0) {
                        state.label = label - Int.MIN_VALUE
                    } else {
                        state = CatchContinuation(this, continuation)
                    }
                } else {
                    state = CatchContinuation(this, continuation)
                }

                var outcome = state.result
                val target: FlowSink
                val saved: Int
                when (state.label) {
                    0 -> {
                        ResultChecks.throwOnFailure(outcome)
                        val upstream: PluginHandler = first as PluginHandler
                        state.collector = collector
                        saved = 0
                        state.savedCount = 0
                        state.label = 1
                        // catchImpl runs the upstream flow into collector; a null outcome means it
                        // completed normally and a Throwable is the error it caught.
                        outcome = FlowCatch.catchImpl(upstream, collector, state)
                        if (outcome == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        target = collector
                    }

                    1 -> {
                        saved = state.savedCount
                        // On resumption the collector and count come back from the saved state
                        // because the locals from the first entry are gone.
                        target = state.collector as FlowSink
                        ResultChecks.throwOnFailure(outcome)
                    }

                    2 -> {
                        ResultChecks.throwOnFailure(outcome)
                        return Unit
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

                val e: Throwable? = outcome as Throwable?
                if (e == null) {
                    return Unit
                }
                val handler: CatchHandler = second as CatchHandler
                // The collector is cleared from the state before the handler runs, and label 2
                // ensures a later resume only checks for failure and finishes.
                state.collector = null
                state.savedCount = saved
                state.label = 2
                if (handler.handle(target, e, state) == COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }

                return Unit
            }

            26 -> {
                // Kind 26 gives the filtering sink a shared boolean flag that it can set while
                // upstream emits, since the flag lives outside any single emission.
                val flag = Ref.BooleanRef()
                val outcome = (first as UpstreamFlow).invokeSuspend(
                    FilteringSink(flag, collector, second as FlowPredicate),
                    continuation
                )
                return if (outcome == COROUTINE_SUSPENDED) outcome else Unit
            }

            else -> {
                // Every other kind maps each upstream value through the transform in second before
                // it reaches collector.
                val outcome = (first as SourceFlow).invokeSuspend(
                    MappingSink(collector, 3, second as FlowTransform),
                    continuation
                )
                return if (outcome == COROUTINE_SUSPENDED) outcome else Unit
            }
        }
    }

    /**
     * Stores the event sink so events can be pushed while a listener is attached; onCancel drops
     * it.
     */
    override fun setCallback(sink: EventSinkCallback?) {
        first = sink
    }

    override fun onCancel() {
        first = null
    }

    override fun getSensorActiveArraySize(): Rect {
        val characteristics: CharacteristicsCompat = (first as CameraInfoHolder).characteristics
        return characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) as Rect
    }

    /**
     * Strips the zoom ratio key, and on API 34+ the settings-override key, from the options at
     * default priority.
     */
    override fun createZoomKeySession(options: RequestOptions): RequestUpdate? {
        val list = mutableListOf<CaptureRequest.Key<*>>(CaptureRequest.CONTROL_ZOOM_RATIO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) list.add(CaptureRequest.CONTROL_SETTINGS_OVERRIDE)
        return options.withoutKeys(list, OptionPriority.DEFAULT)
    }

    /**
     * The zoom limits come from the Range held in second, read as floats.
     */
    override fun getMinZoom(): Float {
        return ((second as Range<*>).lower as Number).toFloat()
    }

    override fun getMaxZoom(): Float {
        return ((second as Range<*>).upper as Number).toFloat()
    }

    /**
     * Builds a request carrying the zoom ratio; a ratio outside the inclusive range throws, e.g.
     * range 1.0 to 8.0 with ratio 0.5 fails while 8.0 is accepted.
     */
    override fun createZoomRequest(ratio: Float, options: RequestOptions): RequestUpdate? {
        val min: Float = getMinZoom()
        if (ratio <= getMaxZoom() && min <= ratio) {
            // Sized for one entry; the override key may still be added, which the map grows to
            // hold.
            val values: LinkedHashMap<Any?, Any?> = LinkedHashMap(MapOps.capacityFor(1))
            values.putAll(arrayOf(Pair(CaptureRequest.CONTROL_ZOOM_RATIO, ratio)))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val characteristics: CharacteristicsCompat = (first as CameraInfoHolder).characteristics
                val overrides = characteristics.get(
                    CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES
                ) as IntArray?
                if (overrides != null && overrides.contains(CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM)) {
                    values.put(CaptureRequest.CONTROL_SETTINGS_OVERRIDE, CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM)
                }
            }
            return RequestOptions.withValues(options, values)
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Opens a camera inside a trace section named after the id; API 28+ uses the executor
     * overload, older versions the handler overload.
     */
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback) {
        val threads: CameraThreads = second as CameraThreads
        val manager: CameraManager = (first as ValueProvider).get() as CameraManager
        val sectionName = CameraIdFormat.format(cameraId) + "#openCamera"
        Trace.beginSection(sectionName)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.openCamera(cameraId, threads.executor.value, callback)
            } else {
                manager.openCamera(cameraId, callback, threads.handler())
            }
        } finally {
            // The section ends in finally so a throwing openCamera does not leave it open.
            Trace.endSection()
        }
    }

    fun postResultOnMain(map: Map<*, *>?) {
        // Posts the result map to the main looper through PendingRunnable (kind 4), whatever
        // thread calls this.
        Handler(Looper.getMainLooper()).post(PendingRunnable(this, 4, map))
    }

    /**
     * Decodes an incoming binary message with the channel codec and passes it to the handler with
     * a reply object built from this instance and the raw reply.
     */
    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReplyCallback) {
        val channel = second as MessageChannel
        try {
            (first as MessageHandlerImpl).handleMessage(
                channel.codec.decodeMessage(buffer),
                PluginHandler(this, reply, 11, false)
            )
        } catch (e: RuntimeException) {
            Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
            // If handling throws, the error is logged under the channel name and the sender still
            // receives a null reply.
            reply.reply(null)
        }
    }

    /**
     * Used by the reply built in onMessage: first is the raw reply and second is the owning
     * instance, whose channel codec encodes the answer.
     */
    override fun replySuccess(message: Any?) {
        (first as BinaryReplyCallback).reply(((second as PluginHandler).second as MessageChannel).codec.encodeMessage(message))
    }

    /**
     * Each notify method forwards one session event to every registered callback, always passing
     * the session proxy held in first.
     */
    fun notifySessionClosed(tag: String) {
        val iterator = (second as CallbackList).callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onClosed(first as CaptureSessionProxy)
        }
    }

    fun notifyConfigured(tag: String) {
        val iterator = (second as CallbackList).callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onConfigured(first as CaptureSessionProxy)
        }
    }

    fun notifyConfigureFailed(tag: String) {
        val iterator = (second as CallbackList).callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onConfigureFailed(first as CaptureSessionProxy)
        }
    }

    /**
     * Tears down a support action mode: informs the callback, cancels any pending popup show, then
     * fades the mode view out.
     */
    fun onActionModeDestroy(mode: SupportActionMode?) {
        val adapter = first as ActionModeCallbackAdapter
        adapter.callback.onDestroyActionMode(adapter.wrapMode(mode))
        val delegate = second as ActivityDelegate
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        if (delegate.actionModeView != null) {
            // A running fade is cancelled before the new one starts so two animators never fight
            // over the view's alpha.
            delegate.fadeAnimation?.cancel()
            val animation = ViewHelpers.animate(delegate.actionModeView)
            animation.alpha(0.0f)
            delegate.fadeAnimation = animation
            animation.setListener(DelegateListener(2, this))
        }
        // The mode is cleared before insets are reapplied so the layout no longer reserves space
        // for it.
        delegate.actionMode = null
        delegate.subDecor.requestApplyInsets()
        delegate.onActionModeFinished()
    }

    /**
     * A cancellation when only the video target (targets == 2) is involved is logged at debug
     * level; every other failure is logged as a warning.
     */
    override fun onFailure(e: Throwable?) {
        val targets: Int = (first as SurfaceOutputConfig).targets
        if (targets == 2 && e is CancellationException) {
            CameraLog.debug("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
            return
        }
        CameraLog.warn("DualSurfaceProcessorNode", "Downstream node failed to provide Surface. Target: " + TargetNames.describe(targets), e)
    }

    /**
     * Wrapped menus are cached per original menu in the adapter, so repeated prepare calls reuse
     * one wrapper instead of making a new one each time.
     */
    fun prepareActionMenu(mode: SupportActionMode?, menu: Menu?): Boolean {
        (second as ActivityDelegate).subDecor.requestApplyInsets()
        val adapter = first as ActionModeCallbackAdapter
        val callback: ActionMode.Callback = adapter.callback
        val frameworkMode: ActionMode = adapter.wrapMode(mode)
        val menus = adapter.menus
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(adapter.context, menu as MenuModel)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(frameworkMode, wrappedMenu)
    }

    /**
     * Number key listeners and already-wrapped listeners are returned as they are, null stays
     * null, and any other listener is wrapped once.
     */
    fun wrapKeyListener(listener: KeyListener?): KeyListener? {
        if (listener !is NumberKeyListener) {
            if (listener is EmojiKeyListener) {
                return listener
            }
            if (listener == null) {
                return null
            }
            return EmojiKeyListener(listener)
        }
        return listener
    }

    /**
     * Rebuilds a progress drawable so bitmap layers draw as tiled rounded shapes; layer drawables
     * are rebuilt recursively and only the progress and secondaryProgress layers are clipped.
     */
    fun wrapProgressDrawable(drawable: Drawable, clip: Boolean): Drawable {
        if (drawable is LayerDrawable) {
            val layerDrawable = drawable
            val numberOfLayers = layerDrawable.numberOfLayers
            val drawableArr = arrayOfNulls<Drawable>(numberOfLayers)
            for (i in 0 until numberOfLayers) {
                val id = layerDrawable.getId(i)
                drawableArr[i] = wrapProgressDrawable(
                    layerDrawable.getDrawable(i),
                    id == android.R.id.progress || id == android.R.id.secondaryProgress
                )
            }
            val layerDrawable2 = LayerDrawable(drawableArr)
            // Each layer's id, gravity, size and insets are copied onto the new layer drawable so
            // it lays out like the original.
            for (i2 in 0 until numberOfLayers) {
                layerDrawable2.setId(i2, layerDrawable.getId(i2))
                layerDrawable2.setLayerGravity(i2, layerDrawable.getLayerGravity(i2))
                layerDrawable2.setLayerWidth(i2, layerDrawable.getLayerWidth(i2))
                layerDrawable2.setLayerHeight(i2, layerDrawable.getLayerHeight(i2))
                layerDrawable2.setLayerInsetLeft(i2, layerDrawable.getLayerInsetLeft(i2))
                layerDrawable2.setLayerInsetRight(i2, layerDrawable.getLayerInsetRight(i2))
                layerDrawable2.setLayerInsetTop(i2, layerDrawable.getLayerInsetTop(i2))
                layerDrawable2.setLayerInsetBottom(i2, layerDrawable.getLayerInsetBottom(i2))
                layerDrawable2.setLayerInsetStart(i2, layerDrawable.getLayerInsetStart(i2))
                layerDrawable2.setLayerInsetEnd(i2, layerDrawable.getLayerInsetEnd(i2))
            }
            return layerDrawable2
        } else if (drawable !is BitmapDrawable) {
            return drawable
        } else {
            val bitmapDrawable = drawable
            val tile: Bitmap = bitmapDrawable.bitmap
            // Only the first bitmap met is kept in second; later tiles do not replace it.
            if (second == null) {
                second = tile
            }
            // Eight radii give x and y corner radii of 5 for all four corners.
            val shapeDrawable = ShapeDrawable(
                RoundRectShape(
                    floatArrayOf(5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f),
                    null,
                    null
                )
            )
            // The tile repeats horizontally and clamps vertically, so it fills the bar's width
            // without stretching its height.
            shapeDrawable.paint.shader = BitmapShader(
                tile,
                Shader.TileMode.REPEAT,
                Shader.TileMode.CLAMP
            )
            shapeDrawable.paint.colorFilter = bitmapDrawable.paint.colorFilter
            // A clip from the left controls the visible width by level, e.g. level 5000 shows half
            // the bar.
            return if (clip) ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) else shapeDrawable
        }
    }

    /**
     * Result code 0 hands the typeface to the callback and any other code reports that code as a
     * failure, both on the executor in second.
     */
    fun onTypefaceResult(result: TypefaceResult) {
        val executor = second as Executor
        val callback = first as FontCallback
        val code = result.resultCode
        if (code == 0) {
            val typeface: Typeface = result.typeface
            executor.execute(CallbackRunnable(callback, 6, typeface))
        } else {
            executor.execute(FailureRunnable(callback, code))
        }
    }

    /**
     * Copies the annotation map so later putAnnotation calls do not change an event already built;
     * with no map the event gets an empty one.
     */
    fun buildEvent(): PropertyDescriptor {
        val name: String = first as String
        val map = second as HashMap<*, *>?
        return PropertyDescriptor(
            name,
            if (map == null) Collections.EMPTY_MAP else Collections.unmodifiableMap(HashMap<Any?, Any?>(map))
        )
    }

    override fun onError(e: Exception) {
        (first as ResultListener).onError(e)
    }

    /**
     * Kind 21 closes a frame at once if the processor is already released, otherwise queues it
     * with a close action.
     */
    override fun onResult(value: Any?) {
        when (kind) {
            21 -> {
                val frame = value as CloseableFrame
                val processor = (second as ProcessorRef).processor
                if (processor.released.get()) {
                    frame.close()
                } else {
                    processor.submit(
                        PendingRunnable(processor, 18, frame),
                        CloseAction(8, frame)
                    )
                }
            }

            else -> {
                val readResult: ReadResult? = value as ReadResult?
                val reader: RetryingReader = second as RetryingReader
                val listener: ResultListener = first as ResultListener
                try {
                    // A failed read is retried only once and only when shouldRetry allows it; a
                    // second failure goes to onError.
                    listener.onResult(RetryingReader.readAll(reader, readResult))
                } catch (e: Exception) {
                    if (!RetryingReader.shouldRetry(reader, "readAll", null, e)) {
                        listener.onError(e)
                    } else {
                        try {
                            listener.onResult(RetryingReader.readAll(reader, readResult))
                        } catch (e2: Exception) {
                            listener.onError(e2)
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes the emoji setting only when it differs; the watcher's init callback is unregistered
     * under the registry's write lock so it cannot race with registration.
     */
    fun setEmojiEnabled(enabled: Boolean) {
        val watcher = (second as EmojiEditHelper).impl.second as EmojiTextWatcher
        if (watcher.enabled != enabled) {
            if (watcher.initCallback != null) {
                val registry = EmojiRegistry.getInstance()
                val initCallback = watcher.initCallback
                Checks.notNull("initCallback cannot be null", initCallback)
                val lock: ReadWriteLock = registry.initLock
                lock.writeLock().lock()
                try {
                    registry.initCallbacks.remove(initCallback)
                } finally {
                    lock.writeLock().unlock()
                }
            }
            watcher.enabled = enabled
            // Enabling reprocesses the current text at once using the registry's present load
            // state.
            if (enabled) {
                EmojiTextWatcher.processText(watcher.editText, EmojiRegistry.getInstance().getLoadState())
            }
        }
    }

    /**
     * Kind 0 reads the two progress drawables in PROGRESS_ATTRS order; any other kind reads the
     * emoji-enabled flag from the text view attributes.
     */
    fun applyStyleAttributes(set: AttributeSet?, defStyleAttr: Int) {
        when (kind) {
            0 -> {
                val absSeekBar = first as AbsSeekBar
                val attributes: StyledAttributes = StyledAttributes.obtain(absSeekBar.context, set, PROGRESS_ATTRS, defStyleAttr)
                var drawable = attributes.getDrawableIfKnown(0)
                if (drawable != null) {
                    if (drawable is AnimationDrawable) {
                        val animationDrawable = drawable
                        val numberOfFrames = animationDrawable.numberOfFrames
                        val wrappedAnimation = AnimationDrawable()
                        wrappedAnimation.setOneShot(animationDrawable.isOneShot)
                        for (i in 0 until numberOfFrames) {
                            // Each animation frame is wrapped as a clipped drawable and set to
                            // level 10000, the maximum, so clipping leaves it fully visible.
                            val frame = wrapProgressDrawable(animationDrawable.getFrame(i), true)
                            frame.setLevel(10000)
                            wrappedAnimation.addFrame(frame, animationDrawable.getDuration(i))
                        }
                        wrappedAnimation.setLevel(10000)
                        drawable = wrappedAnimation
                    }
                    absSeekBar.setIndeterminateDrawable(drawable)
                }
                val progressDrawable = attributes.getDrawableIfKnown(1)
                if (progressDrawable != null) {
                    absSeekBar.setProgressDrawable(wrapProgressDrawable(progressDrawable, false))
                }
                // The styled attributes are recycled only after both drawables have been read from
                // them.
                attributes.recycle()
            }

            else -> {
                val array: TypedArray = (first as EditText).context.obtainStyledAttributes(set, StyleableAttrs.TEXT_VIEW, defStyleAttr, 0)
                val enabled: Boolean = try {
                    // A missing attribute counts as enabled; the array is recycled before the
                    // value is used.
                    if (array.hasValue(14)) array.getBoolean(14, true) else true
                } finally {
                    array.recycle()
                }
                setEmojiEnabled(enabled)
            }
        }
    }

    /**
     * Caches whether the paint can draw the emoji in metadata.glyphState: 0 means not yet checked,
     * then 2 if a glyph exists and 1 if not.
     */
    fun hasGlyphs(sequence: CharSequence, start: Int, end: Int, metadata: EmojiMetadata): Boolean {
        if (metadata.glyphState == 0) {
            val checker = second as GlyphChecker
            val table = metadata.metadataItem()
            val offset = table.offset(8)
            if (offset != 0) {
                // the value is read but not used
                table.buffer.getShort(offset + table.position)
            }
            // A single builder is reused from the cache and reset rather than allocated on each
            // check.
            val cache = GlyphChecker.builderCache
            if (cache.get() == null) {
                cache.set(StringBuilder())
            }
            val builder = cache.get()
            builder.setLength(0)
            // The range is end-exclusive, so start 2 and end 4 copies characters 2 and 3.
            for (index in start until end) {
                builder.append(sequence[index])
            }
            if (checker.paint.hasGlyph(builder.toString())) {
                metadata.glyphState = 2
            } else {
                metadata.glyphState = 1
            }
        }
        return metadata.glyphState == 2
    }

    /**
     * Annotations are keyed by their class, so a second annotation of the same type replaces the
     * first.
     */
    fun putAnnotation(annotation: Annotation) {
        if (second == null) {
            second = HashMap<Any?, Any?>()
        }
        (second as HashMap<Any?, Any?>).put(annotation.annotationClass.java, annotation)
    }

    /**
     * A null connection stays null and an existing emoji connection is reused, so wrapping never
     * stacks.
     */
    fun wrapInputConnection(connection: InputConnection?, info: EditorInfo): EmojiInputConnection? {
        val helper = second as EmojiEditHelper
        if (connection == null) {
            return null
        }
        val impl = helper.impl
        return if (connection is EmojiInputConnection) connection else EmojiInputConnection(info, connection, impl.first as EditText)
    }

    companion object {

        /**
         * Set by the kind 8 constructor, so the last activity-bound instance built is the one held
         * here.
         */
        @JvmField
        @Volatile
        var activeHolder: HandlerHolder? = null

        @JvmField
        var sharedInstance: PluginHandler? = null

        @JvmField
        val PROGRESS_ATTRS: IntArray = intArrayOf(
            android.R.attr.indeterminateDrawable,
            android.R.attr.progressDrawable
        )

        /**
         * A fixed instance holding the corner pairs (0,0) and (1,1).
         */
        @JvmField
        val DEFAULT_BOUNDS: PluginHandler = PluginHandler(Pair(0.0f, 0.0f), 1, Pair(1.0f, 1.0f))

        /**
         * Builds the shared instance on first call: an engine loader with a fresh JNI binding and
         * a cached thread pool, marked neither initialized nor loaded.
         */
        @JvmStatic
        fun getInstance(): PluginHandler {
            if (sharedInstance == null) {
                val helper = LoaderHelper(19)
                val threadFactory = NamedThreadFactory()
                threadFactory.threadCount = 0
                val executorService: ExecutorService = Executors.newCachedThreadPool(threadFactory)
                val jni = FlutterJNI()
                val loader = EngineLoader()
                loader.initialized = false
                loader.loaded = false
                loader.flutterJni = jni
                loader.executorService = executorService
                sharedInstance = PluginHandler(28, false).apply {
                    first = loader
                    second = helper
                }
            }
            return sharedInstance!!
        }

        /**
         * Deletes a whole emoji span when a key would delete into it; only a collapsed cursor with
         * no modifier keys qualifies.
         */
        @JvmStatic
        fun deleteSpanAtSelection(
            editable: Editable,
            event: KeyEvent,
            forwardDelete: Boolean
        ): Boolean {
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart: Int = Selection.getSelectionStart(editable)
                val selectionEnd: Int = Selection.getSelectionEnd(editable)
                if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                    return false
                }
                val spans: Array<EmojiSpanCompat>? =
                    editable.getSpans(selectionStart, selectionEnd, EmojiSpanCompat::class.java)
                if (spans == null || spans.isEmpty()) {
                    return false
                }
                for (span in spans) {
                    val start: Int = editable.getSpanStart(span)
                    val end: Int = editable.getSpanEnd(span)
                    // Backspace deletes a span ending at the cursor and forward delete one
                    // starting there; a cursor inside a span deletes it either way. Span 3 to 5
                    // with cursor at 5 and backspace deletes 3 to 5.
                    if (forwardDelete && start == selectionStart || !forwardDelete && end == selectionStart || (selectionStart > start && selectionStart < end)) {
                        editable.delete(start, end)
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun signingCertificates(info: PackageInfo): Set<String?>? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return null
            }
            val signingInfo: SigningInfo = info.signingInfo ?: return null
            // With a single signer the certificate history is used, so certificates from earlier
            // key rotation still count as a match.
            val signers: Array<Signature>? = if (signingInfo.hasMultipleSigners())
                signingInfo.apkContentsSigners
            else
                signingInfo.signingCertificateHistory
            if (signers == null) {
                return null
            }
            val hashes: MutableList<String?> = ArrayList(signers.size)
            for (signature in signers) hashes.add(signature.toCharsString())
            return hashes.toSet()
        }

        @JvmStatic
        fun failure(message: String): Map<String?, Any?>? {
            return mapOf(
                Pair("status", "failed"),
                Pair("message", message)
            )
        }
    }

    /**
     * Takes collaborators in first, kind, second order.
     */
    constructor(firstValue: Any?, kindId: Int, secondValue: Any?) {
        kind = kindId
        first = firstValue
        second = secondValue
    }

    /**
     * Note the argument order: the second-field value comes before the first-field value.
     */
    constructor(secondValue: Any?, firstValue: Any?, kindId: Int, marker: Boolean) {
        kind = kindId
        second = secondValue
        first = firstValue
    }

    /**
     * Kind 3 stores the name in second and the value in first.
     */
    constructor(name: String, value: KeyedValue, marker: DefaultConstructorMarker?) {
        kind = 3
        second = name
        first = value
    }

    /**
     * Kind 10 creates the scanner event channel and registers itself as its stream handler, so
     * setCallback and onCancel receive the channel's listen and cancel events.
     */
    constructor(messenger: MessengerBinding) {
        kind = 10
        val channel = EventChannelLink(messenger, "dev.steenbakker.mobile_scanner/scanner/event", 0)
        second = channel
        channel.setStreamHandler(this)
    }

    /**
     * Kind 8 binds to the activity and channel and publishes itself through activeHolder.
     */
    constructor(activity: MainActivity, channel: EventChannelLink) {
        kind = 8
        first = activity
        second = channel
        activeHolder = HandlerHolder(0, this)
    }

    /**
     * Leaves both fields null for callers to fill in, as getInstance does.
     */
    constructor(kindId: Int, marker: Boolean) {
        kind = kindId
    }

    constructor(absSeekBar: AbsSeekBar) {
        kind = 0
        first = absSeekBar
    }

    /**
     * Kind 22 attaches a text watcher and installs one shared editable factory on the EditText.
     */
    constructor(editText: EditText, kindId: Int) {
        kind = kindId
        when (kindId) {
            22 -> {
                first = editText
                val watcher = EmojiTextWatcher(editText)
                second = watcher
                editText.addTextChangedListener(watcher)
                if (EditableFactoryCompat.instance == null) {
                    // Double-checked creation under the lock ensures the factory is built once
                    // even with concurrent callers.
                    synchronized(EditableFactoryCompat.LOCK) {
                        if (EditableFactoryCompat.instance == null) {
                            val editableFactory = EditableFactoryCompat()
                            try {
                                // A failed lookup of the layout change-watcher class is swallowed,
                                // so the factory is still created and installed without it.
                                EditableFactoryCompat.watcherClass = Class.forName(
                                    "android.text.DynamicLayout\$ChangeWatcher",
                                    false,
                                    EditableFactoryCompat::class.java.classLoader
                                )
                            } catch (e: Throwable) {
                                // ignored
                            }
                            EditableFactoryCompat.instance = editableFactory
                        }
                    }
                }
                editText.setEditableFactory(EditableFactoryCompat.instance)
            }

            else -> {
                first = editText
                second = EmojiEditHelper(editText)
            }
        }
    }

    /**
     * Kind 9 needs only the data source, kept in second.
     */
    constructor(source: DataSourceRef) {
        kind = 9
        second = source
    }

    constructor(item: LinkedItem, related: RelatedItem) {
        kind = 16
        first = item
        second = related
    }

    /**
     * Kind 15 holds the camera manager provider and threads that openCamera reads.
     */
    constructor(provider: ValueProvider, threads: CameraThreads) {
        kind = 15
        first = provider
        second = threads
    }

    /**
     * Kind 23 holds the action-mode adapter and the glyph checker.
     */
    constructor(adapter: ActionModeCallbackAdapter, marker: DefaultConstructorMarker?, checker: GlyphChecker) {
        kind = 23
        first = adapter
        second = checker
    }

    /**
     * Kind 24 starts with a name and no annotation map; putAnnotation fills second and buildEvent
     * reads both.
     */
    constructor(name: String) {
        kind = 24
        second = null
        first = name
    }

}
