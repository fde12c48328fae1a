/*
 * Turns a numeric ID string into a registration ID: for example, 65790 gives (65790 - 65535) / 255
 * = 1.
 */
package com.valletor.thermostat.utils;

import cn.dalmelin.cute.kits.Texter;

/**
 * 工具类
 */

public class CalculationUtils {

    /**
     * 注册时，计算ID
     */
    public static int calcRegistID(String strID) {
        return (Texter.toNum(strID, 0) - 65535) / 255;
    }

}
