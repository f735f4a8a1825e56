package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.tyreDevice, replacing the
 * previous one.
 */
object SetTyreDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.tyreDevice = value
  }
}
