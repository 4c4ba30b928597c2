/*
 * Activity base class whose onCreate only forwards to AppCompatActivity and adds no behaviour of
 * its own.
 */
package com.elrevik.chatapp.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
