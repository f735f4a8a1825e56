package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.safetyBeltDevice, replacing the
 * previous one.
 */
object SetSafetyBeltDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.safetyBeltDevice = value
  }
}
