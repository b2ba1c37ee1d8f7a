/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package common;

public final class Util {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
}
