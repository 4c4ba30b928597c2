/*
 * Hosts a single fragment chosen by the "action_type" intent extra, under a toolbar whose back
 * arrow routes to onBackPressed. onCreate sets up the toolbar and then calls initObject, which
 * reads the extras. For the wall-notification action it sets the title and installs
 * WallNotificationFragment through setFragment, which hands the activity's extras to the fragment
 * as its arguments. Missing extras finish the activity, and onBackPressed finishes once a single
 * fragment remains.
 */
package com.elrevik.chatapp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.ui.fragments.WallNotificationFragment;

public class SingleFragmentActivity extends BaseActivity {

    /**
     * Intent extra key that initObject reads to decide which fragment to show.
     */
    public static String ACTION_TYPE = "action_type";

    public static String ACTION_TYPE_WALL_NOTIFICATION = "wall_notification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initObject();
    }

    private void initObject() {
        try {
            // Finishes when the extras or the action type are absent; an unrecognised action type
            // leaves the container empty and the activity open.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString(ACTION_TYPE) != null) {
                if (getIntent().getExtras().getString(ACTION_TYPE).equals(ACTION_TYPE_WALL_NOTIFICATION)) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.notifications));
                    setFragment(new WallNotificationFragment(), true);
                }
            } else {
                finish();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }
    }
    public void setFragment(Fragment fragment, boolean addBackStack) {
        // Forwards the activity's extras unchanged, so the fragment can read the same keys,
        // including action_type.
        fragment.setArguments(getIntent().getExtras());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.parent_layout, fragment);
        // With a null name the entry can only be popped in order, not targeted by name.
        if (addBackStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // One fragment left means popping it would leave an empty container, so the activity
        // closes instead; otherwise the default behaviour pops the back stack.
        if (getSupportFragmentManager().getFragments().size() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
