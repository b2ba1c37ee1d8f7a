/* Stand-in for an outside library piece (Guava-style collection helper): small working replacement with only the members ObjectHolder calls. */
package collect;

import app.core.ObjectHolder;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Immutable map in insertion order. */
public final class RegularImmutableMap extends AbstractMap<Object, Object> {
    private final Map<Object, Object> entries;

    private RegularImmutableMap(Map<Object, Object> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    /**
     * Map of the first n pairs of keysAndValues (key at 2i, value at 2i+1). A repeated key keeps its
     * first position and its last value; the first repeat is recorded as holder.extra (a DuplicateKey).
     */
    public static RegularImmutableMap create(int n, Object[] keysAndValues, ObjectHolder holder) {
        Map<Object, Object> map = new LinkedHashMap<>();
        boolean recorded = false;
        for (int i = 0; i < n; i++) {
            Object key = keysAndValues[2 * i];
            Object value = keysAndValues[2 * i + 1];
            CollectUtils.checkEntryNotNull(key, value);
            Object old = map.put(key, value);
            if (old != null && !recorded) {
                holder.extra = new DuplicateKey(key, old, value);
                recorded = true;
            }
        }
        return new RegularImmutableMap(map);
    }

    @Override
    public Object get(Object key) {
        return entries.get(key);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return entries.entrySet();
    }
}
