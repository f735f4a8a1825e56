package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.timeDevice, replacing the
 * previous one.
 */
object SetTimeDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.timeDevice = value
  }
}
