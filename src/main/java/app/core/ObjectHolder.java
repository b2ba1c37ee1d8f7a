package app.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;

import builders.HeadersBuilder;

import collect.CollectUtils;
import collect.CollectionBuilder;
import collect.DuplicateKey;
import collect.ImmutableListMultimap;
import collect.RegularImmutableMap;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.internal.firebase_auth_api.CompiledPattern;
import com.google.android.gms.internal.firebase_auth_api.SeparatorStrategy;
import com.google.android.gms.internal.firebase_auth_api.SplitStrategy;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.UnmodifiableIterator;

import common.ParsableByteArray;
import common.TimestampAdjuster;
import common.Util;

import config.EngineConfig;

import extractor.ExtractorInput;
import extractor.SeekResult;
import extractor.TimestampSeeker;

import handler.MainThreadHandler;

import links.TaskLink;

import okhttp3.Protocol;

import parser.ParserException;

import primary.PrimarySource;

import rtsp.RtspClient;
import rtsp.RtspHeaders;
import rtsp.RtspMessageUtil;
import rtsp.RtspPlaybackException;
import rtsp.RtspRequest;

import runnables.CallbackRunnable;

import secondary.SecondarySource;

import source.Source;

import sqflite.WorkerPool;
import sqflite.WorkerTask;

import state.State;

import tasks.Task;

import ts.TsUtil;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared holder for several small helpers; {@code kind} tells which one an instance is.
 */
public final class ObjectHolder implements WorkerPool, TimestampSeeker {
    public final int kind;
    public Object payload;
    public int count;
    public Object extra;

    public ObjectHolder(Object payload, int count, String extra, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.count = count;
        this.extra = extra;
    }

    /**
     * Parses a status line like "HTTP/1.1 200 OK" or "HTTP/1.1 200".
     */
    public static ObjectHolder parseStatusLine(String statusLine) throws ProtocolException {
        // Parse protocol like "HTTP/1.1" followed by a space.
        int codeStart;
        Protocol protocol;
        if (statusLine.startsWith("HTTP/1.")) {
            // "HTTP/1.x " must have its minor version at index 7 and a space at index 8. Only 0
            // and 1 are accepted.
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            int httpMinorVersion = statusLine.charAt(7) - '0';
            // In "HTTP/1.1 200 OK" the code is at indices 9 to 11 and the message starts at 13.
            codeStart = 9;
            switch (httpMinorVersion) {
                case 0:
                    protocol = Protocol.HTTP_1_0;
                    break;
                case 1:
                    protocol = Protocol.HTTP_1_1;
                    break;
                default:
                    throw new ProtocolException("Unexpected status line: " + statusLine);
            }
        } else if (statusLine.startsWith("ICY ")) {
            // Shoutcast uses ICY instead of "HTTP/1.0".
            protocol = Protocol.HTTP_1_0;
            // In "ICY 200 OK" the code starts at index 4.
            codeStart = 4;
        } else {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }

        // Parse response code like "200".  Always 3 digits.
        if (statusLine.length() < codeStart + 3) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        int code;
        String message;
        try {
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }

        // Parse an optional response message like "OK" or "Not Modified".
        // If it exists, it is separated from the response code by a space.
        if (statusLine.length() > codeStart + 3) {
            // Rejects a code followed by anything but a space, such as "HTTP/1.1 2000".
            if (statusLine.charAt(codeStart + 3) != ' ') {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            message = statusLine.substring(codeStart + 4);
        } else {
            message = "";
        }

        return new ObjectHolder(protocol, code, message, 7);
    }

    public static ObjectHolder ofDelimiterPattern() {
        Pattern pattern = Pattern.compile("[.-]");
        CompiledPattern compiledPattern = new CompiledPattern(pattern);
        Matcher matcher = pattern.matcher("");

        // A delimiter pattern that matched the empty string would be rejected here; "[.-]" matches
        // only a dot or a hyphen.
        if (matcher.matches()) {
            throw new IllegalArgumentException(Strings.lenientFormat("The pattern may not match the empty string: %s", compiledPattern));
        }
        SeparatorStrategy splitStrategy = new SeparatorStrategy(16, false);
        splitStrategy.separator = compiledPattern;

        return new ObjectHolder(splitStrategy);
    }

    public static ObjectHolder ofChar(char c) {
        CharMatcher charMatcher = CharMatcher.is(c);

        SeparatorStrategy splitStrategy = new SeparatorStrategy(17, false);
        splitStrategy.separator = charMatcher;

        return new ObjectHolder(splitStrategy);
    }

    @Override
    public void stopThread() {
        HandlerThread handlerThread = (HandlerThread) payload;
        // A second call does nothing, because payload is already null.
        if (handlerThread != null) {
            handlerThread.quit();
            payload = null;
            extra = null;
        }
    }

    @Override
    public void postTask(WorkerTask task) {
        ((Handler) extra).post(task.runnable);
    }

    @Override
    public SeekResult seekToPosition(ExtractorInput extractorInput, long targetTimestamp) {
        long position = extractorInput.getPosition();
        // The search window is capped at 112800 bytes, which is 600 transport packets of 188
        // bytes, so the cast to int cannot overflow.
        int bytesToSearch = (int) Math.min(112800, extractorInput.getLength() - position);

        ParsableByteArray parsableByteArray = (ParsableByteArray) extra;
        parsableByteArray.reset(bytesToSearch);
        extractorInput.peekFully(parsableByteArray.data, 0, bytesToSearch);
        int limit = parsableByteArray.limit;
        long lastPacketEnd = -1;
        long lastPcrPacketStart = -1;
        // -9223372036854775807L marks "no PCR seen yet"; the same value from TsUtil means the
        // packet carried no PCR.
        long lastPcrTimeUs = -9223372036854775807L;
        while (true) {
            // Only whole 188-byte packets are examined; a shorter tail ends the scan.
            if (parsableByteArray.bytesLeft() < 188) {
                break;
            }
            byte[] data = parsableByteArray.data;
            int packetStart = parsableByteArray.position;
            // 71 (0x47) is the transport stream sync byte.
            while (packetStart < limit && data[packetStart] != 71) {
                packetStart++;
            }
            int packetEnd = packetStart + 188;
            if (packetEnd > limit) {
                break;
            }

            long pcrValue = TsUtil.readPcrFromPacket(parsableByteArray, packetStart, this.count);
            if (pcrValue != -9223372036854775807L) {
                long pcrTimeUs = ((TimestampAdjuster) payload).adjustTsTimestamp(pcrValue);
                // This is the first PCR past the target. With no earlier PCR, -1 reports that the
                // target lies before this window. Otherwise the seek goes back to the last PCR
                // packet at or before the target.
                if (pcrTimeUs > targetTimestamp) {
                    if (lastPcrTimeUs == -9223372036854775807L) {
                        return new SeekResult(-1, pcrTimeUs, position);
                    }
                    return new SeekResult(0, -9223372036854775807L, position + lastPcrPacketStart);
                }
                // A PCR within 100000 µs (0.1 s) below the target is close enough, so the seek
                // lands on this packet without scanning further.
                if (100000 + pcrTimeUs > targetTimestamp) {
                    return new SeekResult(0, -9223372036854775807L, position + packetStart);
                }
                lastPcrPacketStart = packetStart;
                lastPcrTimeUs = pcrTimeUs;
            }
            parsableByteArray.setPosition(packetEnd);
            lastPacketEnd = packetEnd;
        }
        // Every PCR in the window was at or below the target, so -2 reports the last time seen and
        // resumes after the last whole packet.
        if (lastPcrTimeUs != -9223372036854775807L) {
            return new SeekResult(-2, lastPcrTimeUs, position + lastPacketEnd);
        }
        return SeekResult.NO_TIMESTAMP_IN_RANGE;
    }

    public RegularImmutableMap build(boolean throwOnDuplicateKey) {
        if (throwOnDuplicateKey) {
            DuplicateKey duplicateKey = (DuplicateKey) extra;
            if (duplicateKey != null) throw duplicateKey.exception();
        }
        // create receives this holder and may set extra during the call, which is why the
        // duplicate check runs both before and after it.
        RegularImmutableMap map = RegularImmutableMap.create(count, (Object[]) payload, this);
        if (throwOnDuplicateKey) {
            DuplicateKey duplicateKey = (DuplicateKey) extra;
            if (duplicateKey != null) throw duplicateKey.exception();
        }
        return map;
    }

    public Object valueAtKey(int key) {
        SparseArray sparseArray = (SparseArray) payload;
        // -1 is the "cursor unset" value from the SparseArray constructor.
        if (count == -1) count = 0;
        while (count > 0 && key < sparseArray.keyAt(count)) count--;
        while (count < sparseArray.size() - 1 && key >= sparseArray.keyAt(count + 1)) count++;
        return sparseArray.valueAt(count);
    }

    public int getContentSensitivity() {
        int viewId = count;
        // Below API 35 the view is never touched, and it is reported as not sensitive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
        View view = ((Activity) payload).findViewById(viewId);
        if (view != null) return view.getContentSensitivity();
        throw new IllegalArgumentException(StringUtil.join(viewId, "FlutterView with ID ", "not found"));
    }

    public RtspRequest buildRequest(int operation, String sessionId,
                                    Map<String, String> requestHeaders, Uri uri) {
        RtspClient rtspClient = (RtspClient) extra;
        String userAgent = rtspClient.userAgent;

        // Each request takes the current sequence number and then advances it, so CSeq values
        // increase by one per request.
        int cseq = count++;
        // Populate mandatory headers.
        HeadersBuilder headersBuilder =
                new HeadersBuilder(cseq, userAgent, sessionId);

        if (rtspClient.authenticationInfo != null) {
            Objects.requireNonNull(rtspClient.userInfo);
            try {
                headersBuilder.add("Authorization", rtspClient.authenticationInfo.getAuthorizationHeaderValue(
                        rtspClient.userInfo, uri, operation));
            } catch (ParserException e) {
                RtspClient.dispatchError(rtspClient, new RtspPlaybackException(e));
            }
        }
        // Caller headers are added after the mandatory ones.
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            headersBuilder.add(entry.getKey(), entry.getValue());
        }
        RtspHeaders headers = new RtspHeaders(headersBuilder);

        return new RtspRequest(uri, operation, headers, "");
    }

    @Override
    public void fillPadding() {
        ParsableByteArray parsableByteArray = (ParsableByteArray) extra;
        byte[] empty = Util.EMPTY_BYTE_ARRAY;
        // Resets the search buffer to an empty array.
        parsableByteArray.reset(empty, empty.length);
    }

    public void put(Object key, Object value) {
        Object[] array = (Object[]) payload;
        // Keys and values are interleaved, so n entries need 2n slots. For example, count 3 needs
        // 8 slots for the next put.
        int minCapacity = (count + 1) * 2;
        if (minCapacity > array.length) {
            payload = Arrays.copyOf(array, CollectionBuilder.expandedCapacity(array.length, minCapacity));
        }
        CollectUtils.checkEntryNotNull(key, value);
        Object[] updated = (Object[]) payload;
        int size = count;
        updated[size * 2] = key;
        updated[(size * 2) + 1] = value;
        count = size + 1;
    }

    public void putAll(Set set) {
        if (set != null) {
            Object[] array = (Object[]) payload;
            // Sizes the array once for the whole set instead of growing it on each put.
            int minCapacity = (count + set.size()) * 2;
            if (minCapacity > array.length) {
                payload = Arrays.copyOf(array, CollectionBuilder.expandedCapacity(array.length, minCapacity));
            }
        }
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public void sendHeadersRequest() {
        ImmutableListMultimap headers = ((RtspRequest) payload).headers.namesAndValues;

        Map<String, String> requestAdditionalHeaders = new HashMap<>();
        for (UnmodifiableIterator unmodifiableHeadersIterator = headers.map.keySet().iterator();
                unmodifiableHeadersIterator.hasNext(); ) {
            String headerName = (String) unmodifiableHeadersIterator.next();
            // CSeq, User-Agent and Authorization are written again by buildRequest, and Session is
            // dropped as well. For multi-valued headers only the last value is kept.
            if (!headerName.equals("CSeq")
                    && !headerName.equals("User-Agent")
                    && !headerName.equals("Session")
                    && !headerName.equals("Authorization")) {
                String headerValue = Iterables.getLast(headers.get(headerName));
                requestAdditionalHeaders.put(headerName, headerValue);
            }
        }

        RtspRequest lastRequest = (RtspRequest) payload;
        RtspRequest request = buildRequest(lastRequest.method, ((RtspClient) extra).sessionId, requestAdditionalHeaders, lastRequest.uri);
        sendRequest(request);
    }

    public void sendRequest(RtspRequest request) {
        String header = request.headers.get("CSeq");
        Objects.requireNonNull(header);
        int cseq = Integer.parseInt(header);
        SparseArray<RtspRequest> sparseArray = ((RtspClient) extra).pendingRequests;

        Preconditions.checkState(sparseArray.get(cseq) == null);
        // append suits this map because CSeq keys only grow.
        sparseArray.append(cseq, request);

        ImmutableList message =
                RtspMessageUtil.serializeRequest(request);
        ((RtspClient) extra).messageChannel.send(message);
        // Kept as the last sent request, so sendHeadersRequest can resend it.
        payload = request;
    }

    public void setContentSensitivity(int contentSensitivity) {
        int viewId = count;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            throw new IllegalStateException("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
        }
        View view = ((Activity) payload).findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException(StringUtil.join(viewId, "FlutterView with ID ", "not found"));
        }
        // Sets and redraws only on a real change.
        if (view.getContentSensitivity() != contentSensitivity) {
            view.setContentSensitivity(contentSensitivity);
            view.invalidate();
        }
    }

    public List getList(String input) {
        Objects.requireNonNull(input);
        Iterator iterator = ((SplitStrategy) extra).iterator(this, input);

        ArrayList arrayList = new ArrayList();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return Collections.unmodifiableList(arrayList);
    }

    public void addCallback(String tag, LifecycleCallback lifecycleCallback) {
        Map map = (Map) payload;
        // Tags are unique per holder; a second add with the same tag throws.
        if (map.containsKey(tag)) {
            throw new IllegalArgumentException("LifecycleCallback with tag " + tag + " already added to this fragment.");
        }
        map.put(tag, lifecycleCallback);
        // count becomes 1 in onCreate. A callback added after that point is posted to the main
        // looper instead of waiting for a create pass.
        if (count > 0) {
            new MainThreadHandler(Looper.getMainLooper(), 2).post(new CallbackRunnable(this, lifecycleCallback, tag, 7));
        }
    }

    @Override
    public void start() {
        // count is used as the thread priority.
        payload = new HandlerThread("Sqflite", count);
        ((HandlerThread) payload).start();
        extra = new Handler(((HandlerThread) payload).getLooper());
    }

    public void onCreate(Bundle bundle) {
        // Marks the holder as created and keeps the bundle before the callbacks run.
        count = 1;
        extra = bundle;
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) payload).entrySet()) {
            ((LifecycleCallback) entry.getValue()).onCreate(bundle != null ? bundle.getBundle((String) entry.getKey()) : null);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 7:
                String message = (String) extra;
                StringBuilder sb = new StringBuilder();
                sb.append(payload == Protocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1");
                sb.append(' ');
                sb.append(count);
                // Only a null message is skipped; an empty one still adds the separating space.
                if (message != null) {
                    sb.append(' ');
                    sb.append(message);
                }
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        if (bundle != null) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) payload).entrySet()) {
                Bundle callbackBundle = new Bundle();
                ((LifecycleCallback) entry.getValue()).onSaveInstanceState(callbackBundle);
                // Each callback writes into a fresh bundle stored under its tag, which onCreate
                // later hands back.
                bundle.putBundle((String) entry.getKey(), callbackBundle);
            }
        }
    }

    public ObjectHolder() {
        kind = 8;
        payload = Collections.synchronizedMap(new ArrayMap(0));
        count = 0;
    }

    public ObjectHolder(SplitStrategy strategy) {
        kind = 9;
        extra = strategy;
        payload = CharMatcher.none();
        count = Integer.MAX_VALUE;
    }

    public ObjectHolder(int value, Task task, TaskLink link) {
        kind = 5;
        payload = task;
        count = value;
        extra = link;
        // The link keeps a back-reference to this holder.
        link.holder = this;
    }

    public ObjectHolder(int code, RtspHeaders headers, String text) {
        kind = 2;
        count = code;
        payload = headers;
        extra = text;
    }

    public ObjectHolder(ValueCallback callback) {
        kind = 3;
        payload = new SparseArray();
        extra = callback;
        // -1 leaves the lookup cursor unset until the first valueAtKey.
        count = -1;
    }

    public ObjectHolder(int pcrPid, TimestampAdjuster timestampAdjuster) {
        kind = 13;
        count = pcrPid;
        payload = timestampAdjuster;
        extra = new ParsableByteArray();
    }

    public ObjectHolder(PrimarySource primarySource, SecondarySource secondarySource) {
        kind = 4;
        extra = primarySource;
        count = 0;
        payload = secondarySource;
    }

    public ObjectHolder(int number, int type) {
        kind = type;
        switch (type) {
            case 6:
                // Holds number key/value pairs, two slots each.
                payload = new Object[number * 2];
                count = 0;
                break;
            case 10:
                count = number;
                break;
            default:
                count = number;
                payload = new HashSet();
                extra = new ArrayList();
                break;
        }
    }

    public ObjectHolder(Source source) {
        kind = 12;
        State state = new State(0);
        state.config = new EngineConfig();
        this.extra = state;
        this.payload = source;
        this.count = 1;
    }

    public ObjectHolder(RtspClient rtspClient) {
        kind = 1;

        extra = rtspClient;
    }
}
