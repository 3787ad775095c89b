/*
 * Each glob is compiled once into an anchored regex when the object is built; matches then tries
 * them in order and succeeds on the first whole-name match.
 */
package com.altatix.trace.agent;

/** Semicolon-separated class-name globs, where '*' matches anything. */
final class Globs {
    private final java.util.List<java.util.regex.Pattern> patterns = new java.util.ArrayList<>();
    final String text;

    Globs(String text) {
        this.text = text == null ? "" : text.trim();
        for (String one : this.text.split(";")) {
            String glob = one.trim();
            if (glob.isEmpty()) continue;
            StringBuilder regex = new StringBuilder();
            // The -1 limit keeps empty pieces at either end, so "com.x*" splits into "com.x" and
            // "", giving quoted "com.x" followed by ".*".
            for (String part : glob.split("\\*", -1)) {
                if (regex.length() > 0) regex.append(".*");
                regex.append(java.util.regex.Pattern.quote(part));
            }
            // A glob with no star also matches the names nested under it, after '.' or '$'
            if (glob.indexOf('*') < 0) regex.append("([.$].*)?");
            patterns.add(java.util.regex.Pattern.compile(regex.toString()));
        }
    }

    boolean isEmpty() { return patterns.isEmpty(); }

    boolean matches(String name) {
        for (java.util.regex.Pattern pattern : patterns) {
            // The whole name must match, so the starless glob "com.x" accepts "com.x$Inner" but
            // not "com.xy".
            if (pattern.matcher(name).matches()) return true;
        }
        return false;
    }
}
