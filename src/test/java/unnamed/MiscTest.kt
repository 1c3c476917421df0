/*
 * Robolectric checks on several adapters reached through PluginHandler, against a real Activity.
 * The action mode check follows an adapter and an ActivityDelegate through prepare and destroy,
 * including a popup already posted and a fade-out. Others cover progress drawables rebuilt as
 * clipped, bitmap-tiled layers, typeface results posted to an executor, a descriptor that keeps
 * one annotation per type, and reads retried once where the reader allows it.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Looper
import android.provider.FontsContract
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A client's action mode callback that records what it is told. */
class RecordingCallback(private val heard: MutableList<Any?>) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
    /**
     * Records the menu it receives and returns true, because add returns true.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = heard.add(menu)
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode) { heard.add("destroyed") }
}

/**
 * Label and Hidden are distinct annotation types, so they take separate keys in the descriptor.
 */
annotation class Label(val text: String)
annotation class Hidden

@RunWith(RobolectricTestRunner::class)
class MiscTest {
    /**
     * A fully set-up activity, so its window and decor view exist.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun actionModeDestroyFadesOutAndPrepareReusesTheMenuWrapper() {
        val heard = ArrayList<Any?>()
        val callback = RecordingCallback(heard)
        val mode = activity.startActionMode(callback)!!
        // Drops anything recorded while the mode started, so the indexes below count only the
        // calls made here.
        heard.clear()
        val modeView = View(activity).also { activity.setContentView(it) }
        val delegate = ActivityDelegate(activity.window, activity.window.decorView)
        var popupShown = false
        delegate.showActionModePopup = Runnable { popupShown = true }
        delegate.actionModePopup = PopupWindow(activity)
        delegate.actionModeView = modeView
        delegate.actionMode = mode
        // Posts the show-popup runnable for 100 ms from now, to check that destroying the mode
        // cancels it.
        activity.window.decorView.postDelayed(delegate.showActionModePopup, 100)
        val modes = PluginHandler(ActionModeCallbackAdapter(activity, callback), 7, delegate)

        modes.prepareActionMenu(mode, mode.menu)
        modes.prepareActionMenu(mode, mode.menu)
        assertTrue(heard[0] is MenuWrapper)
        // Both prepares hand the callback the same MenuWrapper, so the wrapper is reused for the
        // same menu.
        assertSame(heard[0], heard[1])
        // Destroy reaches the client callback and clears delegate.actionMode.
        modes.onActionModeDestroy(mode)
        assertEquals("destroyed", heard[2])
        assertNull(delegate.actionMode)
        // Two seconds passes both the 100 ms post and the fade, so the checks below see the end
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The posted runnable never ran, so destroy removed it.
        assertEquals(false, popupShown)
        assertEquals(View.GONE, modeView.visibility)
        assertEquals(0f, modeView.alpha, 0f)
        assertNull(delegate.fadeAnimation)
    }

    @Test
    fun progressDrawablesAreClippedAndTiled() {
        val seekBar = SeekBar(activity)
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.indeterminateDrawable, "@android:drawable/progress_indeterminate_horizontal")
            .build()
        // The style's indeterminate drawable becomes an AnimationDrawable whose frames are
        // ClipDrawables over shapes painted with a BitmapShader.
        PluginHandler(seekBar).applyStyleAttributes(attributes, 0)
        val frames = seekBar.indeterminateDrawable as AnimationDrawable
        assertTrue(frames.numberOfFrames > 0)
        assertTrue(((frames.getFrame(0) as ClipDrawable).drawable as ShapeDrawable).paint.shader is BitmapShader)

        val tile = BitmapDrawable(activity.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val layers = LayerDrawable(arrayOf(tile, tile))
        layers.setId(0, android.R.id.background)
        layers.setId(1, android.R.id.progress)
        // With false, the background layer becomes a tiled ShapeDrawable and the progress layer
        // becomes a ClipDrawable; layer ids are kept.
        val wrapped = PluginHandler(seekBar).wrapProgressDrawable(layers, false) as LayerDrawable
        assertTrue(wrapped.getDrawable(0) is ShapeDrawable)
        assertTrue(wrapped.getDrawable(1) is ClipDrawable)
        assertEquals(android.R.id.progress, wrapped.getId(1))
    }

    @Test
    fun typefaceResultsRunOnTheExecutor() {
        // The executor only queues, so any callback run in place would show up before the queue is
        // drained.
        val queued = ArrayList<Runnable>()
        val delivered = ArrayList<Any>()
        @Suppress("DEPRECATION")
        val callback = object : FontsContract.FontRequestCallback() {
            override fun onTypefaceRetrieved(typeface: Typeface) { delivered.add(typeface) }
            override fun onTypefaceRequestFailed(reason: Int) { delivered.add(reason) }
        }
        val fonts = PluginHandler(callback, 6, Executor { queued.add(it) })
        fonts.onTypefaceResult(TypefaceResult(Typeface.MONOSPACE, 0))
        // Result code 0 delivers the typeface, while code 3 is passed to onTypefaceRequestFailed
        // as the reason.
        fonts.onTypefaceResult(TypefaceResult(Typeface.DEFAULT, 3))
        assertTrue(delivered.isEmpty())
        queued.forEach { it.run() }
        assertEquals(listOf<Any>(Typeface.MONOSPACE, 3), delivered)
    }

    @Test
    fun descriptorKeepsTheLatestAnnotationOfEachType() {
        val field = PluginHandler("amount")
        // Without any annotations the descriptor still builds, with empty properties.
        assertTrue(field.buildEvent().properties.isEmpty())
        field.putAnnotation(Label("first"))
        field.putAnnotation(Hidden())
        // A second Label replaces the first under the same key, so the count stays at 2.
        field.putAnnotation(Label("second"))
        val descriptor = field.buildEvent()
        // Added after buildEvent, so the descriptor read below is not affected.
        field.putAnnotation(Label("third"))
        assertEquals("amount", descriptor.name)
        assertEquals(2, descriptor.properties.size)
        assertEquals("second", (descriptor.properties[Label::class.java] as Label).text)
        @Suppress("UNCHECKED_CAST")
        assertThrows(UnsupportedOperationException::class.java) { (descriptor.properties as MutableMap<Any?, Any?>).clear() }
    }

    @Test
    fun readsAreRetriedOnceWhereAllowed() {
        val results = ArrayList<Any?>()
        val listener = object : ResultListener {
            override fun onResult(value: Any?) { results.add((value as ByteArray).toList()) }
            override fun onError(e: Exception) { results.add(e.message) }
        }
        var opens = 0
        // Even-numbered opens throw and odd ones return the bytes 7 and 8: open 0 fails, open 1
        // succeeds, open 2 fails.
        val flaky = ReadResult { if (opens++ % 2 == 0) throw IOException("flaky") else ByteArrayInputStream(byteArrayOf(7, 8)) }
        // With "readAll" allowed, open 0 fails and the single retry at open 1 returns the bytes.
        PluginHandler(listener, 4, RetryingReader(setOf("readAll"))).onResult(flaky)
        // With no retries allowed, open 2 fails and "flaky" goes to onError.
        PluginHandler(listener, 4, RetryingReader(emptySet())).onResult(flaky)
        // The retry fails too, and "down" is reported only once.
        PluginHandler(listener, 4, RetryingReader(setOf("readAll"))).onResult(ReadResult { throw IOException("down") })
        assertEquals(listOf(listOf<Byte>(7, 8), "flaky", "down"), results)
    }
}
