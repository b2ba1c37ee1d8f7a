/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package extractor;

/** The outcome of one seek step. */
public final class SeekResult {
    public static final SeekResult NO_TIMESTAMP_IN_RANGE = new SeekResult(-3, -9223372036854775807L, -1);

    public final int type;
    public final long timestampToUpdate;
    public final long bytePositionToUpdate;

    public SeekResult(int type, long timestampToUpdate, long bytePositionToUpdate) {
        this.type = type;
        this.timestampToUpdate = timestampToUpdate;
        this.bytePositionToUpdate = bytePositionToUpdate;
    }
}
