/*
 * Hosts the overview fragment in the content view. After a recreation, the fragment manager has
 * already restored the fragment, so a new one is added only when none is found. A new
 * PreviewPresenter is built around the fragment on every onCreate.
 */
package com.valletor.thermostat.room;

import android.os.Bundle;

import com.valletor.thermostat.base.BaseActivity;

/**
 * The launcher: the room overview.
 */
public class PreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreviewActivityFragment fragment = (PreviewActivityFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new PreviewActivityFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        new PreviewPresenter(fragment);
    }
}
