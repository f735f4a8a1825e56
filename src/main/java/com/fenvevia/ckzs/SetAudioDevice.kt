package com.fenvevia.ckzs

/**
 * Callback that stores any received value into VehicleDataPoller.audioDevice, replacing the
 * previous one.
 */
object SetAudioDevice : (Any) -> Unit {
  override fun invoke(value: Any) {
    VehicleDataPoller.audioDevice = value
  }
}
