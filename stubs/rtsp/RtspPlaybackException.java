/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package rtsp;

/** An RTSP playback failure. */
public class RtspPlaybackException extends Exception {
    public RtspPlaybackException(Throwable cause) {
        super(cause);
    }
}
