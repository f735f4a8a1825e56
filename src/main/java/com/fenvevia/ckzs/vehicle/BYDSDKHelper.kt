package com.fenvevia.ckzs.vehicle

import com.fenvevia.ckzs.VehicleDataPoller
import org.json.JSONObject

/**
 * Vehicle data read from the HAL devices of this process (VehicleDataPoller), for callers that
 * do not go through the core service's socket.
 */
object BYDSDKHelper {

    /** The eight radar distances (zeros without a radar device). */
    fun getRadarData(): IntArray = VehicleDataPoller.getRadarData()

    /** Speed, gear, pedals, power, energy and range as the status bar shows them. */
    fun getFullVehicleStatus(): JSONObject = VehicleDataPoller.getVehicleStatusBar()
}
