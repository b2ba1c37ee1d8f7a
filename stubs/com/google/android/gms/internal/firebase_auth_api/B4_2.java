/* Stand-in for an outside library piece (Guava-style string splitter, obfuscated names kept): small working replacement with only the members ObjectHolder calls. */
package com.google.android.gms.internal.firebase_auth_api;

public final class B4_2 {
    /**
     * Lenient format: each "%s" takes the next argument; extra arguments are appended as
     * " [a, b]"; placeholders without an argument stay "%s".
     */
    public static String q(String template, Object... args) {
        if (args == null) args = new Object[] {null};
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int used = 0;
        int at;
        while (used < args.length && (at = template.indexOf("%s", from)) >= 0) {
            sb.append(template, from, at).append(String.valueOf(args[used++]));
            from = at + 2;
        }
        sb.append(template, from, template.length());
        if (used < args.length) {
            sb.append(" [");
            for (int i = used; i < args.length; i++) {
                if (i > used) sb.append(", ");
                sb.append(String.valueOf(args[i]));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
