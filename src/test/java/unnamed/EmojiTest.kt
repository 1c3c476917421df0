/*
 * Robolectric checks on the emoji editing helpers around an EditText. The text helper follows the
 * emojiCompatEnabled style attribute by adding its watcher's init callback to EmojiRegistry or
 * removing it. It adds spans only once metadata is loaded and the helper is enabled. The wrapped
 * key listener and the wrapped input connection each delete a two-unit emoji span as one piece.
 * The glyph checker asks the paint once and keeps the answer in the metadata's glyphState.
 */
package unnamed

import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.btlabs.epiccash.mobile.R

@RunWith(RobolectricTestRunner::class)
class EmojiTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Two UTF-16 units, so in "ab" + smile + "c" the emoji occupies offsets 2 to 4.
     */
    private val smile = "\uD83D\uDE00"

    /**
     * Builds an empty FlatBuffers table, whose first int is the root offset from the buffer start;
     * adding it to position gives the table's absolute offset. Each call returns new metadata with
     * its own glyphState.
     */
    private fun metadata(): EmojiMetadata {
        val builder = FlatBufferBuilder()
        builder.startTable(0)
        builder.finish(builder.endTable())
        val buffer = builder.dataBuffer()
        return EmojiMetadata(MetadataItem(buffer, buffer.position() + buffer.getInt(buffer.position())))
    }

    /** "ab", an emoji span, "c", with the cursor right after the emoji. */
    private fun withSpan(text: Spannable): Spannable {
        // The selection at 4 puts the cursor on the span's end, where a backward delete meets it.
        text.setSpan(EmojiSpanCompat(metadata()), 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(text, 4)
        return text
    }

    @Test
    fun helperFollowsEmojiCompatEnabledAndSpansTextOnceLoaded() {
        val editText = EditText(context)
        val helper = PluginHandler(editText, 1)
        // Reaches into the helper's pairs to get its EmojiTextWatcher, so these casts must track
        // the helper's internal layout.
        val watcher = helper.second.let { (it as EmojiEditHelper).impl.second as EmojiTextWatcher }
        val registry = EmojiRegistry.getInstance()
        assertTrue(EditableFactoryCompat.instance != null)
        // Setting text while no metadata is loaded leaves the watcher's init callback waiting in
        // the registry.
        editText.setText("hi $smile")
        assertTrue(registry.initCallbacks.contains(watcher.initCallback))

        // Turning the attribute off disables the watcher and removes its callback, so the load
        // below adds no spans.
        helper.applyStyleAttributes(Robolectric.buildAttributeSet().addAttribute(R.attr.emojiCompatEnabled, "false").build(), 0)
        assertFalse(watcher.enabled)
        assertFalse(registry.initCallbacks.contains(watcher.initCallback))
        registry.load(mapOf(smile to metadata()))
        // The range 0 to 5 covers "hi " plus the two units of the emoji.
        assertEquals(0, editText.text.getSpans(0, 5, EmojiSpanCompat::class.java).size)

        // Re-enabling after the registry has loaded spans the existing text at once; the span
        // starts at 3, after "hi ".
        helper.setEmojiEnabled(true)
        val span = editText.text.getSpans(0, 5, EmojiSpanCompat::class.java).single()
        assertEquals(3, editText.text.getSpanStart(span))
    }

    @Test
    fun keyListenerDeletesAWholeSpan() {
        val helper = PluginHandler(EditText(context), 1)
        // A null listener gives null, and a digits listener is returned unwrapped.
        assertNull(helper.wrapKeyListener(null))
        val digits = DigitsKeyListener.getInstance("0123")
        assertSame(digits, helper.wrapKeyListener(digits))
        val wrapped = helper.wrapKeyListener(TextKeyListener.getInstance())!!
        // An already wrapped listener is returned as is, not wrapped a second time.
        assertSame(wrapped, helper.wrapKeyListener(wrapped))

        val text = withSpan(SpannableStringBuilder("ab${smile}c")) as SpannableStringBuilder
        // One DEL at offset 4 removes both units of the span, leaving "abc".
        assertTrue(wrapped.onKeyDown(null, text, KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)))
        assertEquals("abc", text.toString())
    }

    @Test
    fun inputConnectionDeletesAWholeSpan() {
        val editText = EditText(context)
        val helper = PluginHandler(editText, 1)
        assertNull(helper.wrapInputConnection(null, EditorInfo()))
        editText.setText("ab${smile}c")
        withSpan(editText.text)
        val connection = helper.wrapInputConnection(BaseInputConnection(editText, true), EditorInfo())!!
        assertSame(connection, helper.wrapInputConnection(connection, EditorInfo()))
        // Asking to delete one unit before the cursor removes the whole two-unit span.
        assertTrue(connection.deleteSurroundingText(1, 0))
        assertEquals("abc", editText.text.toString())
    }

    @Test
    fun glyphCheckAsksThePaintOnceAndCaches() {
        val asked = ArrayList<String>()
        val paint = object : TextPaint() {
            // Records each string asked about and answers true, because add returns true.
            override fun hasGlyph(string: String): Boolean = asked.add(string)
        }
        val adapter = ActionModeCallbackAdapter(context, RecordingCallback(ArrayList()))
        val checker = PluginHandler(adapter, null, GlyphChecker(paint))
        val metadata = metadata()
        // Offsets 1 to 3 select the emoji in "a" + smile; a found glyph leaves glyphState at 2.
        assertTrue(checker.hasGlyphs("a$smile", 1, 3, metadata))
        assertEquals(2, metadata.glyphState)
        assertTrue(checker.hasGlyphs("a$smile", 1, 3, metadata))
        // The second call is answered from glyphState, so the paint was asked only once.
        assertEquals(listOf(smile), asked)
        val missing = metadata()
        // A plain TextPaint reports the glyph missing here, which leaves glyphState at 1.
        assertFalse(PluginHandler(adapter, null, GlyphChecker(TextPaint())).hasGlyphs(smile, 0, 2, missing))
        assertEquals(1, missing.glyphState)
    }
}
