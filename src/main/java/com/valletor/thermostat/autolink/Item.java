package com.valletor.thermostat.autolink;

/**
 * A network the module sees; shown by its SSID.
 */
public class Item {

    private final String ssid;

    public Item(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows toString(), so the list shows the SSID.
        return ssid;
    }
}
