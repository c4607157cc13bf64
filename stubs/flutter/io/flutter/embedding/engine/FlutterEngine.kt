/*
 * Stand-in for Flutter's embedding (FlutterEngine and its DartExecutor): holds only the messenger
 * that carries the method channels. No Dart VM runs here.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
