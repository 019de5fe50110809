package com.music.ParmishVermaSongs;

/**
 * Null-safe object helpers
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Indicates whether two objects are equal, treating two nulls as equal
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
