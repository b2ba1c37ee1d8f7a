/* Stand-in for an outside library piece (ExoPlayer-style MPEG-TS helper): small working replacement with only the members ObjectHolder calls. */
package ts;

import common.ParsableByteArray;

public final class TsUtil {
    /**
     * The 33-bit PCR base of the 188-byte packet at startOfPacket when its PID is pcrPid and its
     * adaptation field carries a PCR; otherwise -9223372036854775807L.
     */
    public static long readPcrFromPacket(ParsableByteArray packetBuffer, int startOfPacket, int pcrPid) {
        byte[] d = packetBuffer.data;
        int p = startOfPacket;
        if (packetBuffer.limit - p < 11) return -9223372036854775807L;
        int pid = ((d[p + 1] & 0x1F) << 8) | (d[p + 2] & 0xFF);
        if (pid != pcrPid || (d[p + 3] & 0x20) == 0 || (d[p + 4] & 0xFF) < 7 || (d[p + 5] & 0x10) == 0) {
            return -9223372036854775807L;
        }
        return ((d[p + 6] & 0xFFL) << 25) | ((d[p + 7] & 0xFFL) << 17) | ((d[p + 8] & 0xFFL) << 9)
                | ((d[p + 9] & 0xFFL) << 1) | ((d[p + 10] & 0xFFL) >> 7);
    }
}
