/*
 * Shows SettingActivityFragment in the content area, ties it to a new SettingPresenter, and passes
 * activity results on to the fragment.
 */
package com.valletor.thermostat.add;

import android.content.Intent;
import android.os.Bundle;

import com.valletor.thermostat.base.BaseActivity;

/**
 * Adds a room; the fragment starts the Wi-Fi list from this activity, so results go on to it.
 */
public class SettingActivity extends BaseActivity {

    private SettingActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = (SettingActivityFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // After a configuration change the fragment manager has already restored the fragment, so
        // a new one is added only when none is found.
        if (fragment == null) {
            fragment = new SettingActivityFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        new SettingPresenter(this, fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
