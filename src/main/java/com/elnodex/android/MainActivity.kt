/*
 * Hosts a WebView page and connects it to native VPN control, app updates and billing. onCreate
 * sets up the WebView and its "Android" JavaScript bridge, and registers a receiver that turns
 * integer "key" broadcasts into VpnController and AppManager state changes. It then loads either a
 * downloaded HTML package or the bundled asset page. fetchVersion compares the server version with
 * the stored ones, downloads a zip when needed, and unzipH5Package extracts it, records the
 * version and reloads. webviewOk gates whether back presses go to the page, and a one-shot timer
 * started in onResume and cancelled in onPause passes clipboard links to the page.
 */
package com.elnodex.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.client.core.AppWebChromeClient
import app.client.core.JsBridge
import app.googlepay.GooglePayManager
import app.client.core.net.ApiConfig
import app.client.core.net.HttpHelper
import app.client.core.net.NetDataCallback
import app.client.core.util.AppManager
import app.client.core.util.DataHelper
import app.client.core.util.LogUtil
import app.client.core.util.PathUtil
import app.client.core.util.TaskHelper
import app.client.core.util.ZipHelper
import app.client.core.vpn.control.VpnController

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.File
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so reading it earlier, for example from the vpnLauncher callback,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var webview: WebView
    /**
     * Becomes true only after loadUrl's coroutine has issued a page load, and until then back
     * presses use the default behaviour.
     */
    private var webviewOk = false
    /**
     * Unregistered in onDestroy when it is non-null.
     */
    var receiver: BroadcastReceiver? = null
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    var connectReceiver: ConnectBroadcastReceiver? = null
    /**
     * Holds the pending one-second clipboard check, which is replaced on each onResume and
     * cancelled in onPause.
     */
    private var clipSubscription: Subscription? = null
    val tag = "MainActivity"
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts. An OK result starts the VPN, and any other result resets the
     * state to 0 and reports it to the page.
     */
    private val vpnLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), object : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
               startS2c()
            } else {
                AppManager.setVpnState(0)
                AppManager.notifyState(webview)
            }
        }
    })




    /**
     * Once a page has loaded, back handling goes to JavaScript: s2c.goback() if the page defines
     * s2c, otherwise Android.onBack() through the bridge.
     */
    override fun onBackPressed() {
        if (webview != null && webviewOk) {
            webview.loadUrl("javascript:if(s2c){s2c.goback();}else{Android.onBack();}")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Created with the no-arg constructor, activity stays null, so key 3 has no effect.
     */
    class ConnectBroadcastReceiver() : BroadcastReceiver() {
        private val tag = "MainActivity:ConnectBroadcastReceiver"
        private var activity: MainActivity? = null

        constructor(activity: MainActivity?) : this() {
            this.activity = activity
        }

        /**
         * Any other action is ignored. A missing "key" extra defaults to 0, which matches no
         * branch.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i(tag, "ConnectBroadcastReceiver: onReceive: $action")
            if ("com.elnodex.android.action.activity" == action) {
                when (intent.getIntExtra("key", 0)) {
                    3 -> {
                        Log.i(tag, "MSG_STATE_START receive")
                        if (null != activity) {
                            // Goes through the consent flow, so the VPN starts right away or after
                            // the user approves.
                            activity?.requestVpnPermission()
                        }
                    }
                    4 -> {
                        Log.i(tag, "stop by notify")
                        VpnController.stop()
                    }
                    41 -> {
                        Log.i(tag, "MSG_STATE_STOP_SUCCESS receive")
                        VpnController.onStopSuccess()
                    }

                    31 -> {
                        Log.i(tag, "MSG_STATE_START_SUCCESS receive")
                        // After a one-second delay, ResetStateAction sets state 3 on the main
                        // thread. Key 11 below sets the same state at once.
                        Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(ResetStateAction)
                    }
                    11 -> {
                        Log.i(tag, "MSG_STATE_RUNNING receive")
                        AppManager.setVpnState(3)
                        AppManager.notifyState(null)
                    }
                    33 -> {
                        Log.i(tag, "MSG_STATE_LINK_FAILURE receive")
                        VpnController.onLinkFailure()
                    }
                }
            }
        }

        /**
         * One shared instance serves every delayed reset, and it ignores the timer's tick value.
         */
        private object ResetStateAction: Action1<Long> {
            override fun call(aLong: Long?) {
                AppManager.setVpnState(3)
                AppManager.notifyState(null)
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        // Runs before the AppManager calls below, including getKv.
        AppManager.initialize(application, this)

        webview = findViewById(R.id.webview)
        // JavaScript must be on for the javascript: URLs and for the Android bridge.
        webview.getSettings().setJavaScriptEnabled(true)
        webview.getSettings().setBuiltInZoomControls(false)
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        webview.getSettings().setAllowFileAccess(true)
        webview.getSettings().setAllowContentAccess(true)


        var chromeClient = AppWebChromeClient(this)
        webview.setWebChromeClient(chromeClient)
        // "Android" is the name the back-press script calls onBack on.
        webview.addJavascriptInterface(JsBridge(this), "Android")

        var firstUse = false;
        // A null KV store also yields length 0 through the elvis operator, so it counts as first
        // use.
        var domainUrl = AppManager.getKv()?.getString("KEY_DOMAIN_URL", "")

        // Without a stored domain the page is loaded once the domain check has finished
        if ((domainUrl?.length ?: 0) == 0) {
            firstUse = true
        }else{
            // With a stored domain, the page loads now, before the domain check.
            loadUrl()
        }

        connectReceiver = ConnectBroadcastReceiver(this)
        val filter = IntentFilter().also {
            it.addAction("com.elnodex.android.action.activity")
        }


        // From Android 13 on, only this app may send the control action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(connectReceiver, filter)
        }

        // State 0 is also the value set when VPN permission is denied.
        AppManager.setVpnState(0)


        TaskHelper.sendToService(this, 10, "")


        // Both outcomes do the same thing, so on first use the page still loads even when the
        // domain check fails, and the version check always runs.
        AppManager.checkDomain(firstUse, object : AppManager.Callback {
            override fun onSuccess() {
                fetchVersion()
                if (firstUse) {
                    loadUrl()
                }
            }

            override fun error(msg: String) {
                fetchVersion()
                if (firstUse) {
                    loadUrl()
                }
            }
        })


        // One-time purchase product ids, passed to GooglePayManager together with the subscription
        // ids below.
        var inAppSkus: ArrayList<String> =
            arrayListOf("elnodex.30", "elnodex.90", "elnodex.183", "elnodex.365", "elnodex.pro.30", "elnodex.pro.90", "elnodex.pro.183", "elnodex.pro.365")
        // Subscription product ids, each being the matching in-app id with an "auto." prefix.
        var subsSkus: ArrayList<String> =
            arrayListOf("auto.elnodex.30", "auto.elnodex.90", "auto.elnodex.183", "auto.elnodex.365", "auto.elnodex.pro.30", "auto.elnodex.pro.90", "auto.elnodex.pro.183", "auto.elnodex.pro.365")

        GooglePayManager.getInstance().init(this,inAppSkus,subsSkus)

    }

    override fun onDestroy() {
        super.onDestroy()
        if (connectReceiver != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // and onCreate always registers this one.
            unregisterReceiver(connectReceiver)
        }
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }

    override fun onPause() {
        super.onPause()
        // If this runs within a second of onResume, the clipboard check never fires.
        clipSubscription?.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        // Fires once, one second after resuming, on the main thread.
        clipSubscription = Observable.timer(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<Long?> {
                override fun call(aLong: Long?) {
                    // Hand protocol links found in the clipboard over to the page, then clear the clipboard
                    try {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        if (null != clipboard && clipboard.hasPrimaryClip()) {
                            val description = clipboard.primaryClipDescription
                            if (null != description && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                // Only the first clip item is read.
                                if (clipboard.primaryClip!!.itemCount > 0) {
                                    val addedText =
                                        clipboard.primaryClip!!.getItemAt(0)
                                            .text
                                    val addedTextString =
                                        addedText?.toString() ?: ""
                                    if (!TextUtils.isEmpty(addedTextString)) {
                                        LogUtil.d(
                                            tag,
                                            "clip: $addedTextString"
                                        )

                                        val result = addedTextString.split("\n")
                                        val array = JSONArray()
                                        for (str in result) {
                                            if(TextUtils.isEmpty(str.trim()) || str.trim().indexOf("://") == -1) continue
                                            array.add(str.trim())
                                        }
                                        if (array.size > 0) {
                                            val json = array.toJSONString()
                                            LogUtil.d(tag, "potocolConvert: $json")
                                            // The JSON array text is written straight into the
                                            // script as the call's argument.
                                            getWebview()
                                                .loadUrl("javascript:s2c.potocolConvert(" + json + ")")
                                            // The clipboard is overwritten with empty text only
                                            // after links were sent, so the same links are not
                                            // sent again on the next resume.
                                            clipboard.setPrimaryClip(
                                                ClipData.newPlainText(
                                                    "",
                                                    ""
                                                )
                                            )
                                        }

                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure, such as a null primaryClip, is printed and the check is
                        // dropped until the next resume.
                        e.printStackTrace()
                    }
                }
            })
    }


    /**
     * Downloads a new page package only when the server version differs from the H5_VERSION data
     * value, and is not already the KEY_H5_VERSION with an existing index.html. Example: server
     * "5", data "4", key "5" with index.html present returns early. If that file is missing, 5.zip
     * is downloaded.
     */
    fun fetchVersion(){
        HttpHelper.request("getversion", null, object : NetDataCallback {
            override fun updataNetData(netRetval: JSONObject?) {
                // Anything other than result 200 is ignored.
                if (netRetval != null && netRetval.getIntValue("result") == 200) {
                    val data = netRetval.getJSONObject("data")
                    val version = data.getString("version")
                    var download = data.getString("download")

                    LogUtil.d(
                        tag,
                        String.format("version: %s download: %s", version, download)
                    )

                    val h5_version = AppManager.getString("KEY_H5_VERSION")
                    val current_version =
                        DataHelper.getData(this@MainActivity, "H5_VERSION")
                    if (current_version == version) {
                        return
                    }

                    if (h5_version == version) {
                        val loadfile =
                            PathUtil.getAndroiddatapath(false) + h5_version + "/" + "index.html"
                        val file = File(loadfile)
                        if (file.exists()) {
                            return
                        }
                    }
                    // The server's download path is appended to PORT_URL.
                    var url = ApiConfig.PORT_URL + download
                    LogUtil.d(tag, "download url: ${url}")
                    // The zip is saved into the data path, named after the version.
                    HttpHelper.toDownload(
                        url,
                        PathUtil.getAndroiddatapath(false) + version + ".zip",
                        object : HttpHelper.DownloadCallback {
                            override fun onFinish(path: String?) {
                                LogUtil.d(tag, "toDownload: onFinish " + path)
                                // The version string becomes the folder name for extraction.
                                unzipH5Package(path, version)
                            }

                            override fun onProgress(progress: Int) {
                                LogUtil.d(tag, "toDownload: onProgress " + progress)
                            }

                            override fun onFailure() {
                                // A failed download is only logged and not retried, so the next
                                // fetchVersion call tries again.
                                LogUtil.d(tag, "toDownload: onFailure")
                            }

                            override fun onStart() {
                                LogUtil.d(tag, "toDownload: onStart")
                            }
                        })
                }
            }

            // Errors and failure responses are ignored, and the current page stays.
            override fun onError(e: Throwable?) {}

            override fun onFailure(obj: JSONObject?) {}
        })
    }


    fun requestVpnPermission() {
        // prepare returns null when consent is already granted, otherwise it returns the consent
        // intent, which goes to vpnLauncher.
        val prepare = VpnService.prepare(this)
        if (prepare == null) {
            startS2c()
        } else {
            vpnLauncher.launch(prepare)
        }

    }

    fun getWebview(): WebView {
        return webview;
    }


    /**
     * Runs on the main thread because the WebView must be used there. Example: key "5", data "4"
     * and <datapath>5/index.html present loads that file. The file missing, an empty key, or key
     * equal to data all load the bundled asset page.
     */
    fun loadUrl(){
        GlobalScope.launch(Dispatchers.Main) {
            val h5_version = AppManager.getString("KEY_H5_VERSION")
            val current_version  = DataHelper.getData(this@MainActivity, "H5_VERSION")

            if(h5_version.length>0 && h5_version != current_version){
                val loadfile = "${PathUtil.getAndroiddatapath(false)}${h5_version}/index.html"
                val file = File(loadfile)
                if (file.exists()) {
                    LogUtil.d(tag, "loadUrl: file:///${loadfile}")
                    getWebview().loadUrl("file:///${loadfile}")
                } else {
                    LogUtil.d(tag, "loadUrl no: file:///android_asset/index.html")
                    getWebview().loadUrl("file:///android_asset/index.html")
                }
            }else{
                LogUtil.d(tag, "loadUrl init: file:///android_asset/index.html")
                getWebview().loadUrl("file:///android_asset/index.html")
            }

            // Set even when the asset fallback was loaded.
            webviewOk = true
        }
    }

    fun startS2c() {
        Log.i(tag, "startS2c!!!")
        // Called only after consent is available, either directly or from vpnLauncher.
        VpnController.start(this)
    }

    /**
     * A missing zip file leaves everything unchanged. Extraction goes into a folder named
     * folderName next to the zip, so a zip saved by fetchVersion lands in the folder that loadUrl
     * checks.
     */
    fun unzipH5Package(zipPath: String?, folderName: String) {
        val file = File(zipPath)
        if (file.exists()) {
            LogUtil.d(tag, "file exist and length: ${file.length()}")
            val separator = File.separator // For /
            val parent =
                File(file.parent + separator + folderName + separator)

            if (!parent.exists()) {
                LogUtil.d(tag, "mkdirs folder")
                // A failed mkdirs is only logged, and unzip is attempted anyway.
                val res = parent.mkdirs()
                LogUtil.d(tag, "mkdirs folder res:" + if (res) "success" else "fail")
            }
            LogUtil.d(tag, "parent:" + parent.absolutePath)
            if (ZipHelper().unzip(file, "${parent.absolutePath}$separator")) {
                LogUtil.d(tag, "zip success")

                // Recorded only after a successful unzip, so the key names an extracted folder.
                // The loadUrl call that follows switches to it when it differs from H5_VERSION.
                AppManager.putString("KEY_H5_VERSION", folderName)

                loadUrl()
            } else {
                LogUtil.d(tag, "zip fail")
            }
        }
    }


}
