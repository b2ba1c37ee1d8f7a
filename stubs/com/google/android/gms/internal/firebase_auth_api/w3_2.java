/* Stand-in for an outside library piece (Guava-style string splitter, obfuscated names kept): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

/** A char matcher. */
public abstract class w3_2 {
    /** The matcher that matches no char. */
    public static final w3_2 i = new w3_2() {
        @Override
        public boolean matches(char c) {
            return false;
        }
    };

    public abstract boolean matches(char c);
}
