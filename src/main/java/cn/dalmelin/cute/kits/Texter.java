package cn.dalmelin.cute.kits;

/**
 * Text helpers.
 */
public final class Texter {

    /**
     * The number in text, or def when text is null or is not a whole number.
     */
    public static int toNum(String text, int def) {
        try {
            // Trimmed, so " 42 " gives 42, while "4.5" gives def. A null text throws
            // NullPointerException, which is caught here.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * The number in text, or def when text is null or is not a number.
     */
    public static double toNum(String text, double def) {
        try {
            // " 4.5 " gives 4.5. "NaN" and "Infinity" parse too and are returned, not def.
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
