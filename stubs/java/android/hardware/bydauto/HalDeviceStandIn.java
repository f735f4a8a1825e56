package android.hardware.bydauto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (stubs/, not the car's code): base of the stand-ins for the car's HAL device classes.
 * Each getter answers the value a run or test set under its name ("getCurrentSpeed", or with its
 * argument "getDoorState:1"); an unset getter throws, as a reading the car does not give.
 */
public abstract class HalDeviceStandIn {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** Sets what getter {@code name} answers; null unsets it. */
    public void setValue(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    /** What getter {@code name} answers now, or null. */
    public Object valueOf(String name) {
        return values.get(name);
    }

    protected Object value(String name) {
        Object v = values.get(name);
        if (v == null) {
            throw new IllegalStateException(name + " has no value");
        }
        return v;
    }

    protected int intValue(String name) {
        return ((Number) value(name)).intValue();
    }
}
