/*
 * Stand-in for Flutter's embedding (FlutterActivity): an Activity whose onCreate creates the
 * engine, keeps it, and hands it to configureFlutterEngine. No Flutter UI or Dart runs here.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** onCreate で生成した engine。Dart 側はこの messenger から channel を呼ぶ */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
