package com.elnodex.android

import android.os.Looper

import app.client.core.JsBridge
import app.client.core.net.ApiConfig
import app.client.core.util.AppManager
import app.googlepay.GooglePayManager

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.net.ServerSocket

// A URL on this machine where nothing listens
fun deadUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

// Points the API setting at url, forgets the last run's billing manager and optionally stores a domain
fun pointApiAt(url: String, storedDomain: String = "") {
    ApiConfig.DOMAINS = arrayListOf(url)
    ApiConfig.PORT_URL = url
    // Cleared so that the next test's manager starts fresh.
    GooglePayManager.instance = null
    // Must be set before putString, which reads preferences through app.
    AppManager.app = RuntimeEnvironment.getApplication()
    // The default "" reads as no stored domain.
    AppManager.putString("KEY_DOMAIN_URL", storedDomain)
}

/**
 * setup drives create, start and resume.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun page(activity: MainActivity): String? = shadowOf(activity.getWebview()).lastLoadedUrl

/**
 * The object the page reaches under the name Android.
 */
fun bridge(activity: MainActivity) = shadowOf(activity.getWebview()).getJavascriptInterface("Android") as JsBridge

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Runs the main looper until condition holds; background threads and real-time timers go on meanwhile
fun waitUntil(condition: () -> Boolean) {
    // Fails after 10 s of wall-clock time.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        // Runs whatever background threads have posted to the main looper.
        idle()
    }
}
