/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package builders;

import java.util.ArrayList;
import java.util.List;

/** Collects RTSP headers in order, starting with the mandatory ones. */
public final class HeadersBuilder {
    /** Interleaved pairs: name at 2i, value at 2i+1. */
    public final List<String> namesAndValues = new ArrayList<>();

    /** Adds CSeq and User-Agent, and Session when sessionId is not null. */
    public HeadersBuilder(int cseq, String userAgent, String sessionId) {
        add("CSeq", String.valueOf(cseq));
        add("User-Agent", userAgent);
        if (sessionId != null) add("Session", sessionId);
    }

    public HeadersBuilder add(String name, String value) {
        namesAndValues.add(name);
        namesAndValues.add(value);
        return this;
    }
}
