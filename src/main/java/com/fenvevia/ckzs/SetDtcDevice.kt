package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.dtcDevice, replacing the previous
 * one.
 */
object SetDtcDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.dtcDevice = value
  }
}
