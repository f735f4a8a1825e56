package app.ranges;

import kotlin.ranges.IntProgression;

public abstract class RangesKt {

    /* Coerce */

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue <= maximumValue) {
            if (value < minimumValue) return minimumValue;
            if (value > maximumValue) return maximumValue;
            return value;
        } else {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
    }

    public static float coerceIn(float value, float minimumValue, float maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
        // A NaN value fails both comparisons and is returned unchanged.
        if (value < minimumValue) return minimumValue;
        if (value > maximumValue) return maximumValue;
        return value;
    }

    public static double coerceIn(double value, double minimumValue, double maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
        // A NaN value fails both comparisons and is returned unchanged.
        if (value < minimumValue) return minimumValue;
        if (value > maximumValue) return maximumValue;
        return value;
    }

    /* Max */

    public static int maxOf(int a, int b) {
        return Math.max(a, b);
    }

    /* Min */

    public static int minOf(int a, int b) {
        return Math.min(a, b);
    }

    public static float minOf(float a, float b) {
        // Returns a when the two compare equal or either is NaN, unlike Math.min.
        return a > b ? b : a;
    }

    /* Ranges */

    /**
     * Returns a progression from this value down to the specified [to] value with the step -1.
     */
    public static IntProgression downTo(int receiver, int to) {
        return IntProgression.Companion.fromClosedRange(receiver, to, -1);
    }

    /**
     * Returns a progression that goes over the same range with the given step.
     */
    public static IntProgression step(IntProgression receiver, int step) {
        kotlin.ranges.RangesKt.checkStepIsPositive(step > 0, step);
        // The new step's sign follows the receiver's direction, so 5 downTo 1 step 2 passes -2.
        return IntProgression.Companion.fromClosedRange(receiver.getFirst(), receiver.getLast(), receiver.getStep() > 0 ? step : -step);
    }

    /**
     * Returns a range from this value up to but excluding the specified [to] value.
     *
     * If the [to] value is less than or equal to `this` value, then the returned range is empty.
     */
    public static IntRange until(int receiver, int to) {
        // Without this, to - 1 would overflow to Integer.MAX_VALUE and turn an empty range into a
        // huge one. A to at or below receiver yields first > last, which is empty.
        if (to <= Integer.MIN_VALUE) return IntRange.Companion.getEmpty();
        return new IntRange(receiver, to - 1);
    }
}
