package app.client.core

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

import app.googlepay.GooglePayManager

// The page's "Android" object; its calls arrive off the main thread
class JsBridge(private val activity: Activity) {
    @JavascriptInterface
    fun onBack() {
        // The page calls this when it has no s2c to go back through, as the back test shows.
        activity.finish()
    }

    @JavascriptInterface
    fun connect() {
        // 3 here and 4 in disconnect are keys that the activity's receiver acts on.
        send(3)
    }

    @JavascriptInterface
    fun disconnect() {
        send(4)
    }

    @JavascriptInterface
    fun pay(productId: String) {
        // Posted to the main thread because bridge calls arrive off it.
        activity.runOnUiThread { GooglePayManager.getInstance().startPurchase(mapOf("ProductId" to productId)) }
    }

    // The activity's receiver does the work on the main thread
    private fun send(key: Int) {
        activity.sendBroadcast(Intent("com.elnodex.android.action.activity").putExtra("key", key))
    }
}
