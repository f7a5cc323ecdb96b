/*
 * Checks how the activity picks and updates its page against a local ApiServer on a free port. A
 * first start stores the answering domain, and a newer server version is downloaded, unzipped and
 * loaded. Versions already held are not fetched again. The tests also drive AppManager.checkDomain
 * and HttpHelper directly to check the order of tries and the failure reports. Tests that wait on
 * replies use waitUntil, since replies arrive on real threads.
 */
package com.elnodex.android

import app.client.core.net.ApiConfig
import app.client.core.net.HttpHelper
import app.client.core.net.NetDataCallback
import app.client.core.util.AppManager
import app.client.core.util.PathUtil
import app.client.core.util.ZipHelper

import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val bundled = "file:///android_asset/index.html"
    private lateinit var folder: File
    private lateinit var server: HttpServer
    private lateinit var url: String

    @Before
    fun setUp() {
        // Each test gets an empty folder, so getversion answers 404 until serve adds a zip.
        folder = Files.createTempDirectory("h5").toFile()
        server = ApiServer.start(folder, 0)
        url = "http://127.0.0.1:${server.address.port}/"
        // Stores no domain, as on a first start.
        pointApiAt(url)
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun serve(version: String) {
        // Each version is a zip named after it that holds one index.html. The server reports the
        // last zip by name, so 2.0.0 wins over 1.0.0.
        ZipOutputStream(FileOutputStream(File(folder, "$version.zip"))).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<p>$version</p>".toByteArray())
        }
    }

    /**
     * The URL the activity is expected to load for a downloaded version's index.html, under the
     * app's files folder.
     */
    private fun downloaded(version: String) = "file:///${PathUtil.getAndroiddatapath(false)}$version/index.html"

    @Test
    fun firstStartStoresDomainThenLoadsBundledPage() {
        val activity = launch()
        assertFalse(activity.supportActionBar!!.isShowing)
        waitUntil { page(activity) != null }
        assertEquals(bundled, page(activity))
        assertEquals(url, AppManager.getString("KEY_DOMAIN_URL"))
    }

    @Test
    fun laterStartLoadsDownloadedPageOnlyWhenItsFileExists() {
        pointApiAt(url, url)
        AppManager.putString("KEY_H5_VERSION", "2.0.0")
        // Only idle runs here, so the page is expected to be chosen without waiting on the
        // network. The stored version is passed over while its index.html is missing.
        assertEquals(bundled, page(launch().also { idle() }))

        File(PathUtil.getAndroiddatapath(false) + "2.0.0").mkdirs()
        File(PathUtil.getAndroiddatapath(false) + "2.0.0/index.html").writeText("<p>2.0.0</p>")
        assertEquals(downloaded("2.0.0"), page(launch().also { idle() }))
    }

    @Test
    fun newerServerVersionIsDownloadedUnzippedAndLoaded() {
        serve("2.0.0")
        val activity = launch()
        waitUntil { page(activity) == downloaded("2.0.0") }
        assertEquals("2.0.0", AppManager.getString("KEY_H5_VERSION"))
        assertEquals("<p>2.0.0</p>", File(PathUtil.getAndroiddatapath(false) + "2.0.0/index.html").readText())
    }

    @Test
    fun bundledOrDownloadedVersionIsNotFetchedAgain() {
        // Per the test's name, 1.0.0 is the bundled version, so it must not be downloaded.
        serve("1.0.0")
        waitUntil { page(launch()) == bundled }
        serve("2.0.0")
        File(PathUtil.getAndroiddatapath(false) + "2.0.0").mkdirs()
        File(PathUtil.getAndroiddatapath(false) + "2.0.0/index.html").writeText("old")
        AppManager.putString("KEY_H5_VERSION", "2.0.0")
        launch()
        // Real time passes, giving any background fetch a second to leave a zip behind.
        val end = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > end }
        assertFalse(File(PathUtil.getAndroiddatapath(false) + "1.0.0.zip").exists())
        assertFalse(File(PathUtil.getAndroiddatapath(false) + "2.0.0.zip").exists())
    }

    @Test
    fun noAnsweringDomainStillLoadsBundledPage() {
        // No domain answers, so nothing is stored, and the bundled page still loads.
        pointApiAt(deadUrl())
        val activity = launch()
        waitUntil { page(activity) == bundled }
        assertEquals("", AppManager.getString("KEY_DOMAIN_URL"))
    }

    @Test
    fun domainCheckTriesStoredDomainFirstAfterFirstUse() {
        val results = ArrayList<String>()
        val callback = object : AppManager.Callback {
            override fun onSuccess() {
                results.add(AppManager.getString("KEY_DOMAIN_URL"))
            }

            override fun error(msg: String) {
                results.add("error")
            }
        }
        // Traces the order of tries. A first use tries [dead, url] and stores url. A later use
        // with DOMAINS [dead] tries the stored url first and keeps it. A first use then tries only
        // [dead] and reports error.
        ApiConfig.DOMAINS = arrayListOf(deadUrl(), url)
        AppManager.checkDomain(true, callback)
        waitUntil { results.size == 1 }
        ApiConfig.DOMAINS = arrayListOf(deadUrl())
        AppManager.checkDomain(false, callback)
        waitUntil { results.size == 2 }
        AppManager.checkDomain(true, callback)
        waitUntil { results.size == 3 }
        assertEquals(listOf(url, url, "error"), results)
    }

    @Test
    fun failedRequestsDownloadsAndUnzipsAreReported() {
        val answers = ArrayList<String>()
        val callback = object : NetDataCallback {
            override fun updataNetData(netRetval: JSONObject?) {
                answers.add("data")
            }

            override fun onError(e: Throwable?) {
                answers.add("error")
            }

            override fun onFailure(obj: JSONObject?) {
                answers.add("failure")
            }
        }
        // No domain is stored, so this goes to url + "getversion". That is a 404 while the folder
        // is empty, giving failure.
        HttpHelper.request("getversion", null, callback)
        waitUntil { answers.size == 1 }
        AppManager.putString("KEY_DOMAIN_URL", deadUrl())
        // The refused connection throws, giving error rather than failure.
        HttpHelper.request("getversion", null, callback)
        waitUntil { answers.size == 2 }
        val path = PathUtil.getAndroiddatapath(true) + "none.zip"
        HttpHelper.toDownload(url + "h5/none.zip", path, object : HttpHelper.DownloadCallback {
            override fun onStart() {}

            override fun onProgress(progress: Int) {}

            override fun onFinish(path: String?) {
                answers.add("downloaded")
            }

            override fun onFailure() {
                answers.add("download failed")
            }
        })
        waitUntil { answers.size == 3 }
        assertEquals(listOf("failure", "error", "download failed"), answers)

        // The failed download created no file, so plain text is written for unzip to reject.
        File(path).writeText("no zip")
        assertFalse(ZipHelper().unzip(File(path), PathUtil.getAndroiddatapath(true) + "none/"))
    }
}
