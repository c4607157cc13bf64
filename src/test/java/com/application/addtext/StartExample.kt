/*
 * Launches MainActivity with a share of the file given by -Dimage and calls each channel the way
 * Dart would, printing every answer. A low-memory exit is recorded first so that lastExit has
 * something to report. The GPU limits are set before maxTextureSize is asked. Conversion runs only
 * when needsConvert answers true. A last launch from history shows what intent the activity is
 * left with.
 */
package com.application.addtext

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import gpu.ShadowGLES20
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/**
 * アプリの起動例: -Dimage=<file> の共有で MainActivity を起動し、Dart 側として 5 つの channel を呼ぶ
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Made absolute so the file uri is absolute and parentFile is non-null for the converted
        // output.
        val image = File(System.getProperty("image") ?: error("-Dimage=<file> がない")).absoluteFile
        // 前回の終了を OS と同じく記録しておく
        val am = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Recorded under the process name com.application.addtext; 153600 and 204800 come back as
        // 150 and 200 MB.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("com.application.addtext").setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
            .setTimestamp(System.currentTimeMillis()).setPss(153600).setRss(204800).build())
        val share = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        println("launchShareHandled: " + activity.send("addtext/share", "launchShareHandled"))
        println("lastExit: " + activity.send("addtext/memory", "lastExit"))
        // The smaller positive limit is the answer, so this prints 8192.
        ShadowGLES20.maxTextureSize = 16384
        ShadowGLES20.maxRenderbufferSize = 8192
        println("maxTextureSize: " + activity.send("addtext/gpu", "maxTextureSize"))
        println("keepOn true: " + activity.send("addtext/screen", "keepOn", true))
        val needsConvert = activity.send("addtext/image", "needsConvert", mapOf("path" to image.path))
        println("needsConvert: $needsConvert")
        // send returns Any?, and an error string or null also skips conversion.
        if (needsConvert == true) {
            // The output sits beside the input, e.g. /x/photo.heic gives /x/photo-converted.jpg.
            val out = File(image.parentFile, image.nameWithoutExtension + "-converted.jpg").path
            println("convert: " + activity.send("addtext/image", "convert", mapOf("path" to image.path, "out" to out)))
        }
        // A copy of the same share flagged as from history, which MainActivityTest expects to come
        // back as MAIN.
        val replay = Intent(share).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        println("履歴から再起動: " + Robolectric.buildActivity(MainActivity::class.java, replay).setup().get().intent)
    }
}
