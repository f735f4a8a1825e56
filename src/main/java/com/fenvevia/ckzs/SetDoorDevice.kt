package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.doorDevice, replacing the
 * previous one.
 */
object SetDoorDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.doorDevice = value
  }
}
