package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.vehicleDevice, replacing the
 * previous one.
 */
object SetVehicleDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.vehicleDevice = value
  }
}
