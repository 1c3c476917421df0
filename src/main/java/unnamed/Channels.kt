/*
 * Routes channel traffic through a plain map. Channels register handlers under their name in
 * MessengerBinding, and callers fetch a handler by that name and invoke it directly.
 * EventChannelLink and MessageChannel both write into the same map, so the last handler set for a
 * name replaces any earlier one, whatever its kind. MessageCodecImpl turns strings into UTF-8
 * buffers and back for MessageChannel.
 */
package unnamed

import java.nio.ByteBuffer

/**
 * The app's in-process messenger, where the Flutter engine's would be: one handler per channel
 * name. The Dart side looks the handlers up in [handlers].
 */
class MessengerBinding {
    @JvmField
    val handlers: MutableMap<String, Any?> = HashMap()

    fun setMessageHandler(channel: String, handler: Any?) {
        // Null unregisters the name; any other handler replaces what was there.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

/** A named channel on the messenger. Kind 0 is the event stream, 1 a method channel. */
class EventChannelLink(
    @JvmField val messenger: MessengerBinding,
    @JvmField val name: String,
    @JvmField val kind: Int
) {
    /**
     * Both setters write the one slot of this name, so setting a stream handler replaces a method
     * handler and the reverse.
     */
    fun setStreamHandler(handler: EventStreamHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    fun setMethodCallHandler(handler: MethodCallListener?) {
        messenger.setMessageHandler(name, handler)
    }
}

interface MethodCallListener {
    fun onMethodCall(call: MethodInvocation, result: MethodResultSink)
}

interface EventStreamHandler {
    fun setCallback(sink: EventSinkCallback?)

    fun onCancel()
}

interface BinaryMessageListener {
    fun onMessage(buffer: ByteBuffer?, reply: BinaryReplyCallback)
}

interface MessageReply {
    fun replySuccess(message: Any?)
}

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments must be a Map or null. Null gives null for every key, and any other type throws
     * ClassCastException.
     */
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

interface MethodResultSink {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

fun interface EventSinkCallback {
    fun success(event: Any?)
}

fun interface BinaryReplyCallback {
    fun reply(reply: ByteBuffer?)
}

/** Registers a PluginHandler (first = the handler, second = this channel) as the listener. */
class MessageChannel(
    @JvmField val messenger: MessengerBinding,
    @JvmField val name: String,
    @JvmField val codec: MessageCodecImpl
) {
    fun setMessageHandler(handler: MessageHandlerImpl?) {
        // The registered listener is a PluginHandler built from handler, kind 12 and this channel.
        // The test shows it answering binary messages through the codec and replying null when the
        // handler throws.
        messenger.setMessageHandler(name, if (handler == null) null else PluginHandler(handler, 12, this))
    }
}

fun interface MessageHandlerImpl {
    fun handleMessage(message: Any?, reply: MessageReply)
}

/** UTF-8 strings; null stays null both ways. */
class MessageCodecImpl {
    /**
     * Non-string messages throw ClassCastException; "héllo" encodes to 6 bytes because é takes two
     * in UTF-8.
     */
    fun encodeMessage(message: Any?): ByteBuffer? =
        if (message == null) null else ByteBuffer.wrap((message as String).toByteArray(Charsets.UTF_8))

    fun decodeMessage(buffer: ByteBuffer?): Any? {
        if (buffer == null) return null
        // Reads only from position to limit, leaving the buffer's position at its limit.
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
