/*
 * Reads the scan results WifiManager already holds, without starting a scan, and shows their SSIDs
 * in a plain list. A tap finishes with RESULT_SSID and the chosen SSID.
 */
package com.valletor.thermostat.add;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valletor.thermostat.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the SSIDs of the phone's Wi-Fi scan results; a tap returns the SSID to the add screen.
 */
public class WiFiListActivity extends BaseActivity {

    /**
     * The result code SettingActivityFragment expects with the extra "ssid".
     */
    static final int RESULT_SSID = 274;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> ssids = new ArrayList<String>();
        // With no results the list is simply empty. Hidden networks can add blank entries, since
        // SSIDs are added as they come.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (ScanResult result : wifiManager.getScanResults()) {
            ssids.add(result.SSID);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ssids));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes ssids directly because the adapter shows that same list in
                // order. The caller checks this custom result code, not RESULT_OK.
                setResult(RESULT_SSID, new Intent().putExtra("ssid", ssids.get(position)));
                finish();
            }
        });
        setContentView(listView);
    }
}
