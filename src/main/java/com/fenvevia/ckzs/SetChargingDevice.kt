package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.chargingDevice, replacing the
 * previous one.
 */
object SetChargingDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.chargingDevice = value
  }
}
