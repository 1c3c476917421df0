/*
 * Supplies the camera-side plumbing: cached characteristics, immutable request options, an
 * executor bound to the camera handler and a session proxy. FrameProcessor holds frames until
 * release; frames enter through process, often via submit on its executor, and every frame still
 * held closes on release. A frame arriving after release closes at once. RetryingReader reads a
 * result stream whole and decides whether a failed call is retried.
 */
package unnamed

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.util.Log
import android.view.Surface
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

interface ZoomController {
    fun getSensorActiveArraySize(): Rect

    fun createZoomKeySession(options: RequestOptions): RequestUpdate?

    fun getMinZoom(): Float

    fun getMaxZoom(): Float

    fun createZoomRequest(ratio: Float, options: RequestOptions): RequestUpdate?
}

class CameraInfoHolder(@JvmField val characteristics: CharacteristicsCompat)

typealias CharacteristicsCompat = CachedCharacteristics

/** Reads each characteristic once and keeps it. */
class CachedCharacteristics(@JvmField val characteristics: CameraCharacteristics) {
    /**
     * Null values are cached too, so a characteristic the camera lacks is also read only once; the
     * key-membership test, not a null check, tells those apart.
     */
    private val cache: MutableMap<CameraCharacteristics.Key<*>, Any?> = HashMap()

    /**
     * Synchronized, so concurrent callers neither corrupt the HashMap nor read the same key from
     * the camera twice.
     */
    @Synchronized
    fun get(key: CameraCharacteristics.Key<*>): Any? =
        if (key in cache) cache[key] else characteristics.get(key).also { cache[key] = it }
}

typealias RequestUpdate = RequestOptions

enum class OptionPriority { DEFAULT }

/** Capture-request values by key; each change gives a new instance. */
class RequestOptions(@JvmField val values: Map<Any?, Any?>) {
    /**
     * Map subtraction: absent keys are ignored, and priority has no effect on the result.
     */
    fun withoutKeys(keys: Collection<*>, priority: OptionPriority): RequestUpdate = RequestOptions(values - keys)

    companion object {
        // On a key present in both, the value from values wins, as Map.plus lets the right side
        // overwrite; {A=1, B=2} with {B=3} gives {A=1, B=3}.
        @JvmStatic
        fun withValues(options: RequestOptions, values: Map<Any?, Any?>): RequestUpdate = RequestOptions(options.values + values)
    }
}

fun interface ValueProvider {
    fun get(): Any?
}

/** The camera's handler, and an executor that posts to it. */
class CameraThreads(private val cameraHandler: Handler) {
    /**
     * Built on first use; each task is posted to the camera handler and runs on its looper thread,
     * in the order posted.
     */
    @JvmField
    val executor: Lazy<Executor> = lazy { Executor { task -> cameraHandler.post(task) } }

    fun handler(): Handler = cameraHandler
}

object CameraIdFormat {
    /**
     * The id "0" gives Camera@0.
     */
    @JvmStatic
    fun format(id: String): String = "Camera@$id"
}

class CallbackList(@JvmField val callbacks: List<CameraCaptureSession.StateCallback>)

/** A capture session that forwards to [session] once one is configured. */
class CaptureSessionProxy : CameraCaptureSession() {
    @JvmField
    var session: CameraCaptureSession? = null

    /**
     * Every forwarding call below throws IllegalStateException until session has been set.
     */
    private fun target(): CameraCaptureSession = checkNotNull(session) { "no session configured" }

    override fun getDevice(): CameraDevice = target().device
    override fun prepare(surface: Surface) = target().prepare(surface)
    override fun prepare(maxCount: Int, surface: Surface) = target().prepare(maxCount, surface)
    override fun tearDown(surface: Surface) = target().tearDown(surface)
    override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) =
        target().finalizeOutputConfigurations(configs)
    override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?): Int =
        target().capture(request, listener, handler)
    override fun captureBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int =
        target().captureBurst(requests, listener, handler)
    override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?): Int =
        target().setRepeatingRequest(request, listener, handler)
    override fun setRepeatingBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int =
        target().setRepeatingBurst(requests, listener, handler)
    override fun stopRepeating() = target().stopRepeating()
    override fun abortCaptures() = target().abortCaptures()
    override fun isReprocessable(): Boolean = target().isReprocessable
    override fun getInputSurface(): Surface? = target().inputSurface
    /**
     * Unlike the others, close tolerates a missing session and then does nothing.
     */
    override fun close() {
        session?.close()
    }
}

interface FutureListener {
    fun onFailure(e: Throwable?)
}

class SurfaceOutputConfig(@JvmField val targets: Int)

/**
 * In describe, targets 5 gives PREVIEW|IMAGE_CAPTURE and 0 gives an empty string; bits above 4 are
 * ignored.
 */
object TargetNames {
    /** The names of the target bits, joined: 1 PREVIEW, 2 VIDEO_CAPTURE, 4 IMAGE_CAPTURE. */
    @JvmStatic
    fun describe(targets: Int): String = listOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")
        .filter { (bit, _) -> targets and bit != 0 }.joinToString("|") { it.second }
}

object CameraLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String, e: Throwable?) {
        Log.w(tag, message, e)
    }
}

typealias CloseableFrame = AutoCloseable

class ProcessorRef(@JvmField val processor: FrameProcessor)

/** Keeps the frames it is handed open until it is released, then closes them. */
class FrameProcessor(@JvmField val executor: Executor) {
    /**
     * An AtomicBoolean, so submit can test it without taking the frames lock; release sets it and
     * nothing clears it.
     */
    @JvmField
    val released: AtomicBoolean = AtomicBoolean(false)

    /**
     * Guarded by its own monitor in process and release.
     */
    private val frames: MutableList<CloseableFrame> = ArrayList()

    /** Runs task on the executor, or onRejected once released or when the executor refuses it. */
    fun submit(task: Runnable, onRejected: Runnable) {
        // A released processor never hands the task to the executor.
        if (released.get()) {
            onRejected.run()
            return
        }
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            onRejected.run()
        }
    }

    fun process(frame: CloseableFrame) {
        synchronized(frames) {
            // Checking released inside the lock means no frame can join the list after release has
            // closed it; a late frame is closed here instead.
            if (released.get()) frame.close() else frames.add(frame)
        }
    }

    fun release() {
        synchronized(frames) {
            // Set under the lock before closing, so a process call that takes the lock next sees
            // it and closes its own frame.
            released.set(true)
            frames.forEach { it.close() }
            // A second release finds the list empty and closes nothing twice.
            frames.clear()
        }
    }
}

/**
 * Closes frame when run; kind is not read.
 */
class CloseAction(@JvmField val kind: Int, @JvmField val frame: CloseableFrame) : Runnable {
    override fun run() {
        frame.close()
    }
}

interface ResultCallback {
    fun onResult(value: Any?)

    fun onError(e: Exception)
}

typealias ResultListener = ResultCallback

/** Something that can be opened for reading, again on a retry. */
fun interface ReadResult {
    fun open(): InputStream
}

/** Reads results whole; a failed read of one of [retriedMethods] is retried when it was an I/O error. */
class RetryingReader(@JvmField val retriedMethods: Set<String>) {
    companion object {
        /**
         * A null result throws NullPointerException; use closes the stream even when reading
         * fails.
         */
        @JvmStatic
        fun readAll(reader: RetryingReader, result: ReadResult?): ByteArray = result!!.open().use { it.readBytes() }

        /**
         * Both conditions must hold: an IOException from a method not in retriedMethods is not
         * retried, nor is an IllegalStateException from one that is. The arg is not consulted.
         */
        @JvmStatic
        fun shouldRetry(reader: RetryingReader, method: String, arg: Any?, e: Exception): Boolean =
            method in reader.retriedMethods && e is java.io.IOException
    }
}
