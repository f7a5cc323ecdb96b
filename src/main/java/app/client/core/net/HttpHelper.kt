package app.client.core.net

import app.client.core.util.AppManager

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpHelper {
    interface DownloadCallback {
        fun onStart()

        fun onProgress(progress: Int)

        fun onFinish(path: String?)

        fun onFailure()
    }

    // Sends action to the stored API domain (a POST of params as JSON when given); answers on the main thread
    fun request(action: String, params: JSONObject?, callback: NetDataCallback) {
        val domain = AppManager.getString("KEY_DOMAIN_URL").ifEmpty { ApiConfig.DOMAINS[0] }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val conn = URL(domain + action).openConnection() as HttpURLConnection
                if (params != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(params.toJSONString().toByteArray()) }
                }
                val code = conn.responseCode
                if (code == 200) {
                    val json = JSON.parseObject(conn.inputStream.bufferedReader().use { it.readText() })
                    withContext(Dispatchers.Main) { callback.updataNetData(json) }
                } else {
                    // A non-200 status goes to onFailure with the error body parsed as JSON. The
                    // argument is null when that body is absent or is not JSON, as with a
                    // plain-text 404 page.
                    val json = runCatching { JSON.parseObject(conn.errorStream?.bufferedReader()?.use { it.readText() }) }
                    withContext(Dispatchers.Main) { callback.onFailure(json.getOrNull()) }
                }
            } catch (e: Exception) {
                // Connection errors such as a refused port end here, and so does a 200 body that
                // isn't JSON.
                withContext(Dispatchers.Main) { callback.onError(e) }
            }
        }
    }

    // Writes the body of url to path, reporting percent progress; answers on the main thread
    fun toDownload(url: String, path: String, callback: DownloadCallback) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { callback.onStart() }
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // A non-200 status becomes an IOException, so it reaches onFailure before any file
                // is created.
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                val total = conn.contentLengthLong
                var done = 0L
                var percent = -1
                conn.inputStream.use { input ->
                    FileOutputStream(path).use { out ->
                        val buffer = ByteArray(8192)
                        var n = input.read(buffer)
                        while (n >= 0) {
                            out.write(buffer, 0, n)
                            done += n
                            // Reports only when the whole percent changes: reads reaching 8192,
                            // 16384 and 20000 bytes of a 20000-byte body give 40, 81 and 100. An
                            // unknown length (-1) gives no progress at all.
                            if (total > 0 && done * 100 / total != percent.toLong()) {
                                percent = (done * 100 / total).toInt()
                                val progress = percent
                                withContext(Dispatchers.Main) { callback.onProgress(progress) }
                            }
                            n = input.read(buffer)
                        }
                    }
                }
                withContext(Dispatchers.Main) { callback.onFinish(path) }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) { callback.onFailure() }
            }
        }
    }
}
