package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.gearboxDevice, replacing the
 * previous one.
 */
object SetGearboxDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.gearboxDevice = value
  }
}
