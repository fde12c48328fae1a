/*
 * Static checks for null references and for a null or zero-length string.
 */
package cn.dalmelin.cute.kits;

/**
 * Null and emptiness checks.
 */
public final class Optional {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
