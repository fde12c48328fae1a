package com.valletor.thermostat.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {
}
