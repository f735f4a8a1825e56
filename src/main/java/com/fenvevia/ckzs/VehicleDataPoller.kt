/*
 * Reads live vehicle state by reflection from a set of HAL device objects and returns it as JSON.
 * Each device handle sits in its own field of this object. initDeviceInstances fills those fields
 * through the deviceRegistry setter table, and refreshDeviceInstances rebuilds the context first.
 * Every getter reads the shared fields by calling named device methods through invokeMethod, and
 * each call sits in its own try, so a missing method or a failing call drops only that key, and a
 * null device leaves its whole group out. pollAllData runs the getters in a fixed order to build
 * one timestamped snapshot, and getAllData returns the service's cache instead when one exists.
 * Until initialization has run, every getter returns an empty object, and getRadarData returns
 * eight zeros.
 */
package com.fenvevia.ckzs

import android.content.Context
import com.fenvevia.ckzs.can.CanManager
import com.fenvevia.ckzs.can.VehicleControlBridge
import org.json.JSONObject
import org.json.JSONArray
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Utility object for polling vehicle data.
 */
object VehicleDataPoller {

    /**
     * One handle per device, null until a consumer lambda in deviceRegistry assigns it during
     * initDeviceInstances. All getters read these fields directly, so a field that is still null
     * simply yields no keys for its group. A later failed re-initialization does not clear a value
     * that was set earlier.
     */
    var instrumentDevice: Any? = null
    var gearboxDevice: Any? = null
    var statisticDevice: Any? = null
    var energyDevice: Any? = null
    var radarDevice: Any? = null
    var acDevice: Any? = null
    var tyreDevice: Any? = null
    var doorDevice: Any? = null
    var bodyworkDevice: Any? = null
    var lightDevice: Any? = null
    var chargingDevice: Any? = null
    var engineDevice: Any? = null
    var speedDevice: Any? = null
    var dtcDevice: Any? = null
    var vehicleDevice: Any? = null
    var safetyBeltDevice: Any? = null
    var sensorDevice: Any? = null
    var pm25Device: Any? = null
    var timeDevice: Any? = null
    var settingDevice: Any? = null
    var audioDevice: Any? = null
    var otaDevice: Any? = null

    /**
     * Lookup is delegated to ReflectHelper. Nothing in this object calls it, because the getters
     * go through invokeMethod.
     */
    fun findMethod(clazz: Class<*>, name: String): java.lang.reflect.Method? {
        return ReflectHelper.INSTANCE.findMethod(clazz, name)
    }

    /**
     * Maps a short, case-sensitive device name such as "door" to its current handle. "ota" has no
     * branch here, so it returns null just like any unknown name, even when otaDevice is set.
     */
    fun getDeviceByName(device: String): Any? = when (device) {
        "instrument" -> instrumentDevice
        "gearbox" -> gearboxDevice
        "statistic" -> statisticDevice
        "energy" -> energyDevice
        "radar" -> radarDevice
        "ac" -> acDevice
        "tyre" -> tyreDevice
        "door" -> doorDevice
        "bodywork" -> bodyworkDevice
        "light" -> lightDevice
        "charging" -> chargingDevice
        "engine" -> engineDevice
        "speed" -> speedDevice
        "dtc" -> dtcDevice
        "vehicle" -> vehicleDevice
        "safetyBelt" -> safetyBeltDevice
        "sensor" -> sensorDevice
        "pm25" -> pm25Device
        "time" -> timeDevice
        "setting" -> settingDevice
        "audio" -> audioDevice
        else -> null
    }

    /** 获取格式化的车辆数据. */
    fun getAllData(): JSONObject {
        // 优先使用 Service 端缓存的数据
        if (CoreServiceProvider.lastDataJson.length > 0) return CoreServiceProvider.dataCache
        // 否则在当前线程兜底采集
        return pollAllData()
    }

    /** 扫描所有设备的全部无参方法，返回 device -> methodName -> value. */
    fun dumpDeviceMethods(filterDevice: String = ""): JSONObject {
        // The result is keyed by the full field name, for example "doorDevice", and each value is
        // either an object of method name to value text or the string "NULL".
        val result = JSONObject()
        // Only these twenty devices can be dumped: audioDevice and otaDevice are not listed, so
        // they never appear in the output. Because mapOf keeps insertion order, the output follows
        // this listing.
        val devices = mapOf(
            "instrumentDevice" to instrumentDevice,
            "gearboxDevice" to gearboxDevice,
            "statisticDevice" to statisticDevice,
            "energyDevice" to energyDevice,
            "radarDevice" to radarDevice,
            "acDevice" to acDevice,
            "tyreDevice" to tyreDevice,
            "doorDevice" to doorDevice,
            "bodyworkDevice" to bodyworkDevice,
            "lightDevice" to lightDevice,
            "chargingDevice" to chargingDevice,
            "engineDevice" to engineDevice,
            "speedDevice" to speedDevice,
            "dtcDevice" to dtcDevice,
            "vehicleDevice" to vehicleDevice,
            "safetyBeltDevice" to safetyBeltDevice,
            "sensorDevice" to sensorDevice,
            "pm25Device" to pm25Device,
            "timeDevice" to timeDevice,
            "settingDevice" to settingDevice
        )
        // The loop visits every listed device, and the filter below decides whether a device is
        // skipped.
        for ((name, device) in devices) {
            // A blank filter dumps every device. Otherwise the filter may be either the full or
            // the short name, so "door" and "doorDevice" both select doorDevice, since
            // "doorDevice".removeSuffix("Device") is "door".
            if (filterDevice.isNotBlank()) {
                val short = name.removeSuffix("Device")
                if (name != filterDevice && short != filterDevice) continue
            }
            // An uninitialized device is reported as the string "NULL" rather than left out, so a
            // caller can tell an unset handle apart from a device that was skipped by the filter.
            if (device == null) { result.put(name, "NULL"); continue }
            val methodValues = JSONObject()
            // Public methods, including inherited ones, are kept only when they take no arguments,
            // because invoke below passes none. Methods declared on java.lang.Object are dropped,
            // which keeps out getClass, hashCode and the like. Names containing "$" are also
            // dropped, and the rest are sorted by name for stable output.
            val methods = device.javaClass.methods
                .filter { it.parameterCount == 0 && it.declaringClass != Any::class.java }
                .filter { !it.name.contains("\$") }
                .sortedBy { it.name }
            // Every remaining method is actually invoked on the live device, not just listed, and
            // each call has its own try so one throwing method does not stop the rest.
            for (method in methods) {
                try {
                    val v = method.invoke(device)
                    // Only int, float and boolean arrays are expanded into readable lists such as
                    // "[1, 2, 3]". A null result becomes the text "null", and every other value,
                    // other array types included, uses its own toString.
                    val repr = when (v) {
                        is IntArray -> v.toList().toString()
                        is FloatArray -> v.toList().toString()
                        is BooleanArray -> v.toList().toString()
                        null -> "null"
                        else -> v.toString()
                    }
                    // Values are always stored as strings, so the dump cannot be read back as
                    // typed JSON numbers or booleans.
                    methodValues.put(method.name, repr)
                } catch (e: Exception) {
                    // A failure is recorded in place of the value as "ERR:" plus the exception's
                    // simple class name. An exception thrown by the device itself arrives wrapped
                    // by reflection, so it shows up as "ERR:InvocationTargetException".
                    methodValues.put(method.name, "ERR:" + e.javaClass.simpleName)
                }
            }
            result.put(name, methodValues)
        }
        return result
    }

    /**
     * 列出指定设备类声明的全部方法 (名称/返回类型/参数),
     * 并尝试读取设备的权限与设备类型.
     */
    fun dumpAllDeviceMethods(deviceName: String): JSONObject {
        // The result holds either an "error" entry, or className and methods, plus any of the
        // permission and type fields that could be read.
        val result = JSONObject()
        // specialDevice is deliberately mapped to null. It has no instance field, so its class is
        // loaded by name further down and only its method signatures can be listed.
        val devices = mapOf(
            "bodyworkDevice" to bodyworkDevice,
            "audioDevice" to audioDevice,
            "doorDevice" to doorDevice,
            "lightDevice" to lightDevice,
            "specialDevice" to null,
            "settingDevice" to settingDevice,
            "instrumentDevice" to instrumentDevice
        )
        // The argument is normalized to a key, so "light" and "lightDevice" both become
        // "lightDevice". Any name not in the map gives a null device and the error below.
        val key = if (deviceName.endsWith("Device")) deviceName else "${deviceName}Device"
        val device = devices[key]
        // Any key other than specialDevice must have a live instance. Otherwise the method returns
        // at once with "error" set to, for example, "doorDevice is null".
        if (device == null && key != "specialDevice") {
            result.put("error", "$key is null")
            return result
        }
        // For specialDevice the class is resolved by name. If that class is not present on the
        // system, the exception message is returned as the error.
        val targetClass: Class<*> = if (key == "specialDevice") {
            try {
                Class.forName("android.hardware.bydauto.special.BYDAutoSpecialDevice")
            } catch (e: Exception) {
                result.put("error", e.message)
                return result
            }
        } else {
            // device cannot be null here, because the check above already returned for every null
            // key except specialDevice, and that case takes the other branch.
            device!!.javaClass
        }
        val methodList = JSONArray()
        // declaredMethods lists only the methods written in this exact class, private ones
        // included, and not inherited ones. That is why declaringClass always repeats the target's
        // simple name.
        targetClass.declaredMethods
            .sortedBy { it.name }
            .forEach { method ->
                methodList.put(JSONObject().apply {
                    put("name", method.name)
                    put("returnType", method.returnType.simpleName)
                    put("params", JSONArray().apply {
                        method.parameterTypes.forEach { put(it.simpleName) }
                    })
                    put("declaringClass", method.declaringClass.simpleName)
                })
            }
        // The fully qualified class name is reported, while the types inside the method entries
        // use simple names only.
        result.put("className", targetClass.name)
        result.put("methods", methodList)
        // This block is skipped for specialDevice, which has no instance to call the methods on.
        if (device != null) {
            // also try to get more device info
            try {
                // getDeclaredMethod searches only the exact class, so a getter declared in a
                // superclass throws NoSuchMethodException and its key is silently left out.
                // Setting isAccessible allows a private getter to be called.
                val getPerm = targetClass.getDeclaredMethod("getSetPermission")
                getPerm.isAccessible = true
                // A null result is stored as the text "null", so the key is present whenever the
                // call itself succeeded.
                result.put("setPermission", getPerm.invoke(device)?.toString() ?: "null")
            } catch (_: Exception) {}
            try {
                // Read exactly like setPermission above, with the same rules for a missing method
                // or a null result.
                val getPerm = targetClass.getDeclaredMethod("getGetPermission")
                getPerm.isAccessible = true
                result.put("getPermission", getPerm.invoke(device)?.toString() ?: "null")
            } catch (_: Exception) {}
            try {
                // The method name is spelled "getDevicetype" with a lowercase t, and it must match
                // the device class exactly, since getDeclaredMethod does not ignore case.
                val getType = targetClass.getDeclaredMethod("getDevicetype")
                getType.isAccessible = true
                result.put("devicetype", getType.invoke(device)?.toString() ?: "null")
            } catch (_: Exception) {}
        }
        return result
    }

    /**
     * Delegates the no-argument reflective call to ReflectHelper. The declared exceptions matter
     * only to Java callers, because every getter in this object wraps each call in its own try and
     * catches Exception.
     */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun invokeMethod(target: Any, methodName: String): Any? {
        return ReflectHelper.INSTANCE.invokeMethod(target, methodName)
    }

    /** 获取空调状态. */
    fun getAcState(): JSONObject {
        // Android's org.json put removes the key when the value is null, so a getter that returns
        // null leaves its key absent, the same as a failed call.
        val r = JSONObject()
        // With no AC device the result is an empty object. Otherwise each of these twenty-two
        // reads is independent, so a firmware without one getter loses only that key.
        acDevice?.let { d ->
            try { r.put("acStartState", invokeMethod(d, "getAcStartState")) } catch (_: Exception) {}
            try { r.put("compressorMode", invokeMethod(d, "getAcCompressorMode")) } catch (_: Exception) {}
            try { r.put("compressorManual", invokeMethod(d, "getAcCompressorManualSign")) } catch (_: Exception) {}
            try { r.put("windLevel", invokeMethod(d, "getAcWindLevel")) } catch (_: Exception) {}
            try { r.put("windMode", invokeMethod(d, "getAcWindMode")) } catch (_: Exception) {}
            try { r.put("controlMode", invokeMethod(d, "getAcControlMode")) } catch (_: Exception) {}
            try { r.put("cycleMode", invokeMethod(d, "getAcCycleMode")) } catch (_: Exception) {}
            try { r.put("tempControlMode", invokeMethod(d, "getAcTemperatureControlMode")) } catch (_: Exception) {}
            try { r.put("ptcPreheat", invokeMethod(d, "getAcPtcPreheatSignal")) } catch (_: Exception) {}
            try { r.put("subBatteryTemp", invokeMethod(d, "getAcSubBatteryTemperature")) } catch (_: Exception) {}
            try { r.put("defrostOnline", invokeMethod(d, "getAcDefrostOnlineState")) } catch (_: Exception) {}
            try { r.put("ventilationState", invokeMethod(d, "getAcVentilationState")) } catch (_: Exception) {}
            try { r.put("acType", invokeMethod(d, "getAcType")) } catch (_: Exception) {}
            try { r.put("windLevelManual", invokeMethod(d, "getAcWindLevelManualSign")) } catch (_: Exception) {}
            try { r.put("windModeManual", invokeMethod(d, "getAcWindModeManualSign")) } catch (_: Exception) {}
            try { r.put("quickCleanAir", invokeMethod(d, "getQuickCleanAirState")) } catch (_: Exception) {}
            try { r.put("autoCleanAir", invokeMethod(d, "getAutoCleanAirState")) } catch (_: Exception) {}
            try { r.put("rearAcStart", invokeMethod(d, "getRearAcStartState")) } catch (_: Exception) {}
            try { r.put("rearWindLevel", invokeMethod(d, "getRearAcWindLevel")) } catch (_: Exception) {}
            try { r.put("rearWindMode", invokeMethod(d, "getRearAcWindMode")) } catch (_: Exception) {}
            try { r.put("rearMaxWind", invokeMethod(d, "getRearAcMaxWindLevel")) } catch (_: Exception) {}
            try { r.put("tempUnit", invokeMethod(d, "getTemperatureUnit")) } catch (_: Exception) {}
        }
        return r
    }

    /**
     * 通过 speed/sensor/gearbox 三路设备读取踏板深度.
     * 依次读取 speed、sensor、gearbox 设备, 缺失时回落到 VehicleControlBridge 缓存.
     */
    fun getAccelBrakeDeepness(): JSONObject {
        // The keys are filled from up to four sources in order. speed and sensor write
        // unconditionally, while gearbox and the bridge cache only fill keys that are still
        // missing.
        val r = JSONObject()
        // === 诊断: 三路设备初始化状态 ===
        L.i(
            "AccelBrake",
            "speedDevice=$speedDevice sensorDevice=$sensorDevice gearboxDevice=$gearboxDevice"
        )

        // === 路1: speed设备 ===
        speedDevice?.let { dev ->
            try {
                // Unlike the other sources, failures on the speed device are logged with the
                // exception text, so the log shows which route is broken.
                r.put("accelDeepness", invokeMethod(dev, "getAccelerateDeepness"))
            } catch (e: Exception) {
                L.w("AccelBrake", "speed.getAccelerateDeepness: $e")
            }
            try {
                r.put("brakeDeepness", invokeMethod(dev, "getBrakeDeepness"))
            } catch (e: Exception) {
                L.w("AccelBrake", "speed.getBrakeDeepness: $e")
            }
        }

        // === 路2: sensor设备 ===
        sensorDevice?.let { dev ->
            try { r.put("accelDeepness", invokeMethod(dev, "getAccelerateDeepness")) } catch (_: Exception) {}
            // The sensor device overwrites whatever speed supplied. If speed reports accelDeepness
            // 30 and sensor reports 25, the result holds 25. Only the sensor adds the two pedal
            // position keys.
            try { r.put("brakeDeepness", invokeMethod(dev, "getBrakeDeepness")) } catch (_: Exception) {}
            try { r.put("accPedalPos", invokeMethod(dev, "getAccPedalPosition")) } catch (_: Exception) {}
            try { r.put("brakePedalPos", invokeMethod(dev, "getBrakePedalPosition")) } catch (_: Exception) {}
        }

        // === 路3: gearbox设备 (仅补缺失项) ===
        gearboxDevice?.let { dev ->
            if (!r.has("accelDeepness")) {
                // Gearbox values are used only for keys that neither speed nor sensor could
                // supply, so they never replace a live reading from those devices.
                try { r.put("accelDeepness", invokeMethod(dev, "getAccelerateDeepness")) } catch (_: Exception) {}
            }
            if (!r.has("brakeDeepness")) {
                try { r.put("brakeDeepness", invokeMethod(dev, "getBrakeDeepness")) } catch (_: Exception) {}
            }
        }

        // === 路4: VehicleControlBridge 缓存 ===
        if (!r.has("accelDeepness") || !r.has("brakeDeepness")) {
            try {
                // The bridge returns its own JSONObject. Only keys that it has and that the result
                // lacks are copied, so a value from a device always wins over the cache.
                val cached = VehicleControlBridge.getAccelBrakeDeepness()
                if (!r.has("accelDeepness") && cached.has("accelDeepness"))
                    r.put("accelDeepness", cached.get("accelDeepness"))
                if (!r.has("brakeDeepness") && cached.has("brakeDeepness"))
                    r.put("brakeDeepness", cached.get("brakeDeepness"))
            } catch (_: Exception) {}
        }

        // The result can be empty when every device is null and the bridge call fails or has no
        // values.
        return r
    }

    /** 获取电池电量/续航信息. */
    fun getBatteryInfo(): JSONObject {
        // The battery figures come from two devices under distinct keys, so neither overwrites the
        // other.
        val r = JSONObject()
        // Percentage, electric range and remaining power are read from the statistic device.
        statisticDevice?.let { d ->
            try { r.put("batteryPercent", invokeMethod(d, "getElecPercentageValue")) } catch (_: Exception) {}
            try { r.put("elecRange", invokeMethod(d, "getElecDrivingRangeValue")) } catch (_: Exception) {}
            try { r.put("remainingPower", invokeMethod(d, "getRemainingBatteryPower")) } catch (_: Exception) {}
        }
        // Discharge energy and the water temperature meter percentage come from the instrument
        // device.
        instrumentDevice?.let { d ->
            try { r.put("dischargeEnergy", invokeMethod(d, "getDischargeElecEnergy")) } catch (_: Exception) {}
            try { r.put("waterTempPercent", invokeMethod(d, "getWaterTempMeterPercent")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取制动状态. */
    fun getBrakeState(): JSONObject {
        // All four brake fields come from the gearbox device, so a null gearbox gives an empty
        // object.
        val r = JSONObject()
        // Each read has its own try, so a missing getter drops only its own key.
        gearboxDevice?.let { d ->
            try { r.put("brakePedalState", invokeMethod(d, "getBrakePedalState")) } catch (_: Exception) {}
            try { r.put("epbState", invokeMethod(d, "getEPBState")) } catch (_: Exception) {}
            try { r.put("parkBrakeSwitch", invokeMethod(d, "getParkBrakeSwitch")) } catch (_: Exception) {}
            try { r.put("brakeFluidLevel", invokeMethod(d, "getBrakeFluidLevel")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取充放电状态. */
    fun getChargingState(): JSONObject {
        // Charging data is spread over two devices. The instrument keys (chargePower,
        // externalChargePower, chargePercent) differ from the charging-device keys, so both sets
        // can coexist.
        val r = JSONObject()
        // Twenty-four independent reads. As elsewhere, a null or failing read simply leaves its
        // key out.
        chargingDevice?.let { d ->
            try { r.put("chargingState", invokeMethod(d, "getChargingState")) } catch (_: Exception) {}
            try { r.put("chargingType", invokeMethod(d, "getChargingType")) } catch (_: Exception) {}
            try { r.put("chargingPower", invokeMethod(d, "getChargingPower")) } catch (_: Exception) {}
            try { r.put("chargingCapacity", invokeMethod(d, "getChargingCapacity")) } catch (_: Exception) {}
            try { r.put("chargerState", invokeMethod(d, "getChargerState")) } catch (_: Exception) {}
            try { r.put("chargerWorkState", invokeMethod(d, "getChargerWorkState")) } catch (_: Exception) {}
            try { r.put("chargerFaultState", invokeMethod(d, "getChargerFaultState")) } catch (_: Exception) {}
            try { r.put("chargingGunState", invokeMethod(d, "getChargingGunState")) } catch (_: Exception) {}
            try { r.put("chargingMode", invokeMethod(d, "getChargingMode")) } catch (_: Exception) {}
            try { r.put("chargingCapState", invokeMethod(d, "getChargingCapState")) } catch (_: Exception) {}
            try { r.put("dischargeRequest", invokeMethod(d, "getDischargeRequestState")) } catch (_: Exception) {}
            try { r.put("dischargeWarning", invokeMethod(d, "getDischargeWarningState")) } catch (_: Exception) {}
            try { r.put("wirelessCharging", invokeMethod(d, "getWirelessChargingState")) } catch (_: Exception) {}
            try { r.put("wirelessChargingSwitch", invokeMethod(d, "getWirelessChargingSwitchState")) } catch (_: Exception) {}
            try { r.put("wirelessOnline5s", invokeMethod(d, "getWirelessChargingOnline5sState")) } catch (_: Exception) {}
            try { r.put("smartCharging", invokeMethod(d, "getSmartChargingState")) } catch (_: Exception) {}
            try { r.put("scheduleState", invokeMethod(d, "getChargingScheduleState")) } catch (_: Exception) {}
            try { r.put("scheduleEnable", invokeMethod(d, "getChargingScheduleEnableState")) } catch (_: Exception) {}
            // The key scheduleSwitch is filled from getChargeStopSwitchState, so the key name and
            // the source getter differ.
            try { r.put("scheduleSwitch", invokeMethod(d, "getChargeStopSwitchState")) } catch (_: Exception) {}
            try { r.put("bmDeviceState", invokeMethod(d, "getBatteryManagementDeviceState")) } catch (_: Exception) {}
            try { r.put("gunNotInserted", invokeMethod(d, "getChargingGunNotInsertedState")) } catch (_: Exception) {}
            try { r.put("portLockReback", invokeMethod(d, "getChargingPortLockRebackState")) } catch (_: Exception) {}
            try { r.put("carDischargeState", invokeMethod(d, "getCarDischargeState")) } catch (_: Exception) {}
            try { r.put("carDischargeLowWarn", invokeMethod(d, "getCarDischargeLowWarn")) } catch (_: Exception) {}
        }
        // Instrument values are added after the charging-device block and use separate keys.
        instrumentDevice?.let { d ->
            try { r.put("chargePower", invokeMethod(d, "getChargePower")) } catch (_: Exception) {}
            try { r.put("externalChargePower", invokeMethod(d, "getExternalChargePower")) } catch (_: Exception) {}
            try { r.put("chargePercent", invokeMethod(d, "getChargePercent")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取能量模式/发电状态. */
    fun getEnergyMode(): JSONObject {
        // Values from the energy and bodywork devices are merged, and their key names do not
        // overlap.
        val r = JSONObject()
        // Eight mode and state reads from the energy device.
        energyDevice?.let { d ->
            try { r.put("energyMode", invokeMethod(d, "getEnergyMode")) } catch (_: Exception) {}
            try { r.put("energyState", invokeMethod(d, "getEnergyState")) } catch (_: Exception) {}
            try { r.put("operationMode", invokeMethod(d, "getOperationMode")) } catch (_: Exception) {}
            try { r.put("bcmState", invokeMethod(d, "getBCMState")) } catch (_: Exception) {}
            try { r.put("dcWorkMode", invokeMethod(d, "getDCWorkMode")) } catch (_: Exception) {}
            try { r.put("powerGenState", invokeMethod(d, "getPowerGenerationState")) } catch (_: Exception) {}
            try { r.put("powerGenValue", invokeMethod(d, "getPowerGenerationValue")) } catch (_: Exception) {}
            try { r.put("roadSurfaceMode", invokeMethod(d, "getRoadSurfaceMode")) } catch (_: Exception) {}
        }
        // The bodywork reads here add power level and low-power flags under keys the energy block
        // does not use.
        bodyworkDevice?.let { d ->
            try { r.put("powerLevel", invokeMethod(d, "getPowerLevel")) } catch (_: Exception) {}
            try { r.put("fuelElecLowPower", invokeMethod(d, "getFuelElecLowPower")) } catch (_: Exception) {}
            try { r.put("batteryVoltageLevel", invokeMethod(d, "getBatteryVoltageLevel")) } catch (_: Exception) {}
        }
        return r
    }

    /**
     * Reads the malfunction list from the instrument device and stores it as a single text value.
     * The result is empty when the device is null, the call fails or the call returns null.
     */
    fun getFaultCodes(): JSONObject {
        val r = JSONObject()

        instrumentDevice?.let { d ->
            try {
                // The list is turned into text with toString, so the caller receives one string
                // rather than a JSON array of codes.
                val list = invokeMethod(d, "getMalfunctionList")
                if (list != null) r.put("malfunctionList", list.toString())
            } catch (_: Exception) {}
        }

        return r
    }

    /** 获取燃油/能耗信息. */
    fun getFuelInfo(): JSONObject {
        val r = JSONObject()
        statisticDevice?.let { d ->
            try { r.put("fuelPercent", invokeMethod(d, "getFuelPercentageValue")) } catch (_: Exception) {}
            try { r.put("fuelRange", invokeMethod(d, "getFuelDrivingRangeValue")) } catch (_: Exception) {}
            try { r.put("totalFuelCon", invokeMethod(d, "getTotalFuelConValue")) } catch (_: Exception) {}
            try { r.put("instantFuelCon", invokeMethod(d, "getInstantFuelConValue")) } catch (_: Exception) {}
        }
        engineDevice?.let { d ->
            try { r.put("oilLevel", invokeMethod(d, "getOilLevel")) } catch (_: Exception) {}
            try { r.put("engineDisplacement", invokeMethod(d, "getEngineDisplacement")) } catch (_: Exception) {}
        }
        return r
    }

    /** 读取档位信息. */
    fun getGear(): JSONObject {
        // Holds the gear both as a letter and in raw form, plus the gearbox type and flags.
        val r = JSONObject()
        gearboxDevice?.let { d ->
            try {
                // The raw gear is read once and used both for the name and for gearRaw.
                val v = invokeMethod(d, "getCurrentGear")
                val name = when (v) {
                    is Number -> when (v.toInt()) {
                        // Numeric codes 0 to 5 map to N, R, D, P, S and M. For example, 2 gives
                        // "D", while an unlisted code such as 7 falls through to its own text,
                        // "7".
                        0 -> "N"; 1 -> "R"; 2 -> "D"; 3 -> "P"; 4 -> "S"; 5 -> "M"
                        else -> v.toString()
                    }
                    else -> v!!.toString()
                }
                r.put("gear", name)
                // A null result makes v!! above throw. The catch then skips both gear and gearRaw,
                // while the four reads below still run.
                r.put("gearRaw", v)
            } catch (_: Exception) {}
            try { r.put("gearboxType", invokeMethod(d, "getGearboxType")) } catch (_: Exception) {}
            try { r.put("gearboxCode", invokeMethod(d, "getGearboxCode")) } catch (_: Exception) {}
            try { r.put("isAuto", invokeMethod(d, "isGearboxAuto")) } catch (_: Exception) {}
            try { r.put("isReverse", invokeMethod(d, "isInReverseGear")) } catch (_: Exception) {}
        }
        return r
    }

    /**
     * 获取灯光状态.
     * 返回: 转向灯/双闪/日行灯/倒车灯/刹车灯/AFS 等
     */
    fun getLightState(): JSONObject {
        // All eight light states come from the light device, and they are read independently.
        val r = JSONObject()
        lightDevice?.let { d ->
            try { r.put("turnLightState", invokeMethod(d, "getTurnLightState")) } catch (_: Exception) {}
            try { r.put("turnLightFlash", invokeMethod(d, "getTurnLightFlashState")) } catch (_: Exception) {}
            try { r.put("doubleFlash", invokeMethod(d, "getDoubleFlashLightState")) } catch (_: Exception) {}
            try { r.put("daytimeLight", invokeMethod(d, "getDayTimeLightState")) } catch (_: Exception) {}
            try { r.put("dayRunningLight", invokeMethod(d, "getDayRunningLightState")) } catch (_: Exception) {}
            try { r.put("reversingLight", invokeMethod(d, "getReversingLightState")) } catch (_: Exception) {}
            try { r.put("stopLight", invokeMethod(d, "getStopLightState")) } catch (_: Exception) {}
            try { r.put("afsSwitch", invokeMethod(d, "getAFSSwitch")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取 PM2.5 空气质量. */
    fun getPM25(): JSONObject {
        // Array results are converted with JSONArray so that they serialize as real JSON arrays,
        // not as array identity strings.
        val r = JSONObject()
        pm25Device?.let { d ->
            try { r.put("onlineState", invokeMethod(d, "getPM2p5OnlineState")) } catch (_: Exception) {}
            // 数组结果转为 JSONArray
            try {
                val v = invokeMethod(d, "getPM2p5CheckState")
                // An IntArray is wrapped as a JSONArray. Any other result, null included, is
                // stored as it came.
                if (v is IntArray) r.put("checkState", JSONArray(v)) else r.put("checkState", v)
            } catch (_: Exception) {}
            // The level is read and wrapped the same way as checkState.
            try {
                val v = invokeMethod(d, "getPM2p5Level")
                if (v is IntArray) r.put("level", JSONArray(v)) else r.put("level", v)
            } catch (_: Exception) {}
            // The value follows the same IntArray-or-as-is rule.
            try {
                val v = invokeMethod(d, "getPM2p5Value")
                if (v is IntArray) r.put("value", JSONArray(v)) else r.put("value", v)
            } catch (_: Exception) {}
        }
        return r
    }

    /** 获取电源/模式/车辆准备状态. */
    fun getPowerState(): JSONObject {
        // Later devices overwrite earlier ones for the shared keys. For example, bodywork's
        // powerLevel replaces the energy device's, and the setting device's powerState replaces
        // the energy device's.
        val r = JSONObject()
        // energyDevice (BYDAutoEnergyDevice)
        energyDevice?.let { d ->
            try { r.put("accMode", invokeMethod(d, "getAccMode")) } catch (_: Exception) {}
            try { r.put("igState", invokeMethod(d, "getIgState")) } catch (_: Exception) {}
            try { r.put("powerState", invokeMethod(d, "getPowerState")) } catch (_: Exception) {}
            try { r.put("powerLevel", invokeMethod(d, "getPowerLevel")) } catch (_: Exception) {}
            try { r.put("readyState", invokeMethod(d, "getReadyState")) } catch (_: Exception) {}
            try { r.put("operationMode", invokeMethod(d, "getOperationMode")) } catch (_: Exception) {}
        }
        // bodyworkDevice
        bodyworkDevice?.let { d ->
            try { r.put("powerLevel", invokeMethod(d, "getPowerLevel")) } catch (_: Exception) {}
            // accMode from bodywork overwrites the energy device's value whenever both calls
            // succeed.
            try { r.put("accMode", invokeMethod(d, "getAccMode")) } catch (_: Exception) {}
        }
        // settingDevice
        settingDevice?.let { d ->
            try { r.put("powerState", invokeMethod(d, "getPowerState")) } catch (_: Exception) {}
        }
        // VehicleControlBridge cache
        if (!r.has("accMode")) try {
            // The bridge value is used only when no device supplied accMode.
            val cac = VehicleControlBridge.getAccMode()
            // The same two values that getSafetyBelt documents as invalid are filtered here, so a
            // cached reading of 65535 leaves accMode absent.
            if (cac != 65535 && cac != -10011) r.put("accMode", cac)
        } catch (_: Exception) {}
        return r
    }

    /** 获取雷达距离数据. */
    fun getRadarData(): IntArray {
        // The distance array is preferred. The probe state array is returned only when distances
        // fail or are not an IntArray, and the caller gets the same IntArray type either way.
        radarDevice?.let { d ->
            try {
                val v = invokeMethod(d, "getAllRadarDistance")
                if (v is IntArray) return v
            } catch (_: Exception) {}
            try {
                val v = invokeMethod(d, "getAllRadarProbeStates")
                if (v is IntArray) return v
            } catch (_: Exception) {}
        }
        // Without a radar device, or when neither call yields an IntArray, eight zeros are
        // returned, so callers can always read a fixed-length array.
        return IntArray(8)
    }

    /**
     * 获取安全带状态.
     * 忽略 65535/-10011 之类的无效值.
     */
    fun getSafetyBelt(): JSONObject {
        // Whole-car status, passenger status and per-seat status are read in that order. The
        // per-seat part needs a getSafetyBeltStatus overload that takes an int.
        val r = JSONObject()
        safetyBeltDevice?.let { d ->
            try {
                val v = invokeMethod(d, "getSafetyBeltStatus")
                // An array is stored as a JSONArray, an Int is stored unless it is invalid, and
                // any other type is dropped.
                if (v is IntArray) r.put("safetyBeltStatus", JSONArray(v))
                else if (v is Int && v != 65535 && v != -10011) r.put("safetyBeltStatus", v)
            } catch (_: Exception) {}
            try {
                // Passenger status follows the same rules as belt status: an array is wrapped, a
                // valid Int is stored, and anything else is dropped.
                val v = invokeMethod(d, "getPassengerStatus")
                if (v is IntArray) r.put("passengerStatus", JSONArray(v))
                else if (v is Int && v != 65535 && v != -10011) r.put("passengerStatus", v)
            } catch (_: Exception) {}
            // 按座位码逐个查询 getSafetyBeltStatus(int)
            val m: Method = try {
                // The int overload is looked up once and reused for every seat.
                d.javaClass.getMethod("getSafetyBeltStatus", Int::class.javaPrimitiveType)
            } catch (_: Exception) {
                // This return leaves getSafetyBelt itself, not just the let block. When the
                // overload is missing, the result holds only the two values read above.
                return r
            }
            // Seat codes and names are paired by index. Code 1 is stored under "safetyBelt_驾驶员",
            // and code 5 under "safetyBelt_中间".
            val seatCodes = intArrayOf(1, 2, 3, 4, 5)
            val seatNames = arrayOf("驾驶员", "乘客", "左后", "右后", "中间")
            for (i in seatCodes.indices) {
                try {
                    // The as? Int cast turns a non-Int result into null, which the next line skips
                    // along with the invalid values.
                    val v = m.invoke(d, seatCodes[i]) as? Int
                    if (v != null && v != 65535 && v != -10011) r.put("safetyBelt_" + seatNames[i], v)
                } catch (_: Exception) {}
            }
        }
        return r
    }

    /**
     * Collects the sensor readings, with steering and pedal values under three and two alternative
     * keys, plus an illumination level from the light device. Each read is independent and is left
     * out when it fails.
     */
    fun getSensor(): JSONObject {
        val r = JSONObject()
        sensorDevice?.let { d ->
            try { r.put("lightIntensity", invokeMethod(d, "getLightIntensity")) } catch (_: Exception) {}
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
            try { r.put("steerWheelAngle", invokeMethod(d, "getSteerWheelAngle")) } catch (_: Exception) {}
            try { r.put("accelDeepness", invokeMethod(d, "getAccelerateDeepness")) } catch (_: Exception) {}
            try { r.put("brakeDeepness", invokeMethod(d, "getBrakeDeepness")) } catch (_: Exception) {}
        }
        lightDevice?.let { d ->
            try { r.put("illuminationLevel", invokeMethod(d, "getIlluminationIntensityLevel")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取部分车辆设置. */
    fun getSetting(): JSONObject {
        // Fifteen setting reads from the setting device only. A null device gives an empty object.
        val r = JSONObject()
        settingDevice?.let { d ->
            try { r.put("energyFeedback", invokeMethod(d, "getEnergyFeedback")) } catch (_: Exception) {}
            try { r.put("socTarget", invokeMethod(d, "getSOCTarget")) } catch (_: Exception) {}
            try { r.put("chargingPort", invokeMethod(d, "getChargingPort")) } catch (_: Exception) {}
            try { r.put("steerAssis", invokeMethod(d, "getSteerAssis")) } catch (_: Exception) {}
            try { r.put("language", invokeMethod(d, "getLanguage")) } catch (_: Exception) {}
            try { r.put("acAutoAir", invokeMethod(d, "getACAutoAir")) } catch (_: Exception) {}
            try { r.put("lockOff", invokeMethod(d, "getLockOff")) } catch (_: Exception) {}
            try { r.put("overspeedLock", invokeMethod(d, "getOverspeedLock")) } catch (_: Exception) {}
            try { r.put("steerPositionAutoReturn", invokeMethod(d, "getSteerPositionAutoReturn")) } catch (_: Exception) {}
            try { r.put("driverSeatAutoReturn", invokeMethod(d, "getDriverSeatAutoReturn")) } catch (_: Exception) {}
            try { r.put("rearViewMirrorFlip", invokeMethod(d, "getRearViewMirrorFlip")) } catch (_: Exception) {}
            try { r.put("autoExternalRearMirror", invokeMethod(d, "getAutoExternalRearMirrorFollowUpSwitch")) } catch (_: Exception) {}
            try { r.put("lockCarRiseWindow", invokeMethod(d, "getLockCarRiseWindow")) } catch (_: Exception) {}
            try { r.put("remoteUpWindow", invokeMethod(d, "getRemoteControlUpwindowState")) } catch (_: Exception) {}
            try { r.put("remoteDownWindow", invokeMethod(d, "getRemoteControlDownwindowState")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取车速. */
    fun getSpeed(): JSONObject {
        // Only the current speed is read. The key is absent when the speed device is null or the
        // call fails.
        val r = JSONObject()
        speedDevice?.let { d ->
            try { r.put("speed", invokeMethod(d, "getCurrentSpeed")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取方向盘角度 - 多路探测. */
    fun getSteeringAngle(): JSONObject {
        // The devices are tried in the order speed, sensor, instrument, setting, and later
        // successes overwrite earlier ones under the same key.
        val r = JSONObject()
        // The log line records which device handles are set at call time, and it is written on
        // every call, pollAllData's included.
        L.i(
            "SteerAngle",
            "getSteeringAngle() speed=$speedDevice sensor=$sensorDevice instrument=$instrumentDevice setting=$settingDevice"
        )
        speedDevice?.let { d ->
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
            // Two getters are tried for frontWheelSteerAngle. When both succeed, the second one's
            // value is kept.
            try { r.put("frontWheelSteerAngle", invokeMethod(d, "getFrontWheelSteeringAngle")) } catch (_: Exception) {}
            try { r.put("frontWheelSteerAngle", invokeMethod(d, "getFrontWheelAngle")) } catch (_: Exception) {}
        }
        sensorDevice?.let { d ->
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
            try { r.put("steerWheelAngle", invokeMethod(d, "getSteerWheelAngle")) } catch (_: Exception) {}
            // The sensor device is the only source of steerWheelAngle here, and the fallback
            // condition below does not look at that key.
            try { r.put("frontWheelSteerAngle", invokeMethod(d, "getFrontWheelSteeringAngle")) } catch (_: Exception) {}
            try { r.put("frontWheelSteerAngle", invokeMethod(d, "getFrontWheelAngle")) } catch (_: Exception) {}
        }
        instrumentDevice?.let { d ->
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
            try { r.put("frontWheelSteerAngle", invokeMethod(d, "getFrontWheelSteeringAngle")) } catch (_: Exception) {}
        }
        settingDevice?.let { d ->
            try { r.put("frontWheelSteerAngle", invokeMethod(d, "getFrontWheelSteeringAngle")) } catch (_: Exception) {}
        }
        // VehicleControlBridge cache
        if (!r.has("steeringAngle") && !r.has("steerAngle") && !r.has("frontWheelSteerAngle")) {
            try {
                // A cached value of 65535 or -10011 is skipped, so the angle stays absent.
                val sa = VehicleControlBridge.getSteeringAngle()
                if (sa != 65535 && sa != -10011) r.put("steeringAngle", sa)
            } catch (_: Exception) {}
        }
        return r
    }

    /** 不做扫描, 仅返回占位值. */
    fun getSteeringAngleQuick(): JSONObject {
        // No device is touched. The steeringAngle value is the same 65535 that the other getters
        // filter out, which tells the caller it is not a real reading.
        val r = JSONObject()
        r.put("steeringAngle", 65535)
        r.put("note", "use getSteeringAngle for full scan")
        return r
    }

    /** 获取温度信息. */
    fun getTemperature(): JSONObject {
        // Outdoor temperature comes from the instrument, and an AC battery temperature from the AC
        // device.
        val r = JSONObject()
        instrumentDevice?.let { d ->
            try { r.put("outdoorTemp", invokeMethod(d, "getOutCarTemperature")) } catch (_: Exception) {}
        }
        acDevice?.let { d ->
            try { r.put("acSubBatteryTemp", invokeMethod(d, "getAcSubBatteryTemperature")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取车机时间. */
    fun getTime(): JSONObject {
        // The time device may return its time as an IntArray. That case is wrapped below so that
        // it serializes as a JSON array.
        val r = JSONObject()
        timeDevice?.let { d ->
            try {
                val v = invokeMethod(d, "getTime")
                // An IntArray is wrapped as a JSONArray. Any other result is stored unchanged.
                if (v is IntArray) r.put("time", JSONArray(v)) else r.put("time", v)
            } catch (_: Exception) {}
            // The time format is read separately, so it survives a failed time read.
            try { r.put("timeFormat", invokeMethod(d, "getTimeFormat")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取里程/行程信息. */
    fun getTripInfo(): JSONObject {
        // Mileage, range and driving time all come from the statistic device. averageSpeed is
        // filled from getSpeedSignalVDisValue.
        val r = JSONObject()
        statisticDevice?.let { d ->
            try { r.put("totalMileage", invokeMethod(d, "getTotalMileageValue")) } catch (_: Exception) {}
            try { r.put("elecRange", invokeMethod(d, "getElecDrivingRangeValue")) } catch (_: Exception) {}
            try { r.put("fuelRange", invokeMethod(d, "getFuelDrivingRangeValue")) } catch (_: Exception) {}
            try { r.put("evMileage", invokeMethod(d, "getEVMileageValue")) } catch (_: Exception) {}
            try { r.put("hevMileage", invokeMethod(d, "getHEVMileageValue")) } catch (_: Exception) {}
            try { r.put("drivingTime", invokeMethod(d, "getDrivingTimeValue")) } catch (_: Exception) {}
            try { r.put("averageSpeed", invokeMethod(d, "getSpeedSignalVDisValue")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取车速/角度/功率等状态栏数据. */
    fun getVehicleStatusBar(): JSONObject {
        // One flat object combines speed, pedals, steering, power, gear, energy, temperature and
        // radar for a status bar. It queries the devices directly, not through the cache.
        val r = JSONObject()
        // 车速/踏板/方向盘
        speedDevice?.let { d ->
            try { r.put("speed", invokeMethod(d, "getCurrentSpeed")) } catch (_: Exception) {}
            // The speed device is read first, so the sensor reads below overwrite accelDeepness,
            // brakeDeepness and both angle keys whenever they succeed.
            try { r.put("accelDeepness", invokeMethod(d, "getAccelerateDeepness")) } catch (_: Exception) {}
            try { r.put("brakeDeepness", invokeMethod(d, "getBrakeDeepness")) } catch (_: Exception) {}
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
        }
        sensorDevice?.let { d ->
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
            try { r.put("steerWheelAngle", invokeMethod(d, "getSteerWheelAngle")) } catch (_: Exception) {}
            try { r.put("accelDeepness", invokeMethod(d, "getAccelerateDeepness")) } catch (_: Exception) {}
            try { r.put("brakeDeepness", invokeMethod(d, "getBrakeDeepness")) } catch (_: Exception) {}
        }
        instrumentDevice?.let { d ->
            try { r.put("steeringAngle", invokeMethod(d, "getSteeringAngle")) } catch (_: Exception) {}
            try { r.put("steerAngle", invokeMethod(d, "getSteerAngle")) } catch (_: Exception) {}
        }
        gearboxDevice?.let { d ->
            if (!r.has("accelDeepness")) {
                try { r.put("accelDeepness", invokeMethod(d, "getAccelerateDeepness")) } catch (_: Exception) {}
                try { r.put("brakeDeepness", invokeMethod(d, "getBrakeDeepness")) } catch (_: Exception) {}
            }
        }
        // VehicleControlBridge cache
        if (!r.has("steeringAngle") && !r.has("steerAngle")) {
            try {
                val sa = VehicleControlBridge.getSteeringAngle()
                if (sa != 65535 && sa != -10011) r.put("steeringAngle", sa)
            } catch (_: Exception) {}
        }
        // 功率/状态
        try {
            // getPowerState queries energy, bodywork and setting again and applies its own bridge
            // fallback. Only three of its keys are copied, and they overwrite nothing set earlier,
            // because no earlier block writes them.
            val ps = getPowerState()
            if (ps.has("accMode")) r.put("accMode", ps.get("accMode"))
            if (ps.has("igState")) r.put("igState", ps.get("igState"))
            if (ps.has("powerLevel")) r.put("powerLevel", ps.get("powerLevel"))
        } catch (_: Exception) {}
        // 档位
        gearboxDevice?.let { d ->
            try {
                val v = invokeMethod(d, "getCurrentGear")
                val name = when (v) {
                    is Number -> when (v.toInt()) {
                        // Uses the same code-to-letter table as getGear. Only the letter is stored
                        // here, with no gearRaw.
                        0 -> "N"; 1 -> "R"; 2 -> "D"; 3 -> "P"; 4 -> "S"; 5 -> "M"
                        else -> v.toString()
                    }
                    else -> v!!.toString()
                }
                r.put("gear", name)
            } catch (_: Exception) {}
        }
        // 电量/油量/里程/能耗
        statisticDevice?.let { d ->
            try { r.put("batteryPercent", invokeMethod(d, "getElecPercentageValue")) } catch (_: Exception) {}
            try { r.put("fuelPercent", invokeMethod(d, "getFuelPercentageValue")) } catch (_: Exception) {}
            try { r.put("totalMileage", invokeMethod(d, "getTotalMileageValue")) } catch (_: Exception) {}
            try { r.put("elecRange", invokeMethod(d, "getElecDrivingRangeValue")) } catch (_: Exception) {}
            try { r.put("fuelRange", invokeMethod(d, "getFuelDrivingRangeValue")) } catch (_: Exception) {}
            try { r.put("lastElecCon", invokeMethod(d, "getLastElecConPHMValue")) } catch (_: Exception) {}
            try { r.put("lastFuelCon", invokeMethod(d, "getLastFuelConPHMValue")) } catch (_: Exception) {}
            try { r.put("totalElecCon", invokeMethod(d, "getTotalElecConPHMValue")) } catch (_: Exception) {}
            try { r.put("totalFuelCon", invokeMethod(d, "getTotalFuelConPHMValue")) } catch (_: Exception) {}
        }
        // 外部温度
        instrumentDevice?.let { d ->
            try { r.put("outdoorTemp", invokeMethod(d, "getOutCarTemperature")) } catch (_: Exception) {}
        }
        // 雷达
        radarDevice?.let { d ->
            try {
                // Only the distance array is used, with no probe-state fallback and no zero
                // default. When the call fails, the radar key is simply absent.
                val v = invokeMethod(d, "getAllRadarDistance")
                if (v is IntArray) r.put("radar", JSONArray(v))
            } catch (_: Exception) {}
        }
        return r
    }

    /** 获取 VIN. */
    fun getVin(): JSONObject {
        // The VIN, the other VIN getter, the vehicle type and the energy type are all read from
        // the bodywork device.
        val r = JSONObject()
        bodyworkDevice?.let { d ->
            try { r.put("vin", invokeMethod(d, "getAutoVIN")) } catch (_: Exception) {}
            try { r.put("realVin", invokeMethod(d, "getRealAutoVIN")) } catch (_: Exception) {}
            try { r.put("autoType", invokeMethod(d, "getAutoType")) } catch (_: Exception) {}
            try { r.put("energyType", invokeMethod(d, "getEnergyType")) } catch (_: Exception) {}
        }
        return r
    }

    /** 获取车窗状态. */
    fun getWindowState(): JSONObject {
        // Four windows are queried by area code through getWindowState(int), then the sunroof
        // state, the position and an opening percentage.
        val r = JSONObject()
        bodyworkDevice?.let { d ->
            // bodyworkDevice.getWindowState(areaId) -> int
            val windowAreas = intArrayOf(1, 2, 3, 4)
            val windowNames = arrayOf("左前", "右前", "左后", "右后")
            for (i in windowAreas.indices) {
                try {
                    // The int overload is looked up again on every pass. When it is missing, each
                    // of the four windows fails on its own and no window key is written.
                    val m = d.javaClass.getMethod("getWindowState", Int::class.javaPrimitiveType)
                    // Area codes 1 to 4 pair by index with the names, so code 3 is stored under
                    // "左后".
                    r.put(windowNames[i], m.invoke(d, windowAreas[i]))
                } catch (_: Exception) {}
            }
            try { r.put("sunroofState", invokeMethod(d, "getSunroofState")) } catch (_: Exception) {}
            try { r.put("sunroofPosition", invokeMethod(d, "getSunroofPosition")) } catch (_: Exception) {}
            // 天窗开启百分比
            try {
                val m = d.javaClass.getMethod("getWindowOpenPercent", Int::class.javaPrimitiveType)
                // sunroofPercent is read from getWindowOpenPercent with area 0.
                r.put("sunroofPercent", m.invoke(d, 0))
            } catch (_: Exception) {}
            try { r.put("moonRoofConfig", invokeMethod(d, "getMoonRoofConfig")) } catch (_: Exception) {}
        }
        return r
    }

    /** 实例化全部 HAL 设备; captureEnabled 时类名取自 NativeShield 的 HAL_ 字段, 否则取自 deviceClassNames. */
    fun initDeviceInstances(captureEnabled: Boolean) {
        // Without a core context the method returns before touching any field, and CanManager is
        // not updated either.
        val ctx = CoreServiceProvider.coreContext ?: return
        // Devices are resolved in registry order. Each one has its own try, so one missing class
        // or getInstance failure skips only that device.
        for ((name, consumer) in deviceRegistry) {
            try {
                val className = when {
                    captureEnabled -> {
                        // The field name gives the lookup key. "pm25Device" gives "HAL_PM25", and
                        // "safetyBeltDevice" gives "HAL_SAFETYBELT".
                        val fn = "HAL_${name.removeSuffix("Device").uppercase()}"
                        // The position of that field within NativeShield's public fields, not the
                        // field's value, is what getHalClass receives.
                        val idx = NativeShield::class.java.fields.indexOfFirst { it.name == fn }
                        // A missing HAL_ field gives a null class name, and that device is
                        // skipped.
                        if (idx >= 0) NativeShield.getHalClass(idx) else null
                    }
                    else -> deviceClassNames[name]
                }
                if (className != null) {
                    // The class must expose a static getInstance(Context). The receiver passed to
                    // invoke is null because the method is static.
                    val clazz = Class.forName(className)
                    val instance = clazz.getMethod("getInstance", Context::class.java).invoke(null, ctx)
                    // The consumer assigns the matching field. A null instance or any exception
                    // leaves the field with its previous value.
                    if (instance != null) consumer(instance)
                }
            } catch (_: Exception) {}
        }
        // Also pass setting and bodywork to CanManager
        CanManager.settingDevice = settingDevice
        CanManager.bodyworkDevice = bodyworkDevice
    }

    /**
     * Each name must match a key in deviceClassNames and must also produce a valid HAL_ field
     * name, or that device can never be set.
     */
    private val deviceRegistry: Array<Pair<String, (Any) -> Unit>> = arrayOf(
        "instrumentDevice" to { instrumentDevice = it },
        "gearboxDevice" to { gearboxDevice = it },
        "statisticDevice" to { statisticDevice = it },
        "energyDevice" to { energyDevice = it },
        "radarDevice" to { radarDevice = it },
        "acDevice" to { acDevice = it },
        "tyreDevice" to { tyreDevice = it },
        "doorDevice" to { doorDevice = it },
        "bodyworkDevice" to { bodyworkDevice = it },
        "lightDevice" to { lightDevice = it },
        "chargingDevice" to { chargingDevice = it },
        "engineDevice" to { engineDevice = it },
        "speedDevice" to { speedDevice = it },
        "dtcDevice" to { dtcDevice = it },
        "vehicleDevice" to { vehicleDevice = it },
        "safetyBeltDevice" to { safetyBeltDevice = it },
        "sensorDevice" to { sensorDevice = it },
        "pm25Device" to { pm25Device = it },
        "timeDevice" to { timeDevice = it },
        "settingDevice" to { settingDevice = it },
        "audioDevice" to { audioDevice = it },
        "otaDevice" to { otaDevice = it }
    )

    /**
     * Used only when captureEnabled is false. Each key maps to the fully qualified class whose
     * getInstance is called.
     */
    private val deviceClassNames = mapOf(
        "instrumentDevice" to "android.hardware.bydauto.instrument.BYDAutoInstrumentDevice",
        "gearboxDevice" to "android.hardware.bydauto.gearbox.BYDAutoGearboxDevice",
        "statisticDevice" to "android.hardware.bydauto.statistic.BYDAutoStatisticDevice",
        "energyDevice" to "android.hardware.bydauto.energy.BYDAutoEnergyDevice",
        "radarDevice" to "android.hardware.bydauto.radar.BYDAutoRadarDevice",
        "acDevice" to "android.hardware.bydauto.ac.BYDAutoAcDevice",
        "tyreDevice" to "android.hardware.bydauto.tyre.BYDAutoTyreDevice",
        "doorDevice" to "android.hardware.bydauto.doorlock.BYDAutoDoorLockDevice",
        "bodyworkDevice" to "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice",
        "lightDevice" to "android.hardware.bydauto.light.BYDAutoLightDevice",
        "chargingDevice" to "android.hardware.bydauto.charging.BYDAutoChargingDevice",
        "engineDevice" to "android.hardware.bydauto.engine.BYDAutoEngineDevice",
        "speedDevice" to "android.hardware.bydauto.speed.BYDAutoSpeedDevice",
        "dtcDevice" to "android.hardware.bydauto.dtc.BYDAutoDtcDevice",
        "vehicleDevice" to "android.hardware.bydauto.vehicledata.BYDAutoVehicleDataDevice",
        "safetyBeltDevice" to "android.hardware.bydauto.safetybelt.BYDAutoSafetyBeltDevice",
        "sensorDevice" to "android.hardware.bydauto.sensor.BYDAutoSensorDevice",
        "pm25Device" to "android.hardware.bydauto.pm2p5.BYDAutoPM2p5Device",
        "timeDevice" to "android.hardware.bydauto.time.BYDAutoTimeDevice",
        "settingDevice" to "android.hardware.bydauto.setting.BYDAutoSettingDevice",
        "audioDevice" to "android.hardware.bydauto.audio.BYDAutoAudioDevice",
        "otaDevice" to "android.hardware.bydauto.ota.BYDAutoOtaDevice"
    )

    /**
     * Rebuilds the core context from the system context when one is available. Any error there is
     * ignored.
     */
    fun refreshDeviceInstances() {
        try { val sc = CoreService.systemContext; if (sc != null) CoreServiceProvider.coreContext = CoreService.CoreContext(sc) } catch (_: Exception) {}
        // Without a context, either new or left over from before, no devices are refreshed.
        if (CoreServiceProvider.coreContext == null) return
        // A refresh always takes the NativeShield class path, never the deviceClassNames map.
        initDeviceInstances(true)
    }

    /** 获取四轮胎压及胎压系统状态. */
    fun getAllTyrePressure(): JSONObject {
        // The four system-level states sit at the top level. Each tyre gets a nested object of
        // four values keyed by its position name.
        val r = JSONObject()
        tyreDevice?.let { d ->
            try { r.put("系统状态", invokeMethod(d, "getTyreSystemState")) } catch (_: Exception) {}
            try { r.put("温度状态", invokeMethod(d, "getTyreTemperatureState")) } catch (_: Exception) {}
            try { r.put("电池状态", invokeMethod(d, "getTyreBatteryState")) } catch (_: Exception) {}
            try { r.put("间接系统状态", invokeMethod(d, "getIndirectTyreSystemState")) } catch (_: Exception) {}
            // Tyre codes 1 to 4 pair by index with the names, so code 2 is stored under "右前".
            val tyreCodes = intArrayOf(1, 2, 3, 4)
            val tyreNames = arrayOf("左前", "右前", "左后", "右后")
            for (i in tyreCodes.indices) {
                val td = JSONObject()
                // Each per-tyre getter is looked up on every call, and each failure drops only
                // that one value.
                try { td.put("胎压", d.javaClass.getMethod("getTyrePressureValue", Int::class.javaPrimitiveType)
                    .invoke(d, tyreCodes[i])) } catch (_: Exception) {}
                try { td.put("胎压状态", d.javaClass.getMethod("getTyrePressureState", Int::class.javaPrimitiveType)
                    .invoke(d, tyreCodes[i])) } catch (_: Exception) {}
                try { td.put("漏气状态", d.javaClass.getMethod("getTyreAirLeakState", Int::class.javaPrimitiveType)
                    .invoke(d, tyreCodes[i])) } catch (_: Exception) {}
                try { td.put("信号状态", d.javaClass.getMethod("getTyreSignalState", Int::class.javaPrimitiveType)
                    .invoke(d, tyreCodes[i])) } catch (_: Exception) {}
                // The tyre entry is always added, even when all four reads failed, in which case
                // it is an empty object.
                r.put(tyreNames[i], td)
            }
        }
        return r
    }

    /**
     * Reads six door areas from bodywork through getDoorState(int), dropping invalid values, then
     * adds the lock state from the OTA device. A missing overload or a null device simply leaves
     * those keys out.
     */
    fun getDoorState(): JSONObject {
        val r = JSONObject()
        bodyworkDevice?.let { d ->
            // 每个车门区域码单独查询 getDoorState(int)
            val doorCodes = intArrayOf(1, 2, 3, 4, 5, 6)
            val doorNames = arrayOf("左前", "右前", "左后", "右后", "引擎盖", "后备箱")
            var m: java.lang.reflect.Method? = null
            try { m = d.javaClass.getMethod("getDoorState", Int::class.javaPrimitiveType) } catch (_: Exception) {}
            if (m != null) {
                for (i in doorCodes.indices) {
                    try {
                        val v = m.invoke(d, doorCodes[i]) as? Int
                        if (v != null && v != 65535 && v != -10011) r.put(doorNames[i], v)
                    } catch (_: Exception) {}
                }
            }
        }
        // OTA 中控锁; 非整数结果按 -1 记录
        otaDevice?.let { d ->
            try {
                // A null or non-Int result becomes -1, which passes the invalid-value check below
                // and is stored.
                val v = d.javaClass.getMethod("getLFDoorLockState").invoke(d) as? Int ?: -1
                if (v != 65535 && v != -10011) {
                    // The same lock value is written under two keys.
                    r.put("lockCarState", v); r.put("左前锁", v)
                }
            } catch (_: Exception) {}
        }
        return r
    }

    /** 轮询所有设备并返回结构化快照数据. */
    fun pollAllData(): JSONObject {
        // Each section sits under its own key, and a section that throws is left out without
        // stopping the rest. A null device still yields its section as an empty object.
        val r = JSONObject()
        try { r.put("speed", getSpeed()) } catch (_: Exception) {}
        try { r.put("gear", getGear()) } catch (_: Exception) {}
        try { r.put("battery", getBatteryInfo()) } catch (_: Exception) {}
        try { r.put("fuel", getFuelInfo()) } catch (_: Exception) {}
        try { r.put("temperature", getTemperature()) } catch (_: Exception) {}
        try { r.put("tyre", getAllTyrePressure()) } catch (_: Exception) {}
        try { r.put("door", getDoorState()) } catch (_: Exception) {}
        try { r.put("window", getWindowState()) } catch (_: Exception) {}
        try { r.put("light", getLightState()) } catch (_: Exception) {}
        try { r.put("brake", getBrakeState()) } catch (_: Exception) {}
        try { r.put("ac", getAcState()) } catch (_: Exception) {}
        try { r.put("charging", getChargingState()) } catch (_: Exception) {}
        try { r.put("energy", getEnergyMode()) } catch (_: Exception) {}
        try { r.put("safetyBelt", getSafetyBelt()) } catch (_: Exception) {}
        try { r.put("sensor", getSensor()) } catch (_: Exception) {}
        try { r.put("pm25", getPM25()) } catch (_: Exception) {}
        try { r.put("time", getTime()) } catch (_: Exception) {}
        try { r.put("setting", getSetting()) } catch (_: Exception) {}
        try { r.put("vin", getVin()) } catch (_: Exception) {}
        try { r.put("faultCodes", getFaultCodes()) } catch (_: Exception) {}
        try { r.put("steeringAngle", getSteeringAngle()) } catch (_: Exception) {}
        try { r.put("powerState", getPowerState()) } catch (_: Exception) {}
        try { r.put("accelBrake", getAccelBrakeDeepness()) } catch (_: Exception) {}
        // Radar is wrapped as values plus a separate timestamp, and it always holds the
        // getRadarData array, which is eight zeros when there is no data.
        try {
            val radar = JSONObject()
            radar.put("values", JSONArray(getRadarData()))
            radar.put("timestamp", System.currentTimeMillis())
            r.put("radar", radar)
        } catch (_: Exception) {}
        try { r.put("trip", getTripInfo()) } catch (_: Exception) {}
        // The snapshot timestamp is taken after every section has been read, so it marks when the
        // poll finished.
        r.put("timestamp", System.currentTimeMillis())
        return r
    }

}
