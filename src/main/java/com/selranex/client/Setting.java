/*
 * Activity that only shows the settings layout and has no behaviour of its own.
 */
package com.selranex.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Setting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }
}
