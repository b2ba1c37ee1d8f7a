/* Stand-in for the Flutter loader's application info. */
package io.flutter.embedding.engine.loader

class FlutterApplicationInfo(@JvmField val flutterAssetsDir: String)
