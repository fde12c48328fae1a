/*
 * The fragment is found or added in the content view and kept in a field that the title click,
 * back-press and result handlers all use.
 */
package com.valletor.thermostat.roomcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valletor.thermostat.Constant;
import com.valletor.thermostat.R;
import com.valletor.thermostat.base.BaseActivity;

import java.io.Serializable;

/**
 * Controls one room. The intent's room becomes the fragment's arguments; the title (the room's
 * name) opens the rename dialog; back-press and activity results go on to the fragment.
 */
public class RemoteControlActivity extends BaseActivity {

    private RemoteControlActivityFragment_n fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = (RemoteControlActivityFragment_n) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Only a newly made fragment gets arguments; a restored one keeps those it had.
        if (fragment == null) {
            fragment = new RemoteControlActivityFragment_n();
            Bundle arguments = new Bundle();
            Serializable room = getIntent().getSerializableExtra(Constant.ROOM_INFO);
            // Without a room extra the fragment still gets a bundle, just an empty one.
            if (room != null) {
                arguments.putSerializable(Constant.ROOM_INFO, room);
            }
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        findViewById(R.id.action_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when clicked, so the fragment found or added above handles it.
                fragment.onclickTitle();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment sees the back-press before the default handling runs.
        fragment.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to the fragment explicitly, after the default handling.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
