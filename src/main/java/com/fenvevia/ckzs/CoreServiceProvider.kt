package com.fenvevia.ckzs

import android.content.Context
import org.json.JSONObject

/**
 * What the core service process shares with its readers: the context the HAL devices are built
 * with, and the last snapshot of vehicle data that CoreService polls (getAllData serves it).
 */
object CoreServiceProvider {

    @Volatile
    var coreContext: Context? = null

    /** The last poll as JSON text; empty until the first poll, and VehicleDataPoller then polls itself. */
    @Volatile
    var lastDataJson: String = ""

    @Volatile
    var dataCache: JSONObject = JSONObject()
}
