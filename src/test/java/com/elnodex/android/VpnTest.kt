/*
 * Checks the VPN path between page, activity and VpnEngineService by reading the last script the
 * activity ran in its WebView. The state moves to 1 once permission is given and to 3 when the
 * service comes up. It returns to 0 on disconnect, on refusal or on a failed start. The tests also
 * check that the control receiver isn't exported, back handling, and links taken from the
 * clipboard.
 */
package com.elnodex.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import app.client.core.vpn.service.VpnEngineService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @Before
    fun setUp() {
        val url = deadUrl()
        pointApiAt(url, url)
    }

    // The page's Connect, then the user answers the VPN permission dialog that the activity opened
    private fun connect(activity: MainActivity, resultCode: Int) {
        // The bridge's connect reaches the activity by broadcast, and idle delivers it. The
        // activity then opens the permission dialog as an activity started for a result.
        bridge(activity).connect()
        idle()
        val dialog = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(dialog.intent, resultCode, Intent())
    }

    // The host starts the service from the intent that the app started
    private fun startService() {
        // Robolectric records started services without running them, so the service is built and
        // started from the recorded intent.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(VpnEngineService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun connectThenDisconnect() {
        val activity = launch()
        connect(activity, Activity.RESULT_OK)
        assertEquals("javascript:s2c.vpnState(1)", page(activity))
        // With prepare returning null, the service counts the permission as held, comes up and
        // answers 31.
        ShadowVpnService.setPrepareResult(null)
        startService()
        waitUntil { page(activity) == "javascript:s2c.vpnState(3)" }

        bridge(activity).disconnect()
        idle()
        assertEquals("javascript:s2c.vpnState(0)", page(activity))
    }

    @Test
    fun controlActionIsClosedToOtherApps() {
        launch()
        val control = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .single { it.broadcastReceiver is MainActivity.ConnectBroadcastReceiver }
        // A receiver registered with RECEIVER_NOT_EXPORTED receives no broadcasts from other apps.
        assertTrue(control.flags and Context.RECEIVER_NOT_EXPORTED != 0)
    }

    @Test
    fun refusedPermissionOrFailedLinkLeavesStateOff() {
        val activity = launch()
        connect(activity, Activity.RESULT_CANCELED)
        assertEquals("javascript:s2c.vpnState(0)", page(activity))

        connect(activity, Activity.RESULT_OK)
        // prepare keeps its default result here, so the service stays down and answers 33. That
        // answer must leave the state at 0.
        startService()
        idle()
        assertEquals("javascript:s2c.vpnState(0)", page(activity))
    }

    @Test
    fun launchWhileServiceIsUpShowsStateOn() {
        ShadowVpnService.setPrepareResult(null)
        val intent = Intent(RuntimeEnvironment.getApplication(), VpnEngineService::class.java)
        // The service starts before the activity exists, so its 31 answer reaches no receiver. The
        // launch is expected to ask the service for its state and show 3.
        Robolectric.buildService(VpnEngineService::class.java, intent).create().startCommand(0, 1)
        val activity = launch()
        idle()
        assertEquals("javascript:s2c.vpnState(3)", page(activity))
    }

    @Test
    fun backGoesThroughThePage() {
        val activity = launch()
        idle()
        activity.onBackPressed()
        // Back first runs this page script. Only the page's fallback call to Android.onBack
        // finishes the activity.
        assertEquals("javascript:if(s2c){s2c.goback();}else{Android.onBack();}", page(activity))
        bridge(activity).onBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clipboardLinksReachThePage() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Real time passes so the activity can look at the clipboard. Text without a link must
        // stay there.
        val end = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals("no link here", clipboard.primaryClip!!.getItemAt(0).text)

        clipboard.setPrimaryClip(ClipData.newPlainText("", "see\n vless://a \nhttps://b"))
        controller.pause().resume()
        waitUntil { page(controller.get())!!.startsWith("javascript:s2c.potocolConvert") }
        // Each line is trimmed, the link lines are kept in their order and "see" is dropped. The
        // clipboard is cleared once the links reach the page.
        assertEquals("javascript:s2c.potocolConvert([\"vless://a\",\"https://b\"])", page(controller.get()))
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
