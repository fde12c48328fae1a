package com.valletor.thermostat.utils;

/**
 * <p>
 * 描述：用于标记哪些线程需要在同一个后台线程中执行；一个 Tag 对应一个线程；
 */

public enum SerialTaskTag {
    /**
     * Every task that uses the same tag runs in turn through the same SerialExecutor.
     */
    eDefault;


}
