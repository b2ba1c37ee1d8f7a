/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package parser;

/** Malformed or unusable input. */
public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }
}
