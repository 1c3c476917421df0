/*
 * Covers known emoji sequences in an EditText's text with spans, and makes deletes remove a whole
 * span. The EmojiRegistry singleton holds the sequences. Until load runs, EmojiTextWatcher queues
 * one callback that reprocesses the whole text when loading ends; after that each change runs
 * process directly. Key and IME deletes try PluginHandler.deleteSpanAtSelection before falling
 * back to the wrapped listener or connection. The rest hold metadata tables, styled attributes and
 * glyph checks.
 */
package unnamed

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.KeyListener
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import uk.btlabs.epiccash.mobile.R

/** The emoji helper of an EditText: its impl (kind 22) installs the watcher and editable factory. */
class EmojiEditHelper(editText: EditText) {
    @JvmField
    val impl: PluginHandler = PluginHandler(editText, 22)
}

/** The one registry of known emoji sequences, and the callbacks that wait for it to load. */
class EmojiRegistry private constructor() {
    /**
     * Guards loadState together with initCallbacks, so a callback is either queued before load
     * drains the list or run at once afterwards, never lost in between.
     */
    @JvmField
    val initLock: ReadWriteLock = ReentrantReadWriteLock()

    @JvmField
    val initCallbacks: MutableList<Runnable> = ArrayList()

    /**
     * Filled by load under the write lock.
     */
    private val emoji: MutableMap<String, EmojiMetadata> = HashMap()

    /**
     * Volatile, so getLoadState sees load's write without taking the lock.
     */
    @Volatile
    private var loadState: Int = LOAD_STATE_LOADING

    fun getLoadState(): Int = loadState

    /** Adds the known emoji, marks the registry loaded and runs the callbacks that waited. */
    fun load(known: Map<String, EmojiMetadata>) {
        val waiting: List<Runnable>
        initLock.writeLock().lock()
        try {
            emoji.putAll(known)
            loadState = LOAD_STATE_LOADED
            // The list is copied and cleared while locked, and the copies run after unlocking.
            // Callbacks thus never run under the lock, and one that registers another cannot
            // change the list being iterated.
            waiting = ArrayList(initCallbacks)
            initCallbacks.clear()
        } finally {
            initLock.writeLock().unlock()
        }
        waiting.forEach { it.run() }
    }

    /** Runs callback once loading has ended: later, or at once when it already has. */
    fun registerInitCallback(callback: Runnable) {
        initLock.writeLock().lock()
        try {
            // Tested under the lock load takes, so the state cannot turn loaded between this test
            // and the add.
            if (loadState == LOAD_STATE_LOADING) {
                initCallbacks.add(callback)
                return
            }
        } finally {
            initLock.writeLock().unlock()
        }
        // Runs on the caller's thread when loading has already ended.
        callback.run()
    }

    /** Covers each known emoji in text that has no span yet with an EmojiSpanCompat. */
    fun process(text: Spannable) {
        // Each sequence's occurrences are scanned left to right, the next search starting at end,
        // so overlapping repeats of one sequence are not matched. An occurrence touching an
        // existing EmojiSpanCompat is skipped, which keeps reprocessing from stacking spans. Known
        // "ab" in "abxab" gets spans at 0–2 and 3–5. Map iteration order decides which of two
        // overlapping sequences wins.
        for ((sequence, metadata) in emoji) {
            var start = text.indexOf(sequence)
            while (start >= 0) {
                val end = start + sequence.length
                if (text.getSpans(start, end, EmojiSpanCompat::class.java).isEmpty()) {
                    text.setSpan(EmojiSpanCompat(metadata), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                start = text.indexOf(sequence, end)
            }
        }
    }

    companion object {
        const val LOAD_STATE_LOADING: Int = 0
        const val LOAD_STATE_LOADED: Int = 1

        private val instance: EmojiRegistry = EmojiRegistry()

        @JvmStatic
        fun getInstance(): EmojiRegistry = instance
    }
}

/** While enabled, processes changed text once the registry is loaded, or waits for it to load. */
class EmojiTextWatcher(@JvmField val editText: EditText) : TextWatcher {
    @JvmField
    var enabled: Boolean = true

    @JvmField
    var initCallback: Runnable? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // While disabled, changes pass untouched and no callback is queued.
        if (!enabled) return
        val registry = EmojiRegistry.getInstance()
        if (registry.getLoadState() == EmojiRegistry.LOAD_STATE_LOADED) {
            registry.process(s)
        } else if (initCallback == null) {
            // The callback reads the state when it runs, after load has set it.
            val callback = Runnable { processText(editText, registry.getLoadState()) }
            initCallback = callback
            registry.registerInitCallback(callback)
        }
    }

    companion object {
        /** Reprocesses the whole text when the registry is loaded. */
        @JvmStatic
        fun processText(editText: EditText, loadState: Int) {
            if (loadState == EmojiRegistry.LOAD_STATE_LOADED) EmojiRegistry.getInstance().process(editText.editableText)
        }
    }
}

class EditableFactoryCompat : Editable.Factory() {
    companion object {
        @JvmField
        @Volatile
        var instance: Editable.Factory? = null

        @JvmField
        val LOCK: Any = Any()

        @JvmField
        var watcherClass: Class<*>? = null
    }
}

class EmojiSpanCompat(@JvmField val metadata: EmojiMetadata)

/** Deletes a whole emoji span on DEL and FORWARD_DEL, and otherwise delegates. */
class EmojiKeyListener(@JvmField val listener: KeyListener) : KeyListener by listener {
    override fun onKeyDown(view: View?, content: Editable, keyCode: Int, event: KeyEvent): Boolean {
        // True when deleteSpanAtSelection removed a span; the last argument is true only for
        // forward delete.
        val deleted = when (keyCode) {
            KeyEvent.KEYCODE_DEL -> PluginHandler.deleteSpanAtSelection(content, event, false)
            KeyEvent.KEYCODE_FORWARD_DEL -> PluginHandler.deleteSpanAtSelection(content, event, true)
            else -> false
        }
        // When a span was deleted, the wrapped listener never sees the key.
        return deleted || listener.onKeyDown(view, content, keyCode, event)
    }
}

/** An IME's one-character delete at an emoji span deletes the whole span. */
class EmojiInputConnection(info: EditorInfo, connection: InputConnection, @JvmField val editText: EditText) :
    InputConnectionWrapper(connection, false) {
    /**
     * Only a one-character delete is checked. Before 1 and after 0 acts like DEL, before 0 and
     * after 1 like FORWARD_DEL, and before 2 and after 0 goes straight to the wrapped connection.
     */
    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
        (beforeLength + afterLength == 1 && PluginHandler.deleteSpanAtSelection(
            editText.editableText, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL), afterLength == 1
        )) || super.deleteSurroundingText(beforeLength, afterLength)
}

/** glyphState: 0 not checked, 1 the paint cannot draw the sequence, 2 it can. */
class EmojiMetadata(private val item: MetadataItem) {
    @JvmField
    var glyphState: Int = 0

    fun metadataItem(): MetadataItem = item
}

/** A view of the metadata's flatbuffer table. */
class MetadataItem(buffer: ByteBuffer, position: Int) : Table() {
    /**
     * __reset points the table at position in buffer; it must run before the accessors below are
     * used.
     */
    init {
        __reset(position, buffer)
    }

    val buffer: ByteBuffer
        get() = bb

    val position: Int
        get() = bb_pos

    /**
     * Following flatbuffers, the result is the field's offset within the table, or 0 when the
     * vtable does not list the field.
     */
    fun offset(vtableOffset: Int): Int = __offset(vtableOffset)
}

class GlyphChecker(@JvmField val paint: Paint) {
    companion object {
        /**
         * One StringBuilder slot per thread, null until that thread sets one.
         */
        @JvmField
        val builderCache: ThreadLocal<StringBuilder> = ThreadLocal()
    }
}

class StyledAttributes private constructor(private val context: Context, private val array: TypedArray) {
    /** The drawable of attribute index when it names a resource, else null. */
    fun getDrawableIfKnown(index: Int): Drawable? {
        // 0 is never a valid resource id, so it stands for "not set" here.
        val id = array.getResourceId(index, 0)
        return if (id != 0) context.getDrawable(id) else null
    }

    fun recycle() {
        // The TypedArray must not be read after this.
        array.recycle()
    }

    companion object {
        @JvmStatic
        fun obtain(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): StyledAttributes =
            StyledAttributes(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
    }
}

/**
 * TEXT_VIEW is sorted before the append, so emojiCompatEnabled always lands at index 14, after the
 * 14 framework attributes.
 */
object StyleableAttrs {
    /** TextView attributes in ascending order, as obtainStyledAttributes needs; index 14 is emojiCompatEnabled. */
    @JvmField
    val TEXT_VIEW: IntArray = intArrayOf(
        android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
        android.R.attr.textColor, android.R.attr.textColorHint, android.R.attr.textColorLink,
        android.R.attr.textAppearance, android.R.attr.drawableTop, android.R.attr.drawableBottom,
        android.R.attr.drawableLeft, android.R.attr.drawableRight, android.R.attr.textAllCaps,
        android.R.attr.drawableStart, android.R.attr.fontFamily
    ).sortedArray() + R.attr.emojiCompatEnabled
}
