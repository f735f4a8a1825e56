package com.fenvevia.ckzs

/**
 * 触发按键选项 — 直接取自 [VehicleDataFormatter.getTriggerKeyOptions()]。
 */
internal val MainActivityTriggerKeyOptions = { VehicleDataFormatter.getTriggerKeyOptions() }
