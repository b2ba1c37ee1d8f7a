/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package common;

/** A byte buffer with a read position and a limit. */
public final class ParsableByteArray {
    public byte[] data = Util.EMPTY_BYTE_ARRAY;
    public int position;
    public int limit;

    /** Empties the buffer for limit bytes, growing data when it is too small. */
    public void reset(int limit) {
        reset(data.length < limit ? new byte[limit] : data, limit);
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) throw new IllegalArgumentException("position " + position + " outside 0.." + limit);
        this.position = position;
    }
}
