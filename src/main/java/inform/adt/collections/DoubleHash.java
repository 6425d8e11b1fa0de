package inform.adt.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Elements keyed by a double that each element gives itself; iterated in insertion order.
 */
public class DoubleHash<T extends DoubleHash.Keyed> implements Iterable<T> {

    /**
     * An element of a DoubleHash: it gives the key it is stored under.
     */
    public interface Keyed {
        double key();
    }

    private final Map<Double, T> items = new LinkedHashMap<>();

    /**
     * @return the element that was stored under the same key, or null
     */
    public T add(T item) {
        return items.put(item.key(), item);
    }

    public T get(double key) {
        return items.get(key);
    }

    public T remove(double key) {
        return items.remove(key);
    }

    public int size() {
        return items.size();
    }

    public boolean empty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.values().iterator();
    }
}
