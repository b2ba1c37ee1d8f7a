/* Stand-in for an outside library piece (ExoPlayer-style RTSP): small working replacement with only the members ObjectHolder calls. */
package rtsp;

import android.net.Uri;
import android.util.SparseArray;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import parser.ParserException;

/** RTSP client state: identity, credentials, session, pending requests and the output channel. */
public class RtspClient {
    public String userAgent;
    public AuthenticationInfo authenticationInfo;
    public UserInfo userInfo;
    public String sessionId;
    public SparseArray<RtspRequest> pendingRequests = new SparseArray<>();
    public MessageChannel messageChannel;
    /** The last error passed to dispatchError, or null. */
    public RtspPlaybackException playbackError;

    public static void dispatchError(RtspClient client, RtspPlaybackException error) {
        client.playbackError = error;
    }

    public static class UserInfo {
        public final String username;
        public final String password;

        public UserInfo(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static class AuthenticationInfo {
        public static final int BASIC = 1;
        public static final int DIGEST = 2;

        public final int scheme;
        public final String realm;
        public final String nonce;
        public final String opaque;

        public AuthenticationInfo(int scheme, String realm, String nonce, String opaque) {
            this.scheme = scheme;
            this.realm = realm;
            this.nonce = nonce;
            this.opaque = opaque;
        }

        /** Basic, or RFC 2617 MD5 Digest without qop, for the request's method and uri. */
        public String getAuthorizationHeaderValue(UserInfo userInfo, Uri uri, int requestMethod) throws ParserException {
            if (scheme == BASIC) {
                String credentials = userInfo.username + ":" + userInfo.password;
                return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            }
            if (scheme != DIGEST) throw new ParserException("Unknown authentication scheme " + scheme);
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                String ha1 = md5Hex(md5, userInfo.username + ":" + realm + ":" + userInfo.password);
                String ha2 = md5Hex(md5, RtspRequest.toMethodString(requestMethod) + ":" + uri);
                String response = md5Hex(md5, ha1 + ":" + nonce + ":" + ha2);
                String value = "Digest username=\"" + userInfo.username + "\", realm=\"" + realm + "\", nonce=\""
                        + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
                return opaque == null || opaque.isEmpty() ? value : value + ", opaque=\"" + opaque + "\"";
            } catch (NoSuchAlgorithmException e) {
                ParserException error = new ParserException("MD5 is not available");
                error.initCause(e);
                throw error;
            }
        }

        private static String md5Hex(MessageDigest md5, String text) {
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        }
    }

    /** Writes messages to the server. */
    public static class MessageChannel {
        public final OutputStream out;

        public MessageChannel(OutputStream out) {
            this.out = out;
        }

        /** Writes lines joined by CRLF as UTF-8 and flushes. */
        public void send(List<String> lines) {
            try {
                out.write(String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
