/*
 * Passes a tag and a message straight to Android's debug log.
 */
package app.client.core.util

import android.util.Log

object LogUtil {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
