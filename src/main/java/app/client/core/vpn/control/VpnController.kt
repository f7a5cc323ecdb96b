/*
 * Moves the page's VPN state. start shows connecting (1) before it starts VpnEngineService, and
 * stop broadcasts command 4 to the service. A confirmed stop or a failed link both show off (0).
 */
package app.client.core.vpn.control

import android.app.Activity
import android.content.Intent

import app.client.core.util.AppManager
import app.client.core.util.TaskHelper
import app.client.core.vpn.service.VpnEngineService

object VpnController {
    fun start(activity: Activity) {
        AppManager.setVpnState(1)
        AppManager.notifyState(null)
        activity.startService(Intent(activity, VpnEngineService::class.java))
    }

    fun stop() {
        TaskHelper.sendToService(AppManager.app, 4, "")
    }

    fun onStopSuccess() {
        AppManager.setVpnState(0)
        AppManager.notifyState(null)
    }

    fun onLinkFailure() {
        AppManager.setVpnState(0)
        AppManager.notifyState(null)
    }
}
