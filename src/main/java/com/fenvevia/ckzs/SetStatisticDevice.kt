package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.statisticDevice, replacing the
 * previous one.
 */
object SetStatisticDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.statisticDevice = value
  }
}
