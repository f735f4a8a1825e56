package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.energyDevice, replacing the
 * previous one.
 */
object SetEnergyDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.energyDevice = value
  }
}
