/*
 * Builds a plain-text vehicle status report from JSONObject snapshots, one titled section at a
 * time, into a StringBuilder the caller owns. Each top-level key is shown under the human-readable
 * label that DATA_KEY_LABELS gives it, falling back to the raw key. A nested JSONObject is
 * flattened into one item per inner key. appendSection and appendSectionObj share the same
 * flattening and three-column layout, and both use fmtVal to turn flags, booleans and
 * "unsupported" sentinels into words. The only difference is that appendSection adds units to a
 * few keys, so callers choose one per section and call it in the order the sections should appear.
 */
package com.fenvevia.ckzs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import org.json.JSONObject;

/**
 * Has no per-instance state: the label map and the trigger-key options are static, and every
 * method except getDataKeyLabels is static too.
 */
public final class VehicleDataFormatter {
    /**
     * Single shared instance, needed mainly to reach the non-static getDataKeyLabels.
     */
    public static final VehicleDataFormatter INSTANCE = new VehicleDataFormatter();

    /**
     * Lookup from a telemetry key to its display label, used by both section builders and handed
     * out through getDataKeyLabels. Several spellings of the same signal share one label, such as
     * "speed_value" and "speed", or "door_left" and "doorFrontLeft". The lock entries are keyed by
     * their own label text, so looking them up returns the same string. A key missing here is not
     * an error: the section builders print the key itself.
     */
    private static final Map<String, String> DATA_KEY_LABELS = kotlin.collections.MapsKt.mapOf(
        kotlin.TuplesKt.to("speed_value", "车速"), kotlin.TuplesKt.to("speed", "车速"), kotlin.TuplesKt.to("totalKm", "总里程"),
            kotlin.TuplesKt.to("totalMileage", "总里程"), kotlin.TuplesKt.to("averageSpeed", "平均车速"),
        kotlin.TuplesKt.to("gear_value", "档位"), kotlin.TuplesKt.to("gear", "档位"), kotlin.TuplesKt.to("gear_raw", "档位原始值"),
            kotlin.TuplesKt.to("isReverse", "倒车"), kotlin.TuplesKt.to("isAuto", "自动挡"), kotlin.TuplesKt.to("gearboxType", "变速箱类型"),
            kotlin.TuplesKt.to("gearboxCode", "变速箱代码"), kotlin.TuplesKt.to("battery_soc", "电量"), kotlin.TuplesKt.to("batteryPercent", "电量"),
            kotlin.TuplesKt.to("battery_voltage", "电池电压"), kotlin.TuplesKt.to("battery_current", "电池电流"), kotlin.TuplesKt.to("batteryState", "电池状态"),
            kotlin.TuplesKt.to("batteryVoltageLevel", "电池电压等级"), kotlin.TuplesKt.to("remainingPower", "剩余电量"), kotlin.TuplesKt.to("fuel_level", "燃油"),
            kotlin.TuplesKt.to("fuelPercent", "燃油"), kotlin.TuplesKt.to("fuel_range", "续航"), kotlin.TuplesKt.to("elecRange", "电续航"),
            kotlin.TuplesKt.to("fuelRange", "油续航"), kotlin.TuplesKt.to("evMileage", "电里程"), kotlin.TuplesKt.to("hevMileage", "混动里程"),
            kotlin.TuplesKt.to("oilLevel", "机油液位"), kotlin.TuplesKt.to("fuelElecLowPower", "油电低功率"), kotlin.TuplesKt.to("temp_indoor", "车内温度"),
            kotlin.TuplesKt.to("indoorTemp", "车内温度"), kotlin.TuplesKt.to("temp_outdoor", "车外温度"), kotlin.TuplesKt.to("outdoorTemp", "车外温度"),
            kotlin.TuplesKt.to("temperature", "温度"), kotlin.TuplesKt.to("subBatteryTemp", "副电池温度"), kotlin.TuplesKt.to("acSubBatteryTemp", "电池温度"),
            kotlin.TuplesKt.to("motorTemp", "电机温度"), kotlin.TuplesKt.to("waterTempPercent", "水温百分比"), kotlin.TuplesKt.to("door_left", "左前门"),
            kotlin.TuplesKt.to("door_right", "右前门"), kotlin.TuplesKt.to("door_trunk", "后备箱"), kotlin.TuplesKt.to("door_hood", "引擎盖"),
            kotlin.TuplesKt.to("door_leftRear", "左后门"), kotlin.TuplesKt.to("door_rightRear", "右后门"), kotlin.TuplesKt.to("doorFrontLeft", "左前门"),
            kotlin.TuplesKt.to("doorFrontRight", "右前门"), kotlin.TuplesKt.to("doorRearLeft", "左后门"), kotlin.TuplesKt.to("doorRearRight", "右后门"),
            kotlin.TuplesKt.to("window_left", "左前窗"), kotlin.TuplesKt.to("window_right", "右前窗"), kotlin.TuplesKt.to("window_leftRear", "左后窗"),
            kotlin.TuplesKt.to("window_rightRear", "右后窗"), kotlin.TuplesKt.to("light_fog", "雾灯"), kotlin.TuplesKt.to("light_highBeam", "远光灯"),
            kotlin.TuplesKt.to("light_lowBeam", "近光灯"), kotlin.TuplesKt.to("daytimeLight", "日行灯"), kotlin.TuplesKt.to("dayRunningLight", "日行灯"),
            kotlin.TuplesKt.to("doubleFlash", "双闪"), kotlin.TuplesKt.to("reversingLight", "倒车灯"), kotlin.TuplesKt.to("turnLightState", "转向灯状态"),
            kotlin.TuplesKt.to("turnLightFlash", "转向灯闪烁"), kotlin.TuplesKt.to("stopLight", "刹车灯"), kotlin.TuplesKt.to("illuminationLevel", "光照等级"),
            kotlin.TuplesKt.to("lightIntensity", "光线强度"), kotlin.TuplesKt.to("brake_parking", "手刹"), kotlin.TuplesKt.to("epbState", "电子手刹"),
            kotlin.TuplesKt.to("brakePedalState", "刹车踏板"), kotlin.TuplesKt.to("parkBrakeSwitch", "手刹开关"), kotlin.TuplesKt.to("brakeFluidLevel", "刹车油量"),
            kotlin.TuplesKt.to("accelDeepness", "加速深度"), kotlin.TuplesKt.to("brakeDeepness", "制动深度"), kotlin.TuplesKt.to("ac_on", "空调"),
            kotlin.TuplesKt.to("ac_temp", "空调温度"), kotlin.TuplesKt.to("acMode", "空调模式"), kotlin.TuplesKt.to("windLevel", "风量等级"),
            kotlin.TuplesKt.to("acInnerLoop", "内循环"), kotlin.TuplesKt.to("acAuto", "自动空调"), kotlin.TuplesKt.to("acType", "空调类型"),
            kotlin.TuplesKt.to("acStartState", "空调启动"), kotlin.TuplesKt.to("acAutoAir", "自动空调风"), kotlin.TuplesKt.to("windMode", "吹风模式"),
            kotlin.TuplesKt.to("windLevelManual", "手动风量"), kotlin.TuplesKt.to("windModeManual", "手动吹风模式"), kotlin.TuplesKt.to("tempControlMode", "温控模式"),
            kotlin.TuplesKt.to("tempState", "温度状态"), kotlin.TuplesKt.to("tempUnit", "温度单位"), kotlin.TuplesKt.to("rearAcStart", "后空调启动"),
            kotlin.TuplesKt.to("rearMaxWind", "后最大风量"), kotlin.TuplesKt.to("rearWindLevel", "后风量"), kotlin.TuplesKt.to("rearWindMode", "后吹风模式"),
            kotlin.TuplesKt.to("compressorMode", "压缩机模式"), kotlin.TuplesKt.to("compressorManual", "手动压缩机"), kotlin.TuplesKt.to("defrostOnline", "除霜在线"),
            kotlin.TuplesKt.to("ptcPreheat", "PTC预热"), kotlin.TuplesKt.to("ventilationState", "通风状态"), kotlin.TuplesKt.to("indirectSystemState", "间接系统"),
            kotlin.TuplesKt.to("safetyBelt_driver", "驾驶员安全带"), kotlin.TuplesKt.to("safetyBelt_passenger", "乘客安全带"),
            kotlin.TuplesKt.to("safetyBeltStatus", "安全带状态"), kotlin.TuplesKt.to("safetyBelt_leftSecond", "左后安全带"),
            kotlin.TuplesKt.to("safetyBelt_rightSecond", "右后安全带"), kotlin.TuplesKt.to("steeringAngle", "转向角度"),
            kotlin.TuplesKt.to("steerAngle", "转向角度"), kotlin.TuplesKt.to("steer_angle", "转向角度"), kotlin.TuplesKt.to("steerWheelAngle", "方向盘角度"),
            kotlin.TuplesKt.to("frontWheelSteerAngle", "前轮转向角"), kotlin.TuplesKt.to("steerTorque", "转向扭矩"), kotlin.TuplesKt.to("steer_torque", "转向扭矩"),
            kotlin.TuplesKt.to("accMode", "ACC模式"), kotlin.TuplesKt.to("igState", "IGN状态"), kotlin.TuplesKt.to("powerState", "电源状态"),
            kotlin.TuplesKt.to("accPedalPos", "加速踏板位置"), kotlin.TuplesKt.to("brakePedalPos", "制动踏板位置"), kotlin.TuplesKt.to("lockState", "锁车状态"),
            kotlin.TuplesKt.to("lock_state", "锁车状态"), kotlin.TuplesKt.to("doorLockState", "门锁状态"), kotlin.TuplesKt.to("isLocked", "已锁车"),
            kotlin.TuplesKt.to("isUnlocked", "已解锁"), kotlin.TuplesKt.to("lockCarState", "锁车状态"), kotlin.TuplesKt.to("左前锁", "左前锁"),
            kotlin.TuplesKt.to("右前锁", "右前锁"), kotlin.TuplesKt.to("左后锁", "左后锁"), kotlin.TuplesKt.to("右后锁", "右后锁"),
            kotlin.TuplesKt.to("后背门锁", "后背门锁"), kotlin.TuplesKt.to("sensor_rain", "雨量传感器"),
            kotlin.TuplesKt.to("tyre_pressureWarn", "胎压警告"), kotlin.TuplesKt.to("frontLeftPressure", "左前胎压"),
            kotlin.TuplesKt.to("frontRightPressure", "右前胎压"), kotlin.TuplesKt.to("rearLeftPressure", "左后胎压"),
            kotlin.TuplesKt.to("rearRightPressure", "右后胎压"), kotlin.TuplesKt.to("frontLeftTemp", "左前胎温"),
            kotlin.TuplesKt.to("frontRightTemp", "右前胎温"), kotlin.TuplesKt.to("rearLeftTemp", "左后胎温"),
            kotlin.TuplesKt.to("rearRightTemp", "右后胎温"), kotlin.TuplesKt.to("instantFuelCon", "瞬时油耗"),
            kotlin.TuplesKt.to("lastElecCon", "最近电耗"), kotlin.TuplesKt.to("lastFuelCon", "最近油耗"), kotlin.TuplesKt.to("totalElecCon", "总电耗"),
            kotlin.TuplesKt.to("totalFuelCon", "总油耗"), kotlin.TuplesKt.to("energyMode", "能量模式"), kotlin.TuplesKt.to("energyState", "能量状态"),
            kotlin.TuplesKt.to("energyType", "能量类型"), kotlin.TuplesKt.to("energyFeedback", "能量回馈"),
            kotlin.TuplesKt.to("controlMode", "控制模式"), kotlin.TuplesKt.to("operationMode", "运行模式"),
            kotlin.TuplesKt.to("dcWorkMode", "DC工作模式"), kotlin.TuplesKt.to("cycleMode", "循环模式"),
            kotlin.TuplesKt.to("roadSurfaceMode", "路面模式"), kotlin.TuplesKt.to("chargingState", "充电状态"),
            kotlin.TuplesKt.to("chargingMode", "充电模式"), kotlin.TuplesKt.to("chargingType", "充电类型"),
            kotlin.TuplesKt.to("chargingVoltage", "充电电压"), kotlin.TuplesKt.to("chargingCurrent", "充电电流"),
            kotlin.TuplesKt.to("chargingPower", "充电功率"), kotlin.TuplesKt.to("chargingCapacity", "充电容量"),
            kotlin.TuplesKt.to("chargingGunState", "充电枪状态"), kotlin.TuplesKt.to("chargingPort", "充电口"),
            kotlin.TuplesKt.to("chargePercent", "充电百分比"), kotlin.TuplesKt.to("chargePower", "充电功率"),
            kotlin.TuplesKt.to("externalChargePower", "外充功率"), kotlin.TuplesKt.to("smartCharging", "智能充电"),
            kotlin.TuplesKt.to("socTarget", "目标电量"), kotlin.TuplesKt.to("chargerState", "充电器状态"),
            kotlin.TuplesKt.to("chargerWorkState", "充电器工作"), kotlin.TuplesKt.to("chargerFaultState", "充电器故障"),
            kotlin.TuplesKt.to("chargingCapState", "充电容量状态"), kotlin.TuplesKt.to("gunNotInserted", "枪未插入"),
            kotlin.TuplesKt.to("carDischargeState", "放电状态"), kotlin.TuplesKt.to("carDischargeLowWarn", "放电低警告"),
            kotlin.TuplesKt.to("dischargeEnergy", "放电能量"), kotlin.TuplesKt.to("dischargeRequest", "放电请求"),
            kotlin.TuplesKt.to("dischargeWarning", "放电警告"), kotlin.TuplesKt.to("powerGenState", "发电状态"),
            kotlin.TuplesKt.to("powerGenValue", "发电值"), kotlin.TuplesKt.to("powerLevel", "功率等级"),
            kotlin.TuplesKt.to("pm25Value", "PM2.5值"), kotlin.TuplesKt.to("insidePM25", "车内PM2.5"),
            kotlin.TuplesKt.to("outsidePM25", "车外PM2.5"), kotlin.TuplesKt.to("sunroofState", "天窗状态"),
            kotlin.TuplesKt.to("sunroofPercent", "天窗开度"), kotlin.TuplesKt.to("sunroofPosition", "天窗位置"),
            kotlin.TuplesKt.to("moonRoofConfig", "天窗配置"), kotlin.TuplesKt.to("onlineState", "在线状态"),
            kotlin.TuplesKt.to("systemState", "系统状态"), kotlin.TuplesKt.to("bcmState", "车身控制器"),
            kotlin.TuplesKt.to("bmDeviceState", "BM设备"), kotlin.TuplesKt.to("passengerStatus", "乘客状态"),
            kotlin.TuplesKt.to("volume", "音量"), kotlin.TuplesKt.to("brightness", "亮度"), kotlin.TuplesKt.to("vinCode", "车架号"),
            kotlin.TuplesKt.to("realVin", "真实车架号"), kotlin.TuplesKt.to("model", "车型"), kotlin.TuplesKt.to("language", "语言"),
            kotlin.TuplesKt.to("timeFormat", "时间格式"), kotlin.TuplesKt.to("driverSeatAutoReturn", "座椅自动回位"),
            kotlin.TuplesKt.to("steerPositionAutoReturn", "方向盘自动回位"), kotlin.TuplesKt.to("rearViewMirrorFlip", "后视镜折叠"),
            kotlin.TuplesKt.to("autoExternalRearMirror", "后视镜随动"), kotlin.TuplesKt.to("lockCarRiseWindow", "锁车升窗"),
            kotlin.TuplesKt.to("remoteDownWindow", "远程降窗"), kotlin.TuplesKt.to("remoteUpWindow", "远程升窗"),
            kotlin.TuplesKt.to("lockOff", "解锁"), kotlin.TuplesKt.to("overspeedLock", "超速锁定"),
            kotlin.TuplesKt.to("steerAssis", "转向辅助"), kotlin.TuplesKt.to("afsSwitch", "AFS开关"),
            kotlin.TuplesKt.to("autoCleanAir", "自动净化"), kotlin.TuplesKt.to("quickCleanAir", "快速净化"),
            kotlin.TuplesKt.to("autoType", "自动类型"), kotlin.TuplesKt.to("scheduleEnable", "定时启用"),
            kotlin.TuplesKt.to("scheduleState", "定时状态"), kotlin.TuplesKt.to("scheduleSwitch", "定时开关"),
            kotlin.TuplesKt.to("drivingTime", "行驶时间"), kotlin.TuplesKt.to("checkState", "检查状态"),
            kotlin.TuplesKt.to("wirelessCharging", "无线充电"), kotlin.TuplesKt.to("wirelessChargingSwitch", "无线充电开关"),
            kotlin.TuplesKt.to("wirelessOnline5s", "无线在线"), kotlin.TuplesKt.to("portLockReback", "口锁回弹"),
            kotlin.TuplesKt.to("engineDisplacement", "发动机排量"), kotlin.TuplesKt.to("ac", "空调"), kotlin.TuplesKt.to("battery", "电池"),
            kotlin.TuplesKt.to("brake", "制动"), kotlin.TuplesKt.to("charging", "充电"), kotlin.TuplesKt.to("door", "车门"),
            kotlin.TuplesKt.to("energy", "能量"), kotlin.TuplesKt.to("fuel", "燃油"), kotlin.TuplesKt.to("light", "灯光"),
            kotlin.TuplesKt.to("window", "车窗"), kotlin.TuplesKt.to("tyre", "胎压"), kotlin.TuplesKt.to("vin", "车架号"),
            kotlin.TuplesKt.to("trip", "行程"), kotlin.TuplesKt.to("time", "时间"), kotlin.TuplesKt.to("setting", "设置"),
            kotlin.TuplesKt.to("sensor", "传感器"), kotlin.TuplesKt.to("safetyBelt", "安全带"), kotlin.TuplesKt.to("pm25", "PM2.5"),
            kotlin.TuplesKt.to("radar", "雷达"), kotlin.TuplesKt.to("gearRaw", "档位原始值"), kotlin.TuplesKt.to("level", "等级"),
            kotlin.TuplesKt.to("value", "值"), kotlin.TuplesKt.to("values", "数值"), kotlin.TuplesKt.to("timestamp", "时间戳"),
            kotlin.TuplesKt.to("faultCodes", "故障码"), kotlin.TuplesKt.to("malfunctionList", "故障列表"));

    /**
     * Built on the first call to getTriggerKeyOptions and reused after that. Kotlin's default
     * lazy builds it only once, even across threads.
     */
    private static final Lazy<Pair<List<String>, List<String>>> TRIGGER_KEY_OPTIONS_DELEGATE = kotlin.LazyKt.lazy(VehicleDataFormatterTriggerKeyOptions.INSTANCE);

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private VehicleDataFormatter() {
    }

    /**
     * Appends one titled block for data: a header line, the entries laid out three per row, then a
     * blank line. Top-level keys read "label:value". A nested object's entries read label
     * immediately followed by the inner key with no separator, so "door" holding {"left":true}
     * yields "车门left:是". sb is changed in place and nothing is returned. A null argument fails at
     * the checks below before anything is appended.
     */
    public static void appendSection(StringBuilder sb, String title, JSONObject data) {
        Intrinsics.checkNotNullParameter(sb, "sb");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(data, "data");
        // An empty object adds nothing, not even the header, so callers can pass sections that may
        // be empty without leaving stray titles.
        if (data.length() == 0) {
            return;
        }
        // The title sits between box-drawing dashes on its own line, and that line ends with a
        // newline.
        sb.append("── " + title + " ──\n");
        Iterator<String> keys = data.keys();
        List<String> items = new ArrayList<>();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = data.opt(k);
            // If DATA_KEY_LABELS has no entry for the key, the raw JSON key becomes the label.
            String label = DATA_KEY_LABELS.get(k);
            if (label == null) {
                label = k;
            }
            // Only one level is flattened. If an inner value is itself an object, it goes to
            // fmtVal and prints through its toString.
            if (v instanceof JSONObject) {
                JSONObject nested = (JSONObject) v;
                Iterator<String> nestedKeys = nested.keys();
                while (nestedKeys.hasNext()) {
                    String qk = nestedKeys.next();
                    items.add(label + qk + ":" + fmtVal(nested.opt(qk)));
                }
            } else {
                // Known keys get their raw value plus a unit; everything else goes through fmtVal
                String str = null;
                if (k != null) {
                    // These keys bypass fmtVal and print the raw value with a unit, so speed 0
                    // shows "0 km/h" rather than "关/否", and batteryPercent 1 shows "1 %". Alias
                    // keys such as "speed_value" or "totalKm" are not listed, so they fall through
                    // to fmtVal without a unit.
                    switch (k) {
                        case "speed":
                            str = v + " km/h";
                            break;
                        case "totalMileage":
                        case "elecRange":
                        case "fuelRange":
                        case "evMileage":
                            str = v + " km";
                            break;
                        case "fuelPercent":
                        case "batteryPercent":
                            str = v + " %";
                            break;
                        case "outdoorTemp":
                        case "acSubBatteryTemp":
                            str = v + " °C";
                            break;
                    }
                }
                // Still null here means the key had no unit rule, or k was null.
                if (str == null) {
                    str = fmtVal(v);
                }
                items.add(label + ":" + str);
            }
        }
        // Three items per line, the first two padded to a fixed width
        int index = 0;
        // Kotlin's helper gives the last index reachable from 0 in steps of 3 without passing
        // size-1. With 7 items it gives 6, so rows start at 0, 3 and 6, and the last row holds
        // only item 6. If every value was an empty nested object, items is empty: the helper
        // returns -1 and no rows are printed after the header.
        for (int last = ProgressionUtilKt.getProgressionLastElement(0, items.size() - 1, 3); index <= last; index += 3) {
            StringBuilder line = new StringBuilder();
            String item = items.get(index);
            // Pads to at least 18 characters so that columns roughly line up. Longer items are not
            // cut, so they push the rest of that row to the right.
            String str2 = String.format("%-18s", Arrays.copyOf(new Object[]{item}, 1));
            line.append(str2);
            if (index + 1 < items.size()) {
                String item2 = items.get(index + 1);
                String str3 = String.format("%-18s", Arrays.copyOf(new Object[]{item2}, 1));
                line.append(str3);
            }
            // The third column gets no padding because nothing follows it on the row.
            if (index + 2 < items.size()) {
                line.append(items.get(index + 2));
            }
            String sb2 = line + "\n";
            sb.append(sb2);
        }
        // The blank line separates this block from whatever section is appended next.
        sb.append("\n");
    }

    /**
     * Same output shape as appendSection, but every scalar goes through fmtVal and none gets a
     * unit. For example, speed 60 shows "车速:60" here, while appendSection shows "车速:60 km/h". An
     * empty object again appends nothing.
     */
    public static void appendSectionObj(StringBuilder sb, String title, JSONObject data) {
        Intrinsics.checkNotNullParameter(sb, "sb");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(data, "data");
        if (data.length() == 0) {
            return;
        }
        sb.append("── " + title + " ──\n");
        Iterator<String> keys = data.keys();
        List<String> items = new ArrayList<>();
        // The loop collects items while keys remain. Once they run out, the else branch lays them
        // out and returns, which is the only way out of the loop.
        while (true) {
            if (keys.hasNext()) {
                String k = keys.next();
                Object v = data.opt(k);
                String label = DATA_KEY_LABELS.get(k);
                if (label == null) {
                    label = k;
                }
                // A scalar gives one "label:value" item. A nested object gives one item per inner
                // key, with its label written directly before the inner key.
                if (!(v instanceof JSONObject)) {
                    items.add(label + ":" + fmtVal(v));
                } else {
                    Iterator<String> qKeys = ((JSONObject) v).keys();
                    while (qKeys.hasNext()) {
                        String qk = qKeys.next();
                        items.add(label + qk + ":" + fmtVal(((JSONObject) v).opt(qk)));
                    }
                }
            } else {
                int index = 0;
                // Same three-per-row layout as appendSection: for 4 items the rows start at 0 and
                // 3, and no items means no rows.
                for (int last = ProgressionUtilKt.getProgressionLastElement(0, items.size() - 1, 3); index <= last; index += 3) {
                    StringBuilder line = new StringBuilder();
                    String item = items.get(index);
                    String str = String.format("%-18s", Arrays.copyOf(new Object[]{item}, 1));
                    line.append(str);
                    if (index + 1 < items.size()) {
                        String item2 = items.get(index + 1);
                        String str2 = String.format("%-18s", Arrays.copyOf(new Object[]{item2}, 1));
                        line.append(str2);
                    }
                    if (index + 2 < items.size()) {
                        line.append(items.get(index + 2));
                    }
                    sb.append(line + "\n");
                }
                sb.append("\n");
                return;
            }
        }
    }

    /**
     * Converts one JSON value to display text. The checks run in order: the text "true" or
     * "false", then non-numbers as plain text, then numeric codes. A null v throws from the check
     * below, while JSONObject.NULL reaches toString and prints "null".
     */
    public static String fmtVal(Object v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Comparing toString() means both a Boolean and the string "true" become "是"; "false"
        // likewise becomes "否".
        if ("true".equals(v.toString())) {
            return "是";
        }
        if ("false".equals(v.toString())) {
            return "否";
        }
        // Any other non-number, including numeric text such as "1", is printed exactly as given.
        if (!(v instanceof Number)) {
            return v.toString();
        }
        // intValue() truncates, so 1.7 also prints "开/是" and 0.4 prints "关/否", while 2.5 falls to
        // the default and prints "2.5" in full. Every integer other than 0, 1 and the two
        // sentinels prints unchanged, for example 42 prints "42".
        switch (((Number) v).intValue()) {
            case 1:
                return "开/是";
            case 0:
                return "关/否";
            default:
                // -10011 and 65535 mark values the vehicle does not support
                if (((Number) v).intValue() != -10011 && ((Number) v).intValue() != 65535) {
                    return v.toString();
                }
                return "不支持";
        }
    }

    /**
     * Maps gear codes 0 to 5 to P, R, N, D, S and M, in that order. Any other code comes back as
     * its decimal text, for example 7 becomes "7" and -1 becomes "-1".
     */
    public static String gearToStr(int i) {
        switch (i) {
            case 0:
                return "P";
            case 1:
                return "R";
            case 2:
                return "N";
            case 3:
                return "D";
            case 4:
                return "S";
            case 5:
                return "M";
            default:
                return String.valueOf(i);
        }
    }

    /**
     * Returns the shared label map itself, not a copy, so every caller sees the same instance that
     * the section builders read.
     */
    public final Map<String, String> getDataKeyLabels() {
        return DATA_KEY_LABELS;
    }

    /**
     * The first call builds the pair through the lazy delegate. Later calls return that same Pair
     * instance without rebuilding it.
     */
    public static Pair<List<String>, List<String>> getTriggerKeyOptions() {
        return TRIGGER_KEY_OPTIONS_DELEGATE.getValue();
    }
}
