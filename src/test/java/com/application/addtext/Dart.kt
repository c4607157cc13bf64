/*
 * Stands in for Dart in tests: it sends a call through the engine's messenger, keeps whichever
 * answer comes, and idles the main looper until one arrives.
 */
package com.application.addtext

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Dart 側の代わり: channel を呼び、返答が来るまで main looper を回す */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Any? {
    // A fresh sentinel, so a null success still counts as a reply.
    val none = Any()
    var reply: Any? = none
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
        override fun notImplemented() { reply = "notImplemented" }
    })
    // Gives up after 1000 rounds of 5 ms sleep plus an idle.
    repeat(1000) {
        if (reply !== none) return reply
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("$channel $method: 返答がない")
}
