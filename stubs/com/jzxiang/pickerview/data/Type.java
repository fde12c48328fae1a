/*
 * Replacement for the time picker library: the picker type. Only hours and minutes are supported.
 */
package com.jzxiang.pickerview.data;

/** What the picker lets the user choose. */
public enum Type {
    HOURS_MINS
}
