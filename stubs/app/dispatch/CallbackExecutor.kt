/* Stand-in for Flutter's Dart callback: what a background engine would run (assets, bundle, callback). */
package app.dispatch

import android.content.res.AssetManager
import io.flutter.view.FlutterCallbackInformation

class CallbackExecutor(
    val assets: AssetManager,
    val bundlePath: String,
    val callbackInformation: FlutterCallbackInformation,
    val kind: Int,
)
