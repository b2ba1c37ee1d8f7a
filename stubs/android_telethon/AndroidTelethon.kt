/*
 * Stand-in for the embedded Python module android_telethon and the Telegram service behind it.
 * Each function takes the JSON text of its arguments and answers JSON built from them, never
 * echoing apiHash, sessionString or vaultKey; download writes the file at targetPath.
 */
package android_telethon

import com.chaquo.python.PyException
import java.io.File
import org.json.JSONObject

object AndroidTelethon {
    private val secrets = setOf("apiHash", "sessionString", "vaultKey")
    private val functions = setOf(
        "status", "send_code", "sign_in", "password", "qr_login_start", "qr_login_password",
        "qr_login_poll", "qr_login_cancel", "resolve", "media_info", "download", "clear_session",
        "cancel_download",
    )

    fun call(name: String, json: String): String {
        if (name !in functions) {
            throw PyException("AttributeError: module 'android_telethon' has no attribute '$name'")
        }
        val args = JSONObject(json)
        val answer = JSONObject().put("ok", true).put("function", name)
        for (key in args.keys()) if (key !in secrets) answer.put(key, args.get(key))
        when (name) {
            "status" -> answer.put("authorized", args.optString("sessionString").isNotEmpty())
            "download" -> {
                val url = args.optString("telegramUrl")
                if (!url.startsWith("https://t.me/")) throw PyException("ValueError: not a Telegram link: $url")
                val target = File(args.getString("targetPath"))
                target.parentFile?.mkdirs()
                target.writeText("Telegram media of $url\n")
                answer.put("path", target.path).put("size", target.length())
            }
        }
        return answer.toString()
    }
}
