package app.client.core.util

import android.content.Context
import android.content.Intent

object TaskHelper {
    // Sends a command to the VPN service: 10 asks for its state, 4 stops it
    fun sendToService(ctx: Context, key: Int, value: String) {
        val intent = Intent("com.elnodex.android.action.service")
        intent.putExtra("key", key)
        intent.putExtra("value", value)
        // Nothing here waits for a reply or checks that one comes.
        ctx.sendBroadcast(intent)
    }
}
