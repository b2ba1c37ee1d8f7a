/* Stand-in for an outside library piece (Guava-style string splitter, obfuscated names kept): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

/** Matches one given char. */
public final class a3_2 extends w3_2 {
    public final char c;

    public a3_2(char c) {
        this.c = c;
    }

    @Override
    public boolean matches(char other) {
        return other == c;
    }
}
