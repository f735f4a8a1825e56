/*
 * Six trigger categories, each with a Chinese display label; getEntries returns them in
 * declaration order.
 */
package com.fenvevia.ckzs;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TriggerType {
    SPEED("车速"),
    GEAR("挡位"),
    DOOR("车门"),
    LIGHT("灯光"),
    ACCEL("油门"),
    BRAKE("制动");

    private final String label;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private TriggerType(String label) {
        this.label = label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}
