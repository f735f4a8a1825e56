package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.engineDevice, replacing the
 * previous one.
 */
object SetEngineDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.engineDevice = value
  }
}
