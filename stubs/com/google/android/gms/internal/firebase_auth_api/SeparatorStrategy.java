/* Stand-in for an outside library piece (Guava-style string splitter): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

import com.google.common.base.CharMatcher;
import java.util.regex.Matcher;

/** Split strategy on separator: kind 16 splits on a pattern (CompiledPattern), kind 17 on a CharMatcher. */
public final class SeparatorStrategy extends SplitStrategy {
    public final int kind;
    public final boolean flag;
    public Object separator;

    public SeparatorStrategy(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    protected int[] separatorAfter(CharSequence input, int from) {
        if (kind == 16) {
            Matcher matcher = ((CompiledPattern) separator).pattern.matcher(input);
            return matcher.find(from) ? new int[] {matcher.start(), matcher.end()} : null;
        }
        if (kind == 17) {
            CharMatcher matcher = (CharMatcher) separator;
            for (int i = from; i < input.length(); i++) {
                if (matcher.matches(input.charAt(i))) return new int[] {i, i + 1};
            }
            return null;
        }
        throw new IllegalStateException("Unknown split kind " + kind);
    }
}
