package util;

public final class Strings {
    private Strings() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String value) {
        // trim() removes every char up to U+0020, so tabs and newlines alone also count as blank.
        return value == null || value.trim().isEmpty();
    }
}
