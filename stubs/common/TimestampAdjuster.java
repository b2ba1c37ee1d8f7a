/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package common;

/** Turns 33-bit 90 kHz timestamps into microseconds, undoing wrap-around. */
public final class TimestampAdjuster {
    /** Pass as firstSampleTimestampUs to leave timestamps unshifted. */
    public static final long NO_OFFSET = Long.MAX_VALUE;
    private static final long WRAP = 1L << 33;

    private final long firstSampleTimestampUs;
    private long offsetUs;
    private long lastPts = -1;

    /** The first adjusted timestamp becomes firstSampleTimestampUs, unless it is NO_OFFSET. */
    public TimestampAdjuster(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
    }

    public long adjustTsTimestamp(long pts90Khz) {
        long pts = pts90Khz;
        if (lastPts >= 0) {
            // Of pts + k * 2^33 near the last value, take the closest one.
            long base = (lastPts / WRAP) * WRAP + (pts90Khz & (WRAP - 1));
            pts = base;
            for (long candidate : new long[] {base - WRAP, base + WRAP}) {
                if (candidate >= 0 && Math.abs(candidate - lastPts) < Math.abs(pts - lastPts)) pts = candidate;
            }
        }
        long us = pts * 1_000_000L / 90_000L;
        if (lastPts < 0 && firstSampleTimestampUs != NO_OFFSET) offsetUs = firstSampleTimestampUs - us;
        lastPts = pts;
        return us + offsetUs;
    }
}
