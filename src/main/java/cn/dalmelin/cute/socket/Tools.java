/*
 * A single static helper that tells whether a reference is null.
 */
package cn.dalmelin.cute.socket;

/**
 * Socket helpers.
 */
public final class Tools {

    public static boolean isNull(Object object) {
        return object == null;
    }
}
