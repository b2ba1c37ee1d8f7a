/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package extractor;

/** Read access to a byte array, starting at a given position in it. */
public class ExtractorInput {
    public final byte[] data;
    public long position;

    public ExtractorInput(byte[] data, long position) {
        this.data = data;
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return data.length;
    }

    /** Copies length bytes from the current position without moving it. */
    public void peekFully(byte[] target, int offset, int length) {
        if (position + length > data.length) {
            throw new IllegalStateException("End of input: need " + length + " bytes at " + position + " of " + data.length);
        }
        System.arraycopy(data, (int) position, target, offset, length);
    }
}
