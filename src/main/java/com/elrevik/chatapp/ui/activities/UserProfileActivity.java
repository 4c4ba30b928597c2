/*
 * Shows another user's profile, taken from a Users object in the "user" extra or, failing that,
 * looked up in the local database by the "userId" extra. If neither yields a user the activity
 * finishes. Otherwise initObject fills the collapsing toolbar title, the backdrop image, name,
 * username and status, hiding the status block when the status is empty. The chat button opens a
 * one-to-one ChatActivity only for contacts whose status is accepted. setFragment and
 * getProfileUserId are public helpers built on the fragmentLayout container and the loaded user.
 */
package com.elrevik.chatapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

/**
 * Shows another user's profile information
 */

public class UserProfileActivity extends AppCompatActivity {


    /**
     * Set in initObject during onCreate; getProfileUserId reads it and so depends on onCreate
     * having found a user.
     */
    private Users user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        initObject();
    }

    /**
     * Each call replaces whatever is in fragmentLayout and pushes an unnamed back-stack entry, so
     * back returns to the previous fragment.
     */
    public void setFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentLayout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    public String getProfileUserId() {
        return user.getId();
    }

    private void initObject() {

        // The serialized object takes priority; the database lookup by id is only the fallback.
        user = (Users) getIntent().getSerializableExtra("user");
        if(user==null){
            user = DataBaseHelper.getInstance(this).getContactFromId(getIntent().getStringExtra("userId"));
        }
        if (user != null) {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            CollapsingToolbarLayout collapsing_toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

            collapsing_toolbar.setTitle(user.getName());
            collapsing_toolbar.setExpandedTitleTextAppearance(R.style.ExpandedWhiteAppBar);
            collapsing_toolbar.setExpandedTitleTypeface(MyApllication.ROBOTO_REGULAR_FONT);

            toolbar.setNavigationIcon(R.mipmap.back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            ImageView imageView = (ImageView) findViewById(R.id.backdrop);
            // A non-empty URL is loaded through AppUtils; a null or empty one shows the default
            // contact avatar.
            if(user.getProfileImageUrl()!=null && !user.getProfileImageUrl().isEmpty()){

                AppUtils.loadUserImage(this,imageView,user.getProfileImageUrl());
            }else{
                imageView.setImageResource(R.mipmap.avatar_contact);
            }
            TextView text_fullname = (TextView) findViewById(R.id.textView_name);
            TextView text_username = (TextView) findViewById(R.id.text_username);
            TextView text_status = (TextView) findViewById(R.id.text_status);

            text_fullname.setText(user.getName());
            text_username.setText(user.getUsername());

            // With no status, the text is hidden together with view2 and the status header, so no
            // empty section shows.
            if (user.getUserStatus() != null && !user.getUserStatus().isEmpty()) {
                text_status.setText(user.getUserStatus());
            } else {
                text_status.setVisibility(View.GONE);
                findViewById(R.id.view2).setVisibility(View.GONE);
                findViewById(R.id.text_status_header).setVisibility(View.GONE);
            }

            if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty()) {
                AppUtils.loadUserImage(this, imageView, user.getProfileImageUrl());
            } else {
                imageView.setImageResource(R.mipmap.avatar_contact);
            }

            text_fullname.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_username.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_status.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            ((TextView) findViewById(R.id.text_phone_username_header)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            ((TextView) findViewById(R.id.text_status_header)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            findViewById(R.id.image_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For any other contact status, or none, the click does nothing.
                    if (user.getContactStatus()!=null && user.getContactStatus().equals(AppConstants.CONTACT_STATUS_ACCEPTED)) {

                        Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);
                        // If ChatActivity is already in the task, the activities above it are
                        // cleared and that instance receives the intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("channelName", user.getName());
                        intent.putExtra("userId", user.getId());
                        // The channel id is derived by AppUtils.creatChannelId from the logged-in
                        // user's id and this user's id.
                        intent.putExtra("channelId", AppUtils.creatChannelId(LocalDB.getInstance().getUserId(UserProfileActivity.this), user.getId()));
                        // An empty group id together with isGroupChat set to false marks the chat
                        // as one-to-one.
                        intent.putExtra("groupId", "");
                        intent.putExtra("isGroupChat", false);
                        startActivity(intent);

                    }

                }

            });
        } else {
            // Without a user there is nothing to show, so the screen closes.
            finish();
        }
    }

}
