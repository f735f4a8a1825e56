package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.settingDevice, replacing the
 * previous one.
 */
object SetSettingDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.settingDevice = value
  }
}
