/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package rtsp;

import android.net.Uri;

/** An RTSP request. */
public final class RtspRequest {
    /**
     * In this stub the codes run from OPTIONS = 1 in their own order, unlike ExoPlayer, which
     * numbers them alphabetically from ANNOUNCE = 1, with 0 as unset.
     */
    public static final int METHOD_OPTIONS = 1;
    public static final int METHOD_DESCRIBE = 2;
    public static final int METHOD_SETUP = 3;
    public static final int METHOD_PLAY = 4;
    public static final int METHOD_PAUSE = 5;
    public static final int METHOD_TEARDOWN = 6;
    public static final int METHOD_GET_PARAMETER = 7;
    public static final int METHOD_SET_PARAMETER = 8;
    public static final int METHOD_ANNOUNCE = 9;
    public static final int METHOD_RECORD = 10;
    public static final int METHOD_REDIRECT = 11;
    private static final String[] METHOD_NAMES = {"OPTIONS", "DESCRIBE", "SETUP", "PLAY", "PAUSE",
            "TEARDOWN", "GET_PARAMETER", "SET_PARAMETER", "ANNOUNCE", "RECORD", "REDIRECT"};

    public final Uri uri;
    public final int method;
    public final RtspHeaders headers;
    public final String messageBody;

    public RtspRequest(Uri uri, int method, RtspHeaders headers, String messageBody) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.messageBody = messageBody;
    }

    /** The method's name as sent, e.g. "OPTIONS" for METHOD_OPTIONS. */
    public static String toMethodString(int method) {
        if (method < 1 || method > METHOD_NAMES.length) throw new IllegalArgumentException("Unknown RTSP method " + method);
        return METHOD_NAMES[method - 1];
    }
}
