package com.fenvevia.ckzs.can

/**
 * The HAL devices the CAN side works with, handed on by VehicleDataPoller.initDeviceInstances
 * (null until then).
 */
object CanManager {

    @Volatile
    var settingDevice: Any? = null

    @Volatile
    var bodyworkDevice: Any? = null
}
