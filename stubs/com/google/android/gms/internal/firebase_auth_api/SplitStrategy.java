/* Stand-in for an outside library piece (Guava-style string splitter): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

import app.core.ObjectHolder;
import com.google.common.base.CharMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Split strategy: subclasses find separators, this class cuts, trims and limits the parts. */
public abstract class SplitStrategy {
    /** The next separator at or after from as {start, end}, or null when there is none. */
    protected abstract int[] separatorAfter(CharSequence input, int from);

    /**
     * The parts of input. Uses holder.payload (a CharMatcher) as the trimmer, applied to both ends
     * of each part, and holder.count as the most parts; the last part then takes the rest of the
     * input. Empty parts are kept.
     */
    public Iterator<String> iterator(ObjectHolder holder, CharSequence input) {
        CharMatcher trimmer = (CharMatcher) holder.payload;
        int limit = holder.count;
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            int[] sep = parts.size() + 1 < limit ? separatorAfter(input, start) : null;
            int end = sep != null ? sep[0] : input.length();
            int s = start;
            int e = end;
            while (s < e && trimmer.matches(input.charAt(s))) s++;
            while (e > s && trimmer.matches(input.charAt(e - 1))) e--;
            parts.add(input.subSequence(s, e).toString());
            if (sep == null) break;
            start = sep[1];
        }
        return Collections.unmodifiableList(parts).iterator();
    }
}
