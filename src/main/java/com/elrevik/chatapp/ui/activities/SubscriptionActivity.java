/*
 * Hosts the subscription flow's fragments in one container and holds the plan and the payment
 * choice made across them. Fragments call setFragment to move to the next step and use the getters
 * and setters to pass the selections between steps. The first step shown is
 * SubsChoosePlanFragment.
 */
package com.elrevik.chatapp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.ui.fragments.SubsChoosePlanFragment;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Both selections use the SubsPlan type and stay null until a fragment sets them.
     */
    private SubsPlan selectedSubsPlan, selectedSubsPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.subscribe_now));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // On recreation the fragment manager restores the current fragment itself, so adding the
        // first step again would put a second copy on top.
        if (savedInstanceState == null) {
            setFragment(new SubsChoosePlanFragment(), false);
        }
    }

    /**
     * replace removes whatever fragment is in parent_layout. With addBackStack true, back brings
     * the previous step back; with false, back leaves the activity instead.
     */
    public void setFragment(Fragment fragment, boolean addBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.parent_layout, fragment);
        if (addBackStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public SubsPlan getSelectedSubsPlan() {
        return selectedSubsPlan;
    }

    public void setSelectedSubsPlan(SubsPlan selectedSubsPlan) {
        this.selectedSubsPlan = selectedSubsPlan;
    }

    public SubsPlan getSelectedSubsPayment() {
        return selectedSubsPayment;
    }

    public void setSelectedSubsPayment(SubsPlan selectedSubsPayment) {
        this.selectedSubsPayment = selectedSubsPayment;
    }
}
