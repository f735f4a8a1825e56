package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.otaDevice, replacing the previous
 * one.
 */
object SetOtaDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.otaDevice = value
  }
}
