/*
 * Stand-in for the maker's data library (com.zenvavo.data), which no registry serves and which is
 * not to be had: a dotted version number such as 10.15.19.
 */
package com.zenvavo.data;

public final class Version implements Comparable<Version> {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * Parses dotted decimal numbers ("10", "10.15", "10.15.19"; blanks around it are ignored).
     * Returns null for null or for text that is not such a version ("", "10.", "1.x", "-1").
     */
    public static Version newVersion(String text) {
        if (text == null) {
            return null;
        }
        String[] fields = text.trim().split("\\.", -1);
        int[] parts = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            if (field.isEmpty()) {
                return null;
            }
            for (int c = 0; c < field.length(); c++) {
                if ((field.charAt(c) < '0') || (field.charAt(c) > '9')) {
                    return null;
                }
            }
            parts[i] = Integer.parseInt(field);
        }
        return new Version(parts);
    }

    /**
     * Compares part by part as numbers (10.15.19 > 10.9.0); a missing part counts as 0, so 10.1
     * equals 10.1.0.
     */
    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = (i < parts.length) ? parts[i] : 0;
            int theirs = (i < other.parts.length) ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
