/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package rtsp;

import builders.HeadersBuilder;
import collect.ImmutableListMultimap;
import java.util.List;

/** Immutable RTSP headers; names are matched exactly. */
public final class RtspHeaders {
    public final ImmutableListMultimap namesAndValues;

    public RtspHeaders(HeadersBuilder builder) {
        namesAndValues = new ImmutableListMultimap(builder.namesAndValues);
    }

    /** The first value for name, or null. */
    public String get(String name) {
        List<String> values = namesAndValues.get(name);
        return values.isEmpty() ? null : values.get(0);
    }
}
