/* Stand-in for an outside library piece (Guava-style string splitter, obfuscated names kept): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

import java.util.regex.Pattern;

/** A compiled delimiter pattern. */
public final class v4_2 {
    public final Pattern pattern;

    public v4_2(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
