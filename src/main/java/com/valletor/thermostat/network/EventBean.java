/*
 * Carries an event type code, such as SOCKET_ERROR or LANGUAGE_SWITCH, with a read-only sum that
 * starts at one.
 */
package com.valletor.thermostat.network;

public class EventBean {
    public static final int SOCKET_ERROR = 17;
    // language switch
    public static final int LANGUAGE_SWITCH = 34;

    private int sum = 1;
    private int type;

    public EventBean(){

    }

    public EventBean(int type){
        this.type = type;
    }
    public int getSum() {
        return sum;
    }

    public int getType() {
        return type;
    }
}
