package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.radarDevice, replacing the
 * previous one.
 */
object SetRadarDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.radarDevice = value
  }
}
