/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package rtsp;

import com.google.common.collect.ImmutableList;
import java.util.Map;

public final class RtspMessageUtil {
    /** Request line, one "Name: value" line per header, an empty line, then the body. */
    public static ImmutableList<String> serializeRequest(RtspRequest request) {
        ImmutableList.Builder<String> lines = ImmutableList.builder();
        lines.add(RtspRequest.toMethodString(request.method) + " " + request.uri + " RTSP/1.0");
        for (Map.Entry<String, ImmutableList<String>> e : request.headers.namesAndValues.map.entrySet()) {
            for (String value : e.getValue()) lines.add(e.getKey() + ": " + value);
        }
        return lines.add("").add(request.messageBody).build();
    }
}
