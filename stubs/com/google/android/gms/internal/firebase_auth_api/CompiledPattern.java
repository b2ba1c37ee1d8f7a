/* Stand-in for an outside library piece (Guava-style string splitter): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

import java.util.regex.Pattern;

/** A compiled delimiter pattern. */
public final class CompiledPattern {
    public final Pattern pattern;

    public CompiledPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
