/*
 * Closed int range with step 1, built on Kotlin's IntProgression and read through getFirst and
 * getLast. A range whose first exceeds last is empty, and EMPTY (1..0) is the shared empty
 * instance that emptyRange and Companion.getEmpty return.
 */
package app.ranges;

public final class IntRange extends kotlin.ranges.IntProgression {

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange EMPTY = new IntRange(1, 0);

    public static final IntRange.Companion Companion = new IntRange.Companion();

    public static final IntRange emptyRange() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // All empty ranges are equal whatever their bounds, so 5..2 equals 1..0; otherwise
            // both bounds must match.
            if (!this.isEmpty() || !((IntRange) other).isEmpty()) {
                IntRange range = (IntRange) other;
                if (this.getFirst() != range.getFirst() || this.getLast() != range.getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean contains(int value) {
        return getFirst() <= value && value <= getLast();
    }

    public Integer getEndInclusive() {
        return Integer.valueOf(this.getLast());
    }

    public Integer getStart() {
        return Integer.valueOf(this.getFirst());
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, which keeps hashCode consistent with equals; for
        // example, 2..5 hashes to 31*2+5 = 67.
        return this.isEmpty() ? -1 : 31 * this.getFirst() + this.getLast();
    }

    @Override
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        return this.getFirst() + ".." + this.getLast();
    }

    public static final class Companion {
        public final IntRange getEmpty() {
            return IntRange.emptyRange();
        }

        public Companion() {
        }

    }
}
