/* Stand-in for an outside library piece (Guava-style collection helper): small working replacement with only the members ObjectHolder calls. */
package collect;

public final class CollectUtils {
    /** Throws NullPointerException naming the null part of the entry. */
    public static void checkEntryNotNull(Object key, Object value) {
        if (key == null) throw new NullPointerException("null key in entry: null=" + value);
        if (value == null) throw new NullPointerException("null value in entry: " + key + "=null");
    }
}
