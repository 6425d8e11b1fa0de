/*
 * Growable list of primitive doubles, backed by an array. Values are appended at the end and read
 * by index without boxing.
 */
package inform.adt.collections;

import java.util.Arrays;

public class DoubleList {

    private double[] items;
    private int count;

    public DoubleList(int capacity) {
        // The capacity is kept at least 1, so doubling on growth never stays at 0.
        items = new double[Math.max(capacity, 1)];
    }

    public void add(double v) {
        if (count == items.length) {
            items = Arrays.copyOf(items, count * 2);
        }
        items[count++] = v;
    }

    public double get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public int size() {
        return count;
    }

    public boolean empty() {
        return count == 0;
    }
}
