/*
 * Holds app-wide state: the Application behind the shared preferences, the activity whose WebView
 * runs page scripts, and the VPN state shown to the page. Preference calls need app to be set, and
 * runJs drops its script until initialize has stored the activity. checkDomain probes candidate
 * API domains off the main thread and stores the first that answers. HttpHelper.request then reads
 * that stored domain.
 */
package app.client.core.util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView

import app.client.core.net.ApiConfig

import com.elnodex.android.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object AppManager {
    lateinit var app: Application
    private var activity: MainActivity? = null
    private var vpnState = 0

    interface Callback {
        fun onSuccess()

        fun error(msg: String)
    }

    fun initialize(app: Application, activity: MainActivity) {
        this.app = app
        this.activity = activity
    }

    fun getKv(): SharedPreferences? {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String {
        return getKv()?.getString(key, "") ?: ""
    }

    fun putString(key: String, value: String) {
        getKv()?.edit()?.putString(key, value)?.apply()
    }

    // 0 off, 1 connecting, 3 on
    fun setVpnState(state: Int) {
        vpnState = state
    }

    fun notifyState(webview: WebView?) {
        runJs(webview, "s2c.vpnState($vpnState)")
    }

    // Runs js in the given WebView, or in the activity's when it is null, on the main thread
    fun runJs(webview: WebView?, js: String) {
        val activity = activity ?: return
        activity.runOnUiThread { (webview ?: activity.getWebview()).loadUrl("javascript:$js") }
    }

    // The first candidate domain (the stored one first after the first use) that gives any HTTP answer is stored
    fun checkDomain(firstUse: Boolean, callback: Callback) {
        // Copied, so putting the stored domain first leaves ApiConfig.DOMAINS unchanged.
        val domains = ArrayList(ApiConfig.DOMAINS)
        if (!firstUse) {
            domains.add(0, getString("KEY_DOMAIN_URL"))
        }
        GlobalScope.launch(Dispatchers.IO) {
            // Domains are tried one at a time. An unreachable one can cost up to 10 s (5 s to
            // connect, 5 s to read) before the next is tried.
            val domain = domains.firstOrNull { answers(it) }
            withContext(Dispatchers.Main) {
                // On failure the stored domain stays as it was. Both outcomes are delivered on the
                // main thread.
                if (domain != null) {
                    putString("KEY_DOMAIN_URL", domain)
                    callback.onSuccess()
                } else {
                    callback.error("no API domain answers")
                }
            }
        }
    }

    private fun answers(domain: String): Boolean {
        try {
            val conn = URL(domain).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Any status counts as an answer, even 404 or 500. Only an IOException, such as a
            // refused connection or a timeout, rejects the domain.
            conn.responseCode
            conn.disconnect()
            return true
        } catch (e: IOException) {
            return false
        }
    }
}
