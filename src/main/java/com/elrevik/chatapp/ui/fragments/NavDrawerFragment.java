/*
 * Fills a navigation drawer with the signed-in user's name, username, profile picture and a
 * blurred copy of that picture, all read through LocalDB. Taps on menu rows are passed to a
 * host-supplied FragmentDrawerListener as integer codes. The host must call setDrawerListener and
 * setUp before the user taps anything, because the click handlers use drawerListener and
 * mDrawerLayout without null checks. setUp also uses the context assigned in onCreateView and
 * casts it to DashboardActivity. setUp installs an ActionBarDrawerToggle that reloads the images
 * when the drawer opens, fades the toolbar while the drawer slides, and opens or closes the drawer
 * from a custom menu icon.
 */
package com.elrevik.chatapp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.imageloader.ImageLoader;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

public class NavDrawerFragment extends Fragment {
    private ImageView img_icon,blur_image;
    private TextView textView_name,textView_username;
    /**
     * Checked in onDrawerOpened. While it is false, each opening of the drawer reloads the icon
     * and the blurred background.
     */
    private boolean blurredImageApplied = false;

    private View containerView;
    private Context context;
    /**
     * Receives the item codes from the row click handlers and must be set before any tap.
     */
    private FragmentDrawerListener drawerListener;
    /**
     * Assigned in setUp and closed by most row handlers before they notify the listener.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        containerView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        context = getActivity();
        initObjectId();
        return containerView;
    }

    private void initObjectId() {
        img_icon = (ImageView) containerView.findViewById(R.id.img_icon);
        textView_name = (TextView) containerView.findViewById(R.id.textView_name);
        textView_username = (TextView) containerView.findViewById(R.id.textView_username);
        // Read once here and used for both the blurred background and the icon. A null or empty
        // value skips the blur and falls back to the default avatar.
        String profilePicUrl = LocalDB.getInstance().getProfilePicUrl(context);
        blur_image = (ImageView) containerView.findViewById(R.id.blur_image);

        if (profilePicUrl != null && !profilePicUrl.isEmpty()) {

            // The bitmap that ImageLoader gives for the URL is passed through AppUtils.fastblur
            // and becomes the drawer background.
            blur_image.setImageBitmap(AppUtils.fastblur(ImageLoader.getInstance(context, R.mipmap.avatar_contact).
                    getBimapIfAvailable(profilePicUrl)));

        }

        textView_name.setText(LocalDB.getInstance().getUserFullName(context));
        textView_username.setText(LocalDB.getInstance().getUserName(context));

        if (profilePicUrl != null && !profilePicUrl.isEmpty()) {

            AppUtils.loadImage(context, img_icon, profilePicUrl);

        }
        else
            img_icon.setImageResource(R.mipmap.avatar_contact);

        textView_name.setTypeface(MyApllication.ROBOTO_BOLD_FONT);
        textView_username.setTypeface(MyApllication.ROBOTO_BOLD_FONT);

        ((TextView) containerView.findViewById(R.id.tv_add_friend)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) containerView.findViewById(R.id.tv_clicks)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) containerView.findViewById(R.id.tv_aboutus)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) containerView.findViewById(R.id.tv_clicks)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) containerView.findViewById(R.id.tv_subscription)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) containerView.findViewById(R.id.tv_wallet)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) containerView.findViewById(R.id.tv_logout)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);


        // Item codes sent to the listener: edit profile 0, add friend 1, settings 2, about us 3,
        // logout 4, click history 5, subscription 6, wallet 7.
        containerView.findViewById(R.id.edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(0);
            }
        });

        containerView.findViewById(R.id.addFriendLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(1);

            }
        });

        containerView.findViewById(R.id.logoutLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout is the only row that notifies the listener without closing the drawer
                // first.
                drawerListener.onDrawerItemSelected(4);
            }
        });

        containerView.findViewById(R.id.aboutUsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(3);
            }
        });


        containerView.findViewById(R.id.settingsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(2);
            }
        });

        containerView.findViewById(R.id.addClickHistoryLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(5);
            }
        });

        containerView.findViewById(R.id.subscriptionLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(6);
            }
        });

        containerView.findViewById(R.id.walletLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                drawerListener.onDrawerItemSelected(7);
            }
        });

    }
    public void setUp( DrawerLayout drawerLayout, final Toolbar toolbar) {
        mDrawerLayout = drawerLayout;

        // The toggle links the DrawerLayout to the toolbar. The context is cast to Activity, so it
        // must already hold the host activity.
        mDrawerToggle = new ActionBarDrawerToggle((Activity) context, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating the options menu makes the host rebuild its menu for the open
                // state. onDrawerClosed does the same for the closed state.
                getActivity().invalidateOptionsMenu();
                if (!blurredImageApplied) {
                    String profilePicUrl = LocalDB.getInstance().getProfilePicUrl(context);

                    if (profilePicUrl != null && !profilePicUrl.isEmpty()) {

                        AppUtils.loadImage(context, img_icon, profilePicUrl);

                    }
                    else
                        img_icon.setImageResource(R.mipmap.avatar_contact);

                    // The blur is only refreshed when a URL exists, so an empty URL leaves the
                    // earlier background in place.
                    if (profilePicUrl != null && !profilePicUrl.isEmpty()) {

                        blur_image.setImageBitmap(AppUtils.fastblur(ImageLoader.getInstance(context, R.mipmap.avatar_contact).
                                getBimapIfAvailable(profilePicUrl)));

                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);


                // The alpha goes from 1 when the drawer is closed to 0.5 when it is fully open.
                // For example, an offset of 0.5 gives 1 - 0.25 = 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);

            }
        };
        ((DashboardActivity)context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DashboardActivity)context).getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        // With the built-in indicator disabled, menu_icon is shown instead, and toolbar navigation
        // clicks go to the listener set below rather than to the toggle's own handling.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.mipmap.menu_icon);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The icon toggles the drawer at the START edge: it closes the drawer when open
                // and opens it otherwise.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        // Registering the toggle makes the drawer deliver the open, close and slide callbacks
        // defined above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the pending layout pass, which lets the indicator
        // match the drawer's actual state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * Implemented by the host, which maps the integer codes to screens or actions.
     */
    public interface FragmentDrawerListener {
        void onDrawerItemSelected(int position);
    }
}
