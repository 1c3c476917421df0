/*
 * Gathers small holders for the font and engine-loading code: runnables that deliver a
 * FontsContract callback's outcome, a loader's state, and a factory for loader threads. Each
 * runnable only forwards its stored value when run, so the thread is chosen by where it is posted.
 */
package unnamed

import android.graphics.Typeface
import android.provider.FontsContract
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadFactory
import io.flutter.embedding.engine.FlutterJNI

class TypefaceResult(@JvmField val typeface: Typeface, @JvmField val resultCode: Int)

typealias FontCallback = FontsContract.FontRequestCallback

/**
 * kind is not read by run.
 */
class CallbackRunnable(@JvmField val callback: FontCallback, @JvmField val kind: Int, @JvmField val typeface: Typeface) :
    Runnable {
    override fun run() {
        callback.onTypefaceRetrieved(typeface)
    }
}

class FailureRunnable(@JvmField val callback: FontCallback, @JvmField val code: Int) : Runnable {
    override fun run() {
        callback.onTypefaceRequestFailed(code)
    }
}

class PropertyDescriptor(@JvmField val name: String, @JvmField val properties: Map<*, *>)

/**
 * The test finds initialized still false right after getInstance, while executorService already
 * runs tasks.
 */
class EngineLoader {
    @JvmField
    var initialized: Boolean = false

    @JvmField
    var loaded: Boolean = false

    @JvmField
    var flutterJni: FlutterJNI? = null

    @JvmField
    var executorService: ExecutorService? = null
}

class LoaderHelper(@JvmField val kind: Int)

/** Names each thread it makes with its running count. */
class NamedThreadFactory : ThreadFactory {
    @JvmField
    var threadCount: Int = 0

    /**
     * Post-increment, so the first thread is loader-0, the next loader-1.
     */
    override fun newThread(task: Runnable): Thread = Thread(task, "loader-" + threadCount++)
}

class KeyedValue
class DataSourceRef
class LinkedItem
class RelatedItem
