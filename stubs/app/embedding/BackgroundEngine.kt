/* Stand-in for the Flutter engine that runs background Dart (the host's part; runs no Dart). */
package app.embedding

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

class BackgroundEngine(context: Context, args: Array<String>?) {
    val engine = FlutterEngine(context, args)
    val messenger = engine.dartExecutor
}
