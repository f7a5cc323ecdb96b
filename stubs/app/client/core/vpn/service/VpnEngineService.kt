/*
 * Stand-in for the VPN engine's service (a device and an engine are not rebuilt here). It is up
 * when started with the VPN permission held and answers 31 on the activity's action, else 33;
 * on command 10 it answers 11 while up; on command 4 it goes down, answers 41 and stops.
 * It opens no interface and forwards no packets.
 */
package app.client.core.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build

class VpnEngineService : VpnService() {
    private var up = false

    private val commands = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                10 -> if (up) answer(11)
                4 -> {
                    up = false
                    answer(41)
                    stopSelf()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter("com.elnodex.android.action.service")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commands, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(commands, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        up = prepare(this) == null
        answer(if (up) 31 else 33)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(commands)
        super.onDestroy()
    }

    private fun answer(key: Int) {
        sendBroadcast(Intent("com.elnodex.android.action.activity").putExtra("key", key))
    }
}
