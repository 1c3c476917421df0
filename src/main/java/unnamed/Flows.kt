/*
 * Models cold flows as function interfaces over explicit continuations, with the catch operator's
 * core in FlowCatch.catchImpl. The upstream runs with a wrapping sink that records whatever the
 * downstream collector throws. catchImpl rethrows a collector failure but returns an upstream
 * failure for the caller's CatchHandler. CatchContinuation is the resumable state a PluginHandler
 * re-enters through invokeSuspend, and FilteringSink and MappingSink are drop-while and map
 * stages.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** A cold flow: collecting it emits each value into the collector. */
fun interface FlowSource {
    fun invokeSuspend(collector: FlowSink, continuation: Continuation<Any?>): Any?
}

typealias UpstreamFlow = FlowSource
typealias SourceFlow = FlowSource

fun interface FlowSink {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

/** The caller's catch block: gets the collector and what the upstream threw. */
fun interface CatchHandler {
    fun handle(collector: FlowSink, e: Throwable, continuation: Continuation<Any?>): Any?
}

typealias FlowPredicate = (Any?) -> Boolean
typealias FlowTransform = (Any?) -> Any?

/**
 * The state of a kind 25 collect. Resuming stores the outcome, marks the label as resumed and
 * re-enters the owner; a finished outcome goes on to the completion.
 */
class CatchContinuation(@JvmField val owner: PluginHandler, @JvmField val completion: Continuation<Any?>) :
    Continuation<Any?> {
    // Resuming ORs in the sign bit, so a resumed label is negative but keeps its low bits: label 1
    // becomes -2147483647.
    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    @JvmField
    var collector: Any? = null

    @JvmField
    var savedCount: Int = 0

    override val context: CoroutineContext
        get() = completion.context

    override fun resumeWith(result: Result<Any?>) {
        // A failure is kept as the Result itself, for ResultChecks.throwOnFailure to rethrow; a
        // success is unwrapped to its value.
        this.result = if (result.isFailure) result else result.getOrNull()
        label = label or Int.MIN_VALUE
        val outcome = try {
            // With no collector saved yet, a sink that drops every value is passed.
            owner.invokeSuspend(collector as FlowSink? ?: FlowSink { _, _ -> Unit }, this)
        } catch (e: Throwable) {
            // Anything thrown while re-entering ends this collect with that failure.
            completion.resumeWith(Result.failure(e))
            return
        }
        // COROUTINE_SUSPENDED means the owner will resume this later; any other value is the final
        // result.
        if (outcome !== COROUTINE_SUSPENDED) completion.resumeWith(Result.success(outcome))
    }
}

object ResultChecks {
    /** Rethrows the exception of a failed outcome, as CatchContinuation stores it. */
    @JvmStatic
    fun throwOnFailure(outcome: Any?) {
        // Only a failed Result throws; successful Results and plain values pass silently.
        if (outcome is Result<*>) outcome.getOrThrow()
    }
}

object FlowCatch {
    /**
     * Collects upstream into collector. Returns what the upstream threw, or null when it
     * completed (after a suspension, state is resumed with the same); an exception from the
     * collector itself propagates.
     */
    @JvmStatic
    fun catchImpl(upstream: FlowSource, collector: FlowSink, state: Continuation<Any?>): Any? {
        // Set only by the wrapping sink, to the exact exception the collector threw. Identity then
        // separates it from an upstream failure, even one of the same type.
        var downstream: Throwable? = null
        try {
            val outcome = upstream.invokeSuspend(FlowSink { value, continuation ->
                try {
                    collector.emit(value, continuation)
                } catch (e: Throwable) {
                    downstream = e
                    // Rethrown so the upstream stops emitting; it then surfaces as the upstream's
                    // failure, which is why it is recorded first.
                    throw e
                }
            }, Continuation(state.context) { result ->
                // An upstream that suspended finishes here: state gets what it threw, or null.
                val e = result.exceptionOrNull()
                // If the upstream throws IOException after suspending, state resumes with
                // success(IOException). If the collector throws X, state resumes with failure(X),
                // and normal completion gives success(null).
                state.resumeWith(if (e != null && e === downstream) result else Result.success(e))
            })
            // The result arrives later through the continuation above.
            if (outcome === COROUTINE_SUSPENDED) return outcome
        } catch (e: Throwable) {
            if (e === downstream) throw e
            // An upstream failure is returned as a value, not thrown, so the caller can pass it to
            // its CatchHandler.
            return e
        }
        return null
    }
}

/** Drops values while the predicate holds; from the first that fails it, every value passes. */
class FilteringSink(
    @JvmField val flag: Ref.BooleanRef,
    @JvmField val collector: FlowSink,
    @JvmField val predicate: FlowPredicate
) : FlowSink {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        // flag is a shared Ref, so the switch holds across emits and is never reset; the predicate
        // below 3 over 1, 2, 5, 1 passes 5 and 1.
        if (!flag.element && predicate(value)) return Unit
        flag.element = true
        return collector.emit(value, continuation)
    }
}

/**
 * kind is not read; each value is transformed, then emitted with the same continuation.
 */
class MappingSink(
    @JvmField val collector: FlowSink,
    @JvmField val kind: Int,
    @JvmField val transform: FlowTransform
) : FlowSink {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? =
        collector.emit(transform(value), continuation)
}

class ScopeHolder {
    @JvmField
    var scope: CoroutineScope? = null
}

class DefaultProducer private constructor() {
    companion object {
        @JvmField
        val INSTANCE: DefaultProducer = DefaultProducer()
    }
}

class DefaultConsumer private constructor() {
    companion object {
        @JvmField
        val INSTANCE: DefaultConsumer = DefaultConsumer()
    }
}
