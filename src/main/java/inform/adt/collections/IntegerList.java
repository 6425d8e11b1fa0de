/*
 * Growable list of primitive ints. add appends and doubles the array when it is full, get checks
 * the index against the count, and toArray copies just the filled part.
 */
package inform.adt.collections;

import java.util.Arrays;

public class IntegerList {

    private int[] items;
    private int count;

    public IntegerList(int capacity) {
        items = new int[Math.max(capacity, 1)];
    }

    public void add(int v) {
        if (count == items.length) {
            // With capacity 3, the fourth add grows the array to 6.
            items = Arrays.copyOf(items, count * 2);
        }
        items[count++] = v;
    }

    public int get(int index) {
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

    public int[] toArray() {
        return Arrays.copyOf(items, count);
    }
}
