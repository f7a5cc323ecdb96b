package com.elnodex.android

import android.content.Intent

import app.client.core.util.AppManager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Starts the app in its host here (README): MainActivity as the launcher builds it, against the API
// server that ApiConfig names. Not one of the tests: run it by name with -Dtest=StartApp.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Built with the launcher intent, as the system starts the app.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup drives create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Returns once any page has loaded; waitUntil fails after 10 s.
        waitUntil { page(activity) != null }
        println("page: ${page(activity)}, API domain: ${AppManager.getString("KEY_DOMAIN_URL")}")
    }
}
