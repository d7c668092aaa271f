package com.priratra.bees

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The answer to one call, as the Dart side receives it, written out as text. */
class Reply : MethodChannel.Result {
    var text = "no reply yet"
        private set
    var value: Any? = null
        private set

    override fun success(result: Any?) {
        value = result
        text = "$result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }

    override fun toString() = text
}

/** Sends one call through the messenger, as the Dart side of [channel] would. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    Reply().also { send(channel, MethodCall(method, arguments), it) }
