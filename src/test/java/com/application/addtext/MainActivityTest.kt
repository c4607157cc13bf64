/*
 * Robolectric tests that drive MainActivity as Dart would, calling its five channels through send
 * and then checking preferences, window flags, the resulting intent or written files. Each test
 * starts a fresh activity through launch. The share tests build their intent with share and read
 * the handled key back from the addtext_share preferences. GPU limits come from ShadowGLES20's
 * static fields, so a test sets them before asking. Image tests write their files under a per-test
 * TemporaryFolder.
 */
package com.application.addtext

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import gpu.ShadowGLES20
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("addtext_share", Context.MODE_PRIVATE)
    private val uri = Uri.parse("content://media/1")

    /**
     * With a non-null saved Bundle the activity is set up as if restored from saved state;
     * setClass mutates the given intent to target MainActivity.
     */
    private fun launch(intent: Intent? = null, saved: Bundle? = null): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent?.setClass(app, MainActivity::class.java))
        return (if (saved == null) controller.setup() else controller.setup(saved)).get()
    }

    private fun share() = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)

    @Test
    fun handledShareIsNotReplayed() {
        assertNull(launch(share()).send("addtext/share", "launchShareHandled"))
        assertEquals("android.intent.action.SEND|$uri", prefs.getString("handled_launch_share", null))

        // Relaunching the same share from history comes back rewritten as a launcher MAIN intent,
        // as does a launch restored from a Bundle.
        val fromHistory = launch(share().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).intent
        assertEquals(Intent.ACTION_MAIN, fromHistory.action)
        assertEquals(setOf(Intent.CATEGORY_LAUNCHER), fromHistory.categories)
        assertEquals(Intent.ACTION_MAIN, launch(share(), Bundle()).intent.action)

        // A fresh share launch keeps SEND and leaves no handled key behind.
        assertEquals(Intent.ACTION_SEND, launch(share()).intent.action)
        assertNull(prefs.getString("handled_launch_share", null))
    }

    @Test
    fun sendMultipleKeyKeepsUriOrder() {
        val second = Uri.parse("content://media/2")
        launch(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(second, uri)))
            .send("addtext/share", "launchShareHandled")
        // The key joins the action and each stream uri with '|' in extra order, so second precedes
        // uri.
        assertEquals("android.intent.action.SEND_MULTIPLE|$second|$uri", prefs.getString("handled_launch_share", null))
    }

    @Test
    fun manifestTakesImageShares() {
        // Resolution goes through the package manager, so this checks the manifest's filter for
        // image/png shares.
        val info = app.packageManager.resolveActivity(share().setPackage(app.packageName), 0)!!
        assertEquals(MainActivity::class.java.name, info.activityInfo.name)
    }

    @Test
    fun keepOnSetsAndClearsTheFlag() {
        val activity = launch()
        activity.send("addtext/screen", "keepOn", true)
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.send("addtext/screen", "keepOn", false)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun lastExitInMegabytes() {
        val activity = launch()
        // With no recorded exit the answer is null.
        assertNull(activity.send("addtext/memory", "lastExit"))
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
            .setReason(3).setImportance(400).setTimestamp(1234).setPss(153600).setRss(205000).build())
        // Sizes come back as whole megabytes: 153600 / 1024 = 150, 205000 / 1024 ≈ 200.2 gives
        // 200, and 8589934592 / 1048576 = 8192.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8589934592 })
        assertEquals(mapOf<String, Any>("reason" to 3, "importance" to 400, "timestamp" to 1234L, "pssMb" to 150, "rssMb" to 200, "totalMemMb" to 8192),
            activity.send("addtext/memory", "lastExit"))
    }

    @Test
    fun maxTextureSizeIsTheSmallestPositiveLimit() {
        val activity = launch()
        // Each case is (texture, renderbuffer) to answer: the smaller positive limit wins, a 0 is
        // ignored (16384 and 0 give 16384), and two zeros give null.
        for ((limits, answer) in listOf(16384 to 8192 to 8192, 16384 to 0 to 16384, 0 to 0 to null)) {
            ShadowGLES20.maxTextureSize = limits.first
            ShadowGLES20.maxRenderbufferSize = limits.second
            assertEquals(answer, activity.send("addtext/gpu", "maxTextureSize"))
        }
    }

    @Test
    fun imagesAreCheckedAndConverted() {
        val png = tmp.newFile("a.png")
        png.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The name ends in .jpg, but the head matches none of the recognised signatures, so
        // needsConvert, going by bytes, answers true.
        val heic = tmp.newFile("b.jpg").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypheic".toByteArray()) }
        val out = File(tmp.root, "c.jpg").path
        val activity = launch()
        assertEquals(false, activity.send("addtext/image", "needsConvert", mapOf("path" to png.path)))
        assertEquals(true, activity.send("addtext/image", "needsConvert", mapOf("path" to heic.path)))

        assertEquals(out, activity.send("addtext/image", "convert", mapOf("path" to png.path, "out" to out)))
        assertEquals(false, activity.send("addtext/image", "needsConvert", mapOf("path" to out)))
        // The converted JPEG keeps the 30 x 20 size.
        val jpeg = BitmapFactory.decodeFile(out)
        assertEquals(30 to 20, jpeg.width to jpeg.height)
    }

    @Test
    fun imageErrors() {
        val activity = launch()
        // Errors arrive as code image plus a message naming the missing argument.
        assertEquals("error image path がない", activity.send("addtext/image", "needsConvert", mapOf<String, String>()))
        // The missing out is reported rather than any file error.
        assertEquals("error image out がない", activity.send("addtext/image", "convert", mapOf("path" to "a.png")))
        assertEquals("notImplemented", activity.send("addtext/image", "rotate", mapOf("path" to "a.png")))
        // A missing file reports the exception's simple class name as the message.
        assertEquals("error image FileNotFoundException", activity.send("addtext/image", "needsConvert", mapOf("path" to "/nonexistent.png")))
    }
}
