package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.sensorDevice, replacing the
 * previous one.
 */
object SetSensorDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.sensorDevice = value
  }
}
