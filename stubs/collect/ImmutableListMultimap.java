/* Stand-in for an outside library piece (Guava-style collection helper): small working replacement with only the members ObjectHolder calls. */
package collect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Names mapped to their values, names in first-seen order, values in added order. */
public final class ImmutableListMultimap {
    public final ImmutableMap<String, ImmutableList<String>> map;

    /** namesAndValues holds interleaved pairs: name at 2i, value at 2i+1. */
    public ImmutableListMultimap(List<String> namesAndValues) {
        Map<String, List<String>> grouped = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.size(); i += 2) {
            grouped.computeIfAbsent(namesAndValues.get(i), k -> new ArrayList<>()).add(namesAndValues.get(i + 1));
        }
        ImmutableMap.Builder<String, ImmutableList<String>> builder = ImmutableMap.builder();
        for (Map.Entry<String, List<String>> e : grouped.entrySet()) {
            builder.put(e.getKey(), ImmutableList.copyOf(e.getValue()));
        }
        map = builder.build();
    }

    /** The values for name, or an empty list. */
    public ImmutableList<String> get(String name) {
        ImmutableList<String> values = map.get(name);
        return values != null ? values : ImmutableList.of();
    }
}
