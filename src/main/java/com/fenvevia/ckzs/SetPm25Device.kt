package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.pm25Device, replacing the
 * previous one.
 */
object SetPm25Device : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.pm25Device = value
  }
}
