/*
 * Hosts the Flutter UI and registers five method channels (share, memory, gpu, screen, image)
 * whose handlers live in the companion and receive the activity as self. Image conversion and the
 * EGL texture query run on their own single-thread executors and post replies through a
 * main-looper Handler, while the other channels answer inline. Share handling spans launches:
 * extractShareKey turns a share intent into an action|uri key, Dart's launchShareHandled stores
 * that key in preferences, and onCreate compares against it before super.onCreate so a restored or
 * history-launched activity does not present the same share again.
 */
package com.application.addtext

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import image.ImageConverter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Flutter の各 MethodChannel (share / memory / gpu / screen / image) を登録するメイン Activity
 */
class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Preference key holding the action|uri key of the last launch share that Dart reported as
         * handled.
         */
        private const val KEY_HANDLED_LAUNCH_SHARE = "handled_launch_share"

        // 画像処理専用ワーカースレッド
        private val imageExecutor = Executors.newSingleThreadExecutor()

        // EGL によるテクスチャ上限問い合わせ専用ワーカースレッド
        private val gpuExecutor = Executors.newSingleThreadExecutor()

        // バックグランドでの処理結果をメイン（UI）thread 上の結果へ切り戻すための Handler
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * 画像処理 Channel (addtext/image) の handler。needsConvert / convert を受け付ける
         */
        private fun handleImageCall(call: MethodCall, result: MethodChannel.Result) {
            val path = call.argument<String>("path")
            // The path check runs before the method-name check, so a call with an unknown method
            // and no path gets an error rather than notImplemented.
            if (path == null) {
                result.error("image", "path がない", null)
                return
            }
            val out = call.argument<String>("out")
            if (call.method == "convert" && out == null) {
                result.error("image", "out がない", null)
                return
            }
            // Only these two methods reach the executor, and only after their arguments have been
            // validated.
            if (call.method != "needsConvert" && call.method != "convert") {
                result.notImplemented(); return
            }
            // I/O とも重い処理はバックグランドで、結果のみメイン thread へ戻す
            imageExecutor.execute { runImageTask(call, path, out, result) }
        }

        /**
         * Runs on the single image thread, so image jobs execute one at a time in arrival order;
         * the reply is posted to the main looper because Flutter results are answered on the
         * platform thread.
         */
        private fun runImageTask(call: MethodCall, path: String, out: String?, result: MethodChannel.Result) {
            try {
                // 負荷の高い対応をバックグランド（専用スレッド）で実行
                val value: Any = if (call.method == "convert") ImageConverter.convert(path, out!!) else ImageConverter.needsConvert(path)
                mainHandler.post { replyImageResult(result, value) }
            } catch (e: Throwable) {
                // Catching Throwable means errors, not just exceptions, still produce a reply, so
                // the Dart call never waits forever.
                mainHandler.post { reportImageError(result, e) }
            }
        }

        private fun reportImageError(result: MethodChannel.Result, e: Throwable) {
            // 例外はクラス名だけをエラーとして返す
            result.error("image", e.javaClass.simpleName, null)
        }

        private fun replyImageResult(result: MethodChannel.Result, value: Any) {
            result.success(value)
        }

        /** 共有 Intent (addtext/share) の handler */
        private fun handleShareCall(self: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // launchShareHandled takes no arguments and recomputes the key from the activity's
            // current intent; a null key leaves the stored value unchanged.
            when (call.method) {
                "launchShareHandled" -> {
                    // 起動時の共有 intent を処理済みとして記録する
                    val key = self.extractShareKey(self.intent)
                    if (key != null) {
                        // apply writes asynchronously, and success is returned without waiting for
                        // the write.
                        self.sharePrefs.edit().putString(KEY_HANDLED_LAUNCH_SHARE, key).apply()
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        /** 直前の App exit 情報を取得する (addtext/memory) */
        private fun handleMemoryCall(self: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            try {
                // getLastExitInfo returns null both below API 30 and when no exit record exists,
                // so Dart sees null in either case.
                when (call.method) {
                    // 直前 App exit 情報を返す。API 29 以下では null。
                    "lastExit" -> result.success(self.getLastExitInfo())
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("memory", e.toString(), null)
            }
        }

        /**
         * GPU の最大テクスチャサイズを取得する (addtext/gpu)。
         * 問い合わせは専用スレッドで行い、結果はメイン thread へ戻す
         */
        private fun handleGpuCall(self: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // The EGL work is queued on its own thread so it neither blocks the UI thread nor
            // waits behind image jobs.
            when (call.method) {
                "maxTextureSize" -> gpuExecutor.execute { queryMaxTextureSizeInBackground(self, result) }
                else -> result.notImplemented()
            }
        }

        /**
         * Any Throwable and every early exit inside queryMaxTextureSize become null, so Dart
         * cannot tell a failure from an unsupported query.
         */
        private fun queryMaxTextureSizeInBackground(self: MainActivity, result: MethodChannel.Result) {
            // EGL / GL の例外はすべて null として返す
            val value = try { self.queryMaxTextureSize() } catch (e: Throwable) { null }
            mainHandler.post { replyMaxTextureSize(result, value) }
        }

        private fun replyMaxTextureSize(result: MethodChannel.Result, value: Int?) {
            result.success(value)
        }

        /** 画面常時点灯の ON/OFF (addtext/screen) */
        private fun handleScreenCall(self: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "keepOn" -> {
                    try {
                        // Only a Boolean true adds the flag; false, null or any other argument
                        // type clears it.
                        if (call.arguments as? Boolean == true) {
                            self.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            self.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("screen", e.javaClass.simpleName, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }


    /**
     * 状態復元でも履歴からの起動でもなく、共有 URI を含む intent かどうか
     */
    private fun isPendingShare(intent: Intent?, isSavedState: Boolean): Boolean =
        intent != null && !isSavedState && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 &&
                extractShareKey(intent) != null

    /**
     * 処理済みの共有 intent を再処理しないようにする
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated from saved state.
        val isSavedState = (savedInstanceState != null)
        // For example, a SEND of URI U is stored as SEND|U, and after a restore the same intent
        // matches and is replaced by a plain MAIN/LAUNCHER intent. A fresh share instead clears
        // the stored key, so that identical content shared again later is not mistaken for a
        // replay.
        if (isAlreadyHandled(intent, isSavedState)) {
            // 既に処理済みの launch Intent のため、論理的に「素の launch」として設定する
            setIntent(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(this, MainActivity::class.java)
            )
        } else if (isPendingShare(intent, isSavedState)) {
            // 新しい共有 intent なので処理済みの記録を消す
            sharePrefs.edit().remove(KEY_HANDLED_LAUNCH_SHARE).apply()
        }
        // The intent is swapped before super.onCreate, so the activity's intent already holds the
        // replacement when setup runs.
        super.onCreate(savedInstanceState)
    }

    /**
     * 直前のプロセス終了情報と端末の総メモリを返す（メモリ量は MB 単位）
     */
    private fun getLastExitInfo(): Map<String, Any>? {
        // Below API 30 the method is not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null  // getHistoricalProcessExitReasons は API 30+ 必須
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // pid 0 selects every process of this package and maxNum 1 keeps the newest record; with
        // no history the method returns null.
        val info = am.getHistoricalProcessExitReasons(packageName, 0, 1).firstOrNull() ?: return null
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // pss and rss are in kilobytes and totalMem in bytes, all truncated to whole megabytes: a
        // pss of 153600 gives 150, and a totalMem of 8589934592 gives 8192.
        return mapOf(
            "reason" to info.reason,
            "importance" to info.importance,
            "timestamp" to info.timestamp,
            "pssMb" to (info.pss / 1024L).toInt(),
            "rssMb" to (info.rss / 1024L).toInt(),
            "totalMemMb" to (mi.totalMem / (1024L * 1024L)).toInt(),
        )
    }

    /**
     * GPU の最大テクスチャ 1 辺 (GL_MAX_TEXTURE_SIZE / GL_MAX_RENDERBUFFER_SIZE のうち正の値の最小) を EGL から取得する。
     * 専用の display / context / surface を生成/破棄し、取得できなければ null を返す
     */
    private fun queryMaxTextureSize(): Int? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) return null
        val version = IntArray(2)
        // The two slots of version receive the EGL major and minor numbers.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
        val configAttribs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Asks for a single ES 2 config that supports pbuffer surfaces; a zero count means no
        // matching config exists.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) return null
        val config = configs[0] ?: return null  // 非 nullableアクセス
        val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        if (context == EGL14.EGL_NO_CONTEXT) return null
        // 1x1 の offscreen 用 Pbuffer surface（makeCurrent に surface 必須）
        val surfaceAttribs = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
        // The surface is created before the try block so that finally can tell whether it exists,
        // and the context is destroyed on every later path.
        val surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0)
        try {
            if (surface == EGL14.EGL_NO_SURFACE) return null
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return null
            val buf = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buf, 0)
            val maxTexture = buf[0]
            GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, buf, 0)
            val maxRenderbuffer = buf[0]  // 1 辺の上限は両者の小さい方以下
            // The non-positive values are dropped before taking the minimum: 16384 and 8192 give
            // 8192, 16384 and 0 give 16384, and two zeros give null.
            return listOf(maxTexture, maxRenderbuffer).filter { it > 0 }.minOrNull()
        } finally {
            // The context is unbound from this thread before it and the surface are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            // display は eglTerminate しない
        }
    }

    /**
     * SEND / SEND_MULTIPLE / VIEW intent の URI から「action|uri|...」形式の識別キーを作る。
     * URI が無い場合や例外時は null を返す
     */
    private fun extractShareKey(intent: Intent?): String? {
        if (intent == null) return null
        return try {
            // Each action reads its URIs from a different place; any other action yields an empty
            // list and so a null key.
            val uris: List<Uri> = when (intent.action) {
                // EXTRA_STREAM が無ければ先頭の clip item の URI を使う
                Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri)
                // EXTRA_STREAM is used whenever present, and the clip items are read only when it
                // is absent.
                Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: buildList {
                    // EXTRA_STREAM が無ければ clip item の URI を集める
                    val clip = intent.clipData
                    for (i in 0 until (clip?.itemCount ?: 0)) clip?.getItemAt(i)?.uri?.let { add(it) }
                }
                Intent.ACTION_VIEW -> listOfNotNull(intent.data)
                else -> emptyList()
            }
            // The key keeps URI order, for example SEND_MULTIPLE with U1 and U2 gives
            // "android.intent.action.SEND_MULTIPLE|U1|U2", so the same URIs in a different order
            // do not match.
            if (uris.isEmpty()) null else "${intent.action}|${uris.joinToString("|")}"
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A getter, so the preferences are looked up again on every access.
     */
    private val sharePrefs: SharedPreferences
        get() = getSharedPreferences("addtext_share", Context.MODE_PRIVATE)

    /**
     * 状態復元または履歴からの起動で、同じ共有 intent が既に処理済みかどうか
     */
    private fun isAlreadyHandled(intent: Intent?, isSavedState: Boolean): Boolean {
        if (intent == null) return false
        // Set when the launch comes from the recent-apps list and so replays an earlier intent.
        val launchedFromHistory = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        // A fresh launch that is neither restored nor from history is never treated as a
        // duplicate.
        if (!isSavedState && !launchedFromHistory) return false
        // It matches only when the key equals the stored one exactly; a null key or a missing
        // stored value gives false.
        return extractShareKey(intent)?.let { it == sharePrefs.getString(KEY_HANDLED_LAUNCH_SHARE, null) } ?: false
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The superclass setup runs before this activity's channels are added.
        super.configureFlutterEngine(flutterEngine)

        // Each handler captures this activity and passes it to the companion as self.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "addtext/share")
            .setMethodCallHandler { call, result -> handleShareCall(this@MainActivity, call, result) }

        // 直前 App exit 情報を取得(addtext/memory)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "addtext/memory")
            .setMethodCallHandler { call, result -> handleMemoryCall(this@MainActivity, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "addtext/gpu")
            .setMethodCallHandler { call, result -> handleGpuCall(this@MainActivity, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "addtext/screen")
            .setMethodCallHandler { call, result -> handleScreenCall(this@MainActivity, call, result) }

        // The image handler does not need the activity, so none is passed.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "addtext/image")
            .setMethodCallHandler { call, result -> handleImageCall(call, result) }
    }
}
