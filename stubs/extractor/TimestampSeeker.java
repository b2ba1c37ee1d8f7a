/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package extractor;

/** Finds where a timestamp lies in an input. */
public interface TimestampSeeker {
    SeekResult seekToPosition(ExtractorInput input, long targetTimestamp);

    void fillPadding();
}
