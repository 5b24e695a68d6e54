/*
 * Handles the result of a Wi-Fi request for one SSID on behalf of MainActivity. When the network
 * appears, it is stored in MainActivity.boundNetwork and the whole process is bound to it, and
 * then the control screen opens. If the request fails, the manual-connect dialog appears unless
 * setup mode is active. When the network is lost, the binding is dropped.
 */
package com.lorrabex.rc

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import android.widget.Toast

class ModernWifiCallback(
    private val ssid: String,
    private val activity: MainActivity
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log.d("MainActivity", "WiFi connected via specifier: $ssid")
        MainActivity.boundNetwork = network
        // Binding the process sends its later sockets over this network rather than the default
        // one.
        activity.connectivityManager.bindProcessToNetwork(network)

        // View changes go through runOnUiThread because views may only be touched on the main
        // thread.
        activity.runOnUiThread {
            activity.tvStatus.text = "Подключено к $ssid!"
            activity.tvStatus.setTextColor(activity.getColor(R.color.connected_green))
            Toast.makeText(activity, "Подключено к $ssid", Toast.LENGTH_SHORT).show()
            activity.btnScan.isEnabled = true
            // Opens the control screen half a second after the status update.
            activity.handler.postDelayed({ activity.openControlActivity(ssid) }, 500)
        }
    }

    override fun onUnavailable() {
        Log.w("MainActivity", "WiFi connection unavailable: $ssid")
        activity.runOnUiThread {
            if (activity.isSetupMode) return@runOnUiThread
            activity.btnScan.isEnabled = true
            activity.showManualConnectDialog(ssid)
        }
    }

    override fun onLost(network: Network) {
        Log.w("MainActivity", "WiFi connection lost: $ssid")
        activity.runOnUiThread {
            // Unbinds only when the lost network is the one currently bound, so a binding made for
            // another network stays in place.
            if (MainActivity.boundNetwork == network) {
                activity.connectivityManager.bindProcessToNetwork(null)
                MainActivity.boundNetwork = null
            }
            if (activity.isSetupMode) return@runOnUiThread
        }
    }
}
