package com.zentaria.f914.version;

import java.util.Arrays;

/** A numeric dotted version such as "2.1.0"; missing trailing parts count as 0. */
public final class Version implements Comparable<Version> {

    private final int[] parts;

    /** @throws IllegalArgumentException for blank text or a part that is not a number */
    public Version(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Version is blank");
        }
        // split drops trailing empty tokens, so "2.1." parses as 2.1, while "2..1" or ".2" fails
        // the digit check.
        String[] tokens = text.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].matches("\\d+")) {
                throw new IllegalArgumentException("Invalid version: " + text);
            }
            // The part is digits only, yet one beyond int range still makes parseInt throw
            // NumberFormatException.
            parts[i] = Integer.parseInt(tokens[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int end = parts.length;
        // Trailing zeros are dropped so that "2.1" and "2.1.0", equal under compareTo, also hash
        // alike.
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString() {
        return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toArray(String[]::new));
    }
}
