// Stand-in for Flutter's embedding, which no registry serves: it carries the Dart side's method
// calls to the handler set on their channel, with no encoding in between.
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** The Dart side's way in: delivers [call] on [channel]; the reply comes through [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        // Handler exceptions reach the sender; Flutter's channel replies with an error instead.
        handler.onMethodCall(call, result)
    }
}
