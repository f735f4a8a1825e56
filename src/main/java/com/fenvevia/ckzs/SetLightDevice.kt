package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.lightDevice, replacing the
 * previous one.
 */
object SetLightDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.lightDevice = value
  }
}
