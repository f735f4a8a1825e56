package com.fenvevia.ckzs

/**
 * 触发按键选项 — 直接取自 [VehicleDataFormatter.getTRIGGER_KEY_OPTIONS()]。
 */
internal val MainActivityTriggerKeyOptions = { VehicleDataFormatter.getTRIGGER_KEY_OPTIONS() }
