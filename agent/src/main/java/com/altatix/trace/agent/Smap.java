package com.altatix.trace.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The JSR-45 SourceDebugExtension a compiler attaches to a class: a mapping from the class's generated lines back to
// their original source files. Only the Kotlin stratum is read; it tells whether a line was inlined from elsewhere.
final class Smap {

    // Output lines outStart..outEnd map to input lines starting at inStart, advancing one input line per
    // `increment` output lines, in the given source file.
    private static final class Range {
        final int outStart;
        final int outEnd;
        final int inStart;
        final int increment;
        final String file;

        Range(int outStart, int outEnd, int inStart, int increment, String file) {
            this.outStart = outStart;
            this.outEnd = outEnd;
            this.inStart = inStart;
            this.increment = increment;
            this.file = file;
        }
    }

    private final List<Range> ranges = new ArrayList<>();

    private Smap() {
    }

    static Smap parse(String smap) {
        if (smap == null || !smap.startsWith("SMAP")) {
            return null;
        }
        Smap result = new Smap();
        String[] lines = smap.split("\r?\n");

        // A class carries one SMAP section per stratum. Only the Kotlin one is parsed; without it there is no result.
        boolean kotlin = false;
        char kind = ' ';
        Map<Integer, String> files = new HashMap<>();
        int currentFile = 0;

        boolean any = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            if (line.startsWith("*S ")) {
                String language = line.substring(3).trim();
                kotlin = language.equals("Kotlin");
                any |= kotlin;
                files.clear();
                kind = ' ';
                continue;
            }
            if (line.startsWith("*")) {
                kind = line.length() > 1 ? line.charAt(1) : ' ';
                continue;
            }
            if (!kotlin) {
                continue;
            }

            try {
                switch (kind) {
                    case 'F': {
                        // A "+ " entry is followed by a line holding the file's path.
                        boolean hasPath = line.startsWith("+ ");
                        String body = hasPath ? line.substring(2) : line;
                        String[] parts = body.trim().split(" ", 2);
                        files.put(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
                        if (hasPath) {
                            i++; // skip the path line
                        }
                        break;
                    }
                    case 'L': {
                        int colon = line.indexOf(':');
                        if (colon < 0) {
                            break;
                        }
                        String input = line.substring(0, colon);
                        String output = line.substring(colon + 1);

                        int repeat = 1;
                        int comma = input.indexOf(',');
                        if (comma >= 0) {
                            repeat = Integer.parseInt(input.substring(comma + 1).trim());
                            input = input.substring(0, comma);
                        }
                        int hash = input.indexOf('#');
                        if (hash >= 0) {
                            currentFile = Integer.parseInt(input.substring(hash + 1).trim());
                            input = input.substring(0, hash);
                        }
                        int increment = 1;
                        comma = output.indexOf(',');
                        if (comma >= 0) {
                            increment = Integer.parseInt(output.substring(comma + 1).trim());
                            output = output.substring(0, comma);
                        }
                        int inLine = Integer.parseInt(input.trim());
                        int outLine = Integer.parseInt(output.trim());
                        result.ranges.add(
                                new Range(outLine, outLine + Math.max(1, increment) * repeat - 1, inLine,
                                        Math.max(1, increment), files.get(currentFile)));
                        break;
                    }
                }
            } catch (RuntimeException ignored) {
                // A malformed entry is skipped; the entries that could be read are still used.
            }
        }
        return any ? result : null;
    }

    // Whether this generated line maps to a different line or to a file other than the expected one, i.e. whether
    // it was compiled in from elsewhere.
    boolean inlined(int line, String expectedFile) {
        for (Range range : ranges) {
            if (line < range.outStart || line > range.outEnd) {
                continue;
            }
            int mapped = range.inStart + (line - range.outStart) / range.increment;
            return mapped != line || range.file == null || !range.file.equals(expectedFile);
        }
        return false; // no mapping for this line
    }
}
