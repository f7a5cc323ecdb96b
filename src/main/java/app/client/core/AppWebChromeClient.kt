/*
 * Extends WebChromeClient for an activity without overriding any of its callbacks.
 */
package app.client.core

import android.app.Activity
import android.webkit.WebChromeClient

class AppWebChromeClient(activity: Activity) : WebChromeClient()
