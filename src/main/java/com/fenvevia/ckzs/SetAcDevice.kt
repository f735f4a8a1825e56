package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.acDevice, replacing the previous
 * one.
 */
object SetAcDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.acDevice = value
  }
}
