/*
 * Drives the flow operators by calling invokeSuspend directly, with hand-made sinks and
 * continuations instead of a coroutine runner. Sources emit their values in order and may then
 * throw, and collect gathers whatever reaches a sink that never suspends. The catch checks follow
 * errors upstream and downstream and follow COROUTINE_SUSPENDED until a parked continuation is
 * resumed.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** invokeSuspend as the collect of the catch (25), drop-while (26) and map (other kinds) operators. */
class FlowTest {
    /**
     * Completion that discards its result, for runs that never suspend.
     */
    private val done = Continuation<Any?>(EmptyCoroutineContext) {}

    private fun source(vararg values: Any?, error: Throwable? = null) = FlowSource { sink, continuation ->
        values.forEach { sink.emit(it, continuation) }
        if (error != null) throw error
    }

    /**
     * The sink never suspends, so invokeSuspend has finished before the list is returned.
     */
    private fun collect(flow: FlowSource): List<Any?> =
        ArrayList<Any?>().also { out -> flow.invokeSuspend(FlowSink { value, _ -> out.add(value) }, done) }

    /**
     * Kind 20 falls under "other kinds", so this is the map operator.
     */
    private fun times10(flow: FlowSource) = PluginHandler(flow, 20, { value: Any? -> (value as Int) * 10 })

    @Test
    fun catchHandsUpstreamErrorsToTheHandlerButNotDownstreamOnes() {
        val caught = ArrayList<Throwable>()
        val handler = CatchHandler { sink, e, continuation -> caught.add(e); sink.emit("fallback", continuation) }
        // Without an upstream error, the handler is never called.
        assertEquals(listOf(10, 20), collect(PluginHandler(times10(source(1, 2)), 25, handler)))
        val failing = PluginHandler(times10(source(1, 2, error = IOException("lost"))), 25, handler)
        // After 10 and 20 the IOException reaches the handler, which emits "fallback" into the
        // same sink.
        assertEquals(listOf(10, 20, "fallback"), collect(failing))
        assertEquals("lost", caught.single().message)

        val thrown = assertThrows(IllegalStateException::class.java) {
            // An exception thrown by the sink passes straight out and is not handed to the
            // handler.
            failing.invokeSuspend(FlowSink { _, _ -> throw IllegalStateException("downstream") }, done)
        }
        assertEquals("downstream", thrown.message)
        assertTrue(caught.size == 1)
    }

    @Test
    fun catchSuspendsUntilASuspendingHandlerResumes() {
        var parked: Continuation<Any?>? = null
        val finished = ArrayList<Result<Any?>>()
        val completion = Continuation<Any?>(EmptyCoroutineContext) { finished.add(it) }
        val handler = CatchHandler { sink, _, continuation -> sink.emit("fallback", continuation) }
        val flow = PluginHandler(times10(source(1, error = IOException("lost"))), 25, handler)
        val outcome = flow.invokeSuspend(FlowSink { value, continuation ->
            if (value == "fallback") COROUTINE_SUSPENDED.also { parked = continuation } else Unit
        }, completion)
        assertSame(COROUTINE_SUSPENDED, outcome)
        assertTrue(finished.isEmpty())
        // Resuming lets the catch finish and pass success(Unit) to the completion.
        parked!!.resumeWith(Result.success(Unit))
        assertEquals(listOf(Result.success<Any?>(Unit)), finished)

        // An upstream that suspends and then fails still reaches the handler.
        val emitted = ArrayList<Any?>()
        // The source emits nothing and suspends at once.
        val slow = PluginHandler(FlowSource { _, continuation -> COROUTINE_SUSPENDED.also { parked = continuation } }, 20, { value: Any? -> value })
        assertSame(COROUTINE_SUSPENDED, PluginHandler(slow, 25, handler).invokeSuspend(FlowSink { value, _ -> emitted.add(value) }, completion))
        // Failing the parked continuation sends the IOException upstream into catch, whose handler
        // emits "fallback"; the completion is then called a second time.
        parked!!.resumeWith(Result.failure(IOException("late")))
        assertEquals(listOf<Any?>("fallback"), emitted)
        assertEquals(2, finished.size)
    }

    @Test
    fun dropWhileDropsOnlyTheLeadingValues() {
        // Values under 3 are dropped only until 5 arrives, so the later 1 passes.
        assertEquals(listOf(5, 1, 7), collect(PluginHandler(source(1, 2, 5, 1, 7), 26, { value: Any? -> (value as Int) < 3 })))
    }

    @Test
    fun mapTransformsEachValue() {
        assertEquals(listOf(10, 20, 30), collect(times10(source(1, 2, 3))))
    }
}
