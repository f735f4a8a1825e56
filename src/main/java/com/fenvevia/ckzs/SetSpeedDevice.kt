package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.speedDevice, replacing the
 * previous one.
 */
object SetSpeedDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.speedDevice = value
  }
}
