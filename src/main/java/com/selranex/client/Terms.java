/*
 * Shows the static terms screen from the activity_terms layout and does nothing else.
 */
package com.selranex.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Terms extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
	}
}
