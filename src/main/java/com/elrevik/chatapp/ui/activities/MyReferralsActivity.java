/*
 * Shows the referrals layout and nothing more: it loads no data and sets no listeners of its own.
 */
package com.elrevik.chatapp.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elrevik.chatapp.R;

public class MyReferralsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_refferals);
    }
}
