/*
 * Robolectric checks on the camera plumbing reached through PluginHandler, each built on shadow
 * characteristics that report a fixed sensor array. One check bounds zoom ratio requests by a
 * range, and another opens shadow camera "0" and waits until the main looper is idled before
 * looking for onOpened. A third fans session events out to a list of callbacks, a fourth picks a
 * log level by exception type, and the last ties a frame's closing to whether its processor has
 * been released.
 */
package unnamed

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Shared active array size; the zoom check expects to get this same rectangle back from
     * getSensorActiveArraySize.
     */
    private val sensor = Rect(0, 0, 4000, 3000)

    /**
     * Each call builds fresh characteristics, so no shadow state carries over between checks.
     */
    private fun characteristics(): CameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, sensor)
        // The zoom check expects CONTROL_SETTINGS_OVERRIDE set to 1 in a request built on these
        // characteristics.
        shadowOf(it).set(CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES, intArrayOf(1))
    }

    @Test
    fun zoomRequestsStayInsideTheRange() {
        // With a range of 1 to 8, getMinZoom and getMaxZoom report exactly the range's ends.
        val zoom = PluginHandler(CameraInfoHolder(CachedCharacteristics(characteristics())), 14, Range(1.0f, 8.0f))
        assertEquals(1.0f, zoom.getMinZoom(), 0f)
        assertEquals(8.0f, zoom.getMaxZoom(), 0f)
        val base = RequestOptions(mapOf<Any?, Any?>(CaptureRequest.CONTROL_AE_MODE to 1))
        // 8.0 equals the upper bound and is accepted, so the upper end is inclusive.
        val zoomed = zoom.createZoomRequest(8.0f, base)!!
        // Keys already in base are kept, and the zoom ratio and the settings override are added
        // alongside them.
        assertEquals(mapOf(CaptureRequest.CONTROL_AE_MODE to 1, CaptureRequest.CONTROL_ZOOM_RATIO to 8.0f,
            CaptureRequest.CONTROL_SETTINGS_OVERRIDE to 1), zoomed.values)
        // A ratio of 0.5 lies below 1.0 and throws rather than being clamped to the minimum.
        assertThrows(IllegalArgumentException::class.java) { zoom.createZoomRequest(0.5f, base) }
        // Going back from the zoomed request drops the keys the zoom step added and leaves exactly
        // base's values.
        assertEquals(base.values, zoom.createZoomKeySession(zoomed)!!.values)
        assertEquals(sensor, zoom.getSensorActiveArraySize())
    }

    @Test
    fun openCameraReachesOnOpened() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", characteristics())
        var opened: CameraDevice? = null
        val callback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { opened = camera }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }
        // The Handler is on the main looper, so state callbacks are only delivered once that
        // looper runs.
        PluginHandler(ValueProvider { manager }, CameraThreads(Handler(Looper.getMainLooper()))).openCamera("0", callback)
        // Without idling, opened would still be null at the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0", opened!!.id)
    }

    @Test
    fun everySessionCallbackHearsEachEvent() {
        val proxy = CaptureSessionProxy()
        val heard = ArrayList<String>()
        fun listener(name: String) = object : CameraCaptureSession.StateCallback() {
            // Listeners receive the proxy itself as the session, not the "s" passed to the notify
            // calls.
            override fun onConfigured(session: CameraCaptureSession) { assertSame(proxy, session); heard.add("$name configured") }
            override fun onConfigureFailed(session: CameraCaptureSession) { heard.add("$name failed") }
            override fun onClosed(session: CameraCaptureSession) { heard.add("$name closed") }
        }
        val sessions = PluginHandler(proxy, 13, CallbackList(listOf(listener("a"), listener("b"))))
        sessions.notifyConfigured("s")
        sessions.notifySessionClosed("s")
        sessions.notifyConfigureFailed("s")
        // Each event reaches "a" and then "b" before the next event starts, in list order.
        assertEquals(listOf("a configured", "b configured", "a closed", "b closed", "a failed", "b failed"), heard)
    }

    @Test
    fun surfaceFailuresAreLoggedByTarget() {
        // A CancellationException is logged at DEBUG and an IllegalStateException at WARN, both
        // under the tag read below.
        PluginHandler(SurfaceOutputConfig(2), 5, null).onFailure(CancellationException())
        PluginHandler(SurfaceOutputConfig(5), 5, null).onFailure(IllegalStateException())
        val logs = ShadowLog.getLogsForTag("DualSurfaceProcessorNode")
        assertEquals(listOf(Log.DEBUG, Log.WARN), logs.map { it.type })
        // Only the warning for target 5 is checked for its target text.
        assertTrue(logs[1].msg.endsWith("Target: PREVIEW|IMAGE_CAPTURE"))
    }

    /**
     * Records whether it was closed, so the checks can see who closed it.
     */
    private class Frame : AutoCloseable {
        var closed = false
        override fun close() { closed = true }
    }

    @Test
    fun framesStayOpenUntilTheProcessorIsReleased() {
        // The executor runs tasks inline, so release and any closing finish before the next line.
        val released = FrameProcessor(Executor { it.run() }).apply { release() }
        val late = Frame()
        // A frame that arrives after release is closed at once.
        PluginHandler(null, 21, ProcessorRef(released)).onResult(late)
        assertTrue(late.closed)

        val live = FrameProcessor(Executor { it.run() })
        val frame = Frame()
        PluginHandler(null, 21, ProcessorRef(live)).onResult(frame)
        // A live processor keeps the frame open and closes it only when it is itself released.
        assertFalse(frame.closed)
        live.release()
        assertTrue(frame.closed)
    }
}
