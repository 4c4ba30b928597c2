/*
 * A static about screen: sets the toolbar title and back arrow, and applies the shared regular
 * font to the about text.
 */
package com.elrevik.chatapp.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.elrevik.chatapp.R;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called just before.
        getSupportActionBar().setTitle(getResources().getString(R.string.title_about_us));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow behaves like the system back button, closing this screen with
                // the default back handling.
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.text_about)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
    }
}
