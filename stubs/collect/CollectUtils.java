/* Stand-in for an outside library piece (Guava-style collection helper): small working replacement with only the members ObjectHolder calls. */
package collect;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class CollectUtils {
    /** Throws NullPointerException naming the null part of the entry. */
    public static void checkEntryNotNull(Object key, Object value) {
        if (key == null) throw new NullPointerException("null key in entry: null=" + value);
        if (value == null) throw new NullPointerException("null value in entry: " + key + "=null");
    }

    /** The last element; NoSuchElementException when empty. */
    public static <T> T getLast(Iterable<T> iterable) {
        if (iterable instanceof List) {
            List<T> list = (List<T>) iterable;
            if (list.isEmpty()) throw new NoSuchElementException();
            return list.get(list.size() - 1);
        }
        Iterator<T> it = iterable.iterator();
        T last = it.next();
        while (it.hasNext()) last = it.next();
        return last;
    }
}
