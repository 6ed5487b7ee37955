/*
 * Stores the most recent longs in a fixed ring buffer and gives their population variance once at
 * least four are held. add overwrites the oldest slot when full; clear empties it.
 */
package pl.eldelia.antifakelag.player;

import java.util.Arrays;

final class RollingLongWindow {
    private final long[] values;
    private int index;
    private int size;

    RollingLongWindow(int capacity) {
        // Capacity is at least 4, so variance can always become non-zero once enough values
        // arrive.
        this.values = new long[Math.max(4, capacity)];
    }

    void add(long value) {
        this.values[this.index] = value;
        this.index = (this.index + 1) % this.values.length;
        if (this.size < this.values.length) {
            this.size++;
        }
    }

    int size() {
        return this.size;
    }

    double variance() {
        if (this.size < 4) {
            return 0.0D;
        }
        double mean = 0.0D;
        // Summing slots 0 to size-1 covers exactly the stored values, since slots fill from 0 and
        // size equals the length once the buffer wraps.
        for (int i = 0; i < this.size; i++) {
            mean += this.values[i];
        }
        mean /= this.size;

        double sum = 0.0D;
        for (int i = 0; i < this.size; i++) {
            double diff = this.values[i] - mean;
            sum += diff * diff;
        }
        // Divides by the count, not count minus one: values 100, 100, 100 and 140 have mean 110
        // and variance (100+100+100+900)/4 = 300.
        return sum / this.size;
    }

    void clear() {
        Arrays.fill(this.values, 0L);
        this.index = 0;
        this.size = 0;
    }
}
