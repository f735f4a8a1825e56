/*
 * Returns the selectable trigger data keys and their Chinese display labels as two parallel lists,
 * where index i of one matches index i of the other. Every call builds fresh lists from the same
 * 18 fixed pairs.
 */
package com.fenvevia.ckzs;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

final class VehicleDataFormatterTriggerKeyOptions implements Function0<Pair<List<String>, List<String>>> {

    public static final VehicleDataFormatterTriggerKeyOptions INSTANCE = new VehicleDataFormatterTriggerKeyOptions();

    public VehicleDataFormatterTriggerKeyOptions() {
    }

    @Override
    public final Pair<List<String>, List<String>> invoke() {
        // Door keys combine the "door_" prefix with a position name, and the driver seat-belt key
        // uses the "_driver" suffix.
        List<Pair<String, String>> options = CollectionsKt.listOf(TuplesKt.to("speed", "车速"), TuplesKt.to("gear", "档位"), TuplesKt.to("door_左前", "左前门"), TuplesKt.to("door_右前", "右前门"), TuplesKt.to("door_左后", "左后门"), TuplesKt.to("door_右后", "右后门"), TuplesKt.to("door_后备箱", "后备箱"), TuplesKt.to("door_引擎盖", "引擎盖"), TuplesKt.to("sunroofState", "天窗"), TuplesKt.to("batteryPercent", "电量"), TuplesKt.to("turnLightState", "转向灯"), TuplesKt.to("turnLightFlash", "转向灯闪烁"), TuplesKt.to("stopLight", "刹车灯"), TuplesKt.to("daytimeLight", "日行灯"), TuplesKt.to("dayRunningLight", "日间行车灯"), TuplesKt.to("reversingLight", "倒车灯"), TuplesKt.to("doubleFlash", "双闪"), TuplesKt.to("safetyBelt_driver", "驾驶员安全带"));
        // collectionSizeOrDefault returns the list's size, 18, as the initial capacity; the
        // default of 10 applies only to non-collections.
        List<String> keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(options, 10));
        for (Pair<String, String> option : options) {
            String key = option.getFirst();
            keys.add(key);
        }

        List<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(options, 10));
        for (Pair<String, String> option : options) {
            String label = option.getSecond();
            labels.add(label);
        }
        // Keys come first in the Pair and labels second.
        return TuplesKt.to(keys, labels);
    }
}
