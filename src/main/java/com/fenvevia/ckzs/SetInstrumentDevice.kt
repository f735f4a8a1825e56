package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.instrumentDevice, replacing the
 * previous one.
 */
object SetInstrumentDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.instrumentDevice = value
  }
}
