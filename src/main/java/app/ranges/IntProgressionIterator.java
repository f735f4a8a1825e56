/*
 * Yields an arithmetic sequence of ints from first toward last by step, one value per nextInt
 * call, and stops after returning last. Despite its name, finished is true while values remain,
 * and next holds the value to hand out.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z;
        if (step > 0) {
            z = first <= last;
        } else {
            z = first >= last;
        }
        this.finished = z;
        // An empty progression starts next at last with finished false, so the first nextInt
        // throws; last must equal first plus a whole number of steps, since only equality with
        // last stops iteration.
        this.next = this.finished ? first : last;
    }

    public final int last;
    // true while there are elements left to return
    public boolean finished;
    public int next;

    @Override
    public boolean hasNext() {
        return this.finished;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value == this.last) {
            if (!this.finished) {
                throw new NoSuchElementException();
            }
            this.finished = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }
}
