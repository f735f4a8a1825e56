package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.bodyworkDevice, replacing the
 * previous one.
 */
object SetBodyworkDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.bodyworkDevice = value
  }
}
