// Stand-in for the Flutter engine's BinaryMessenger: keeps the handler that each channel set and
// delivers a call to it by channel name, answering as the engine does when a handler throws or a
// channel has none.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }
}
