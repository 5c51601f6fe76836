/*
 * Adds an in-place sort to Vector that orders the elements by their string form while holding the
 * vector's lock.
 */
package nlk.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/** A Vector that sorts itself by its elements' toString(), ascending. */
public class SortableVector extends Vector {
    public SortableVector() {
    }

    public SortableVector(int initialCapacity) {
        super(initialCapacity);
    }

    public synchronized void sort() {
        Collections.sort(this, new Comparator() {
            public int compare(Object a, Object b) {
                // String.valueOf turns a null element into "null" rather than failing the sort.
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        });
    }
}
