/*
 * Main screen after login, with a drawer, a top banner and five bottom-navigation tabs (wall,
 * chats, contacts, invite, notifications) backed by a view pager. onCreate schedules the
 * chat-connection alarm and registers a receiver for wall-notification updates; onDestroy cancels
 * the alarm and unregisters the receiver. Tab badges come from LocalDB's stored wall-notification
 * count and from a background count of pending contacts, refreshed on resume and on each
 * broadcast. onResume also switches the toolbar into a "forward to" mode while DataHolder holds
 * messages, and picks the banner from the user's introducer and subscription state. Menu and
 * drawer actions open the other activities, and some of them require an introducer.
 */
package com.elrevik.chatapp.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.service.ChatConnectionSchedulerManager;
import com.elrevik.chatapp.task.FetchAllContacts;
import com.elrevik.chatapp.task.FetchAllGroups;
import com.elrevik.chatapp.ui.fragments.ContactsFragment;
import com.elrevik.chatapp.ui.fragments.InviteFrgment;
import com.elrevik.chatapp.ui.fragments.NavDrawerFragment;
import com.elrevik.chatapp.ui.fragments.RecentChatFragment;
import com.elrevik.chatapp.ui.fragments.WallFragment;
import com.elrevik.chatapp.ui.fragments.WallNotificationFragment;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.ChatSocketManager;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;
import com.elrevik.chatapp.utils.NotificationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DashboardActivity extends AppCompatActivity implements NavDrawerFragment.FragmentDrawerListener {
	/**
	 * Banner prompting the user to add an introducer or to subscribe; onResume decides whether it
	 * is shown and what it says.
	 */
	private RelativeLayout rl_add_introducer;
	private TextView text_msg, text_add_now;
	private AHBottomNavigationViewPager viewPager;
	/**
	 * Tab order here must match the fragment order in the adapter, because a tab position is used
	 * directly as the pager page index.
	 */
	private ArrayList<AHBottomNavigationItem> bottomNavigationItems = new ArrayList<>();
	private AHBottomNavigation bottomNavigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashborad);

		// Paired with cancelAlarm in onDestroy, so the alarm lives for as long as this activity
		// does.
		ChatConnectionSchedulerManager.scheduleChatConnectionAlarm();
		rl_add_introducer = (RelativeLayout) findViewById(R.id.rl_add_introducer);
		text_msg = (TextView) findViewById(R.id.text_msg);
		text_add_now = (TextView) findViewById(R.id.text_add_now);

		text_msg.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
		text_add_now.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

		text_add_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the banner opens AddIntroducerActivity first; only once an introducer
				// exists does it open the subscription screen, and a subscribed user's tap does
				// nothing.
				if (!LocalDB.getInstance().getUserHasIntroducer(DashboardActivity.this)) {
					Intent intents = new Intent(DashboardActivity.this, AddIntroducerActivity.class);
					startActivity(intents);
				} else {
					if (!LocalDB.getInstance().getUserIsSubscribed(DashboardActivity.this)) {
						Intent intents = new Intent(DashboardActivity.this, SubscriptionActivity.class);
						startActivity(intents);

					}
				}
			}
		});
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name_caps));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Groups and contacts are only fetched when the launching intent marks the arrival as
		// coming from login.
		if (getIntent().getBooleanExtra("fromLogin", false)) {
			fetchData();
		}
		// The drawer fragment comes from the layout, so it exists after setContentView and is
		// wired to the toolbar so its toggle opens the drawer.
		NavDrawerFragment drawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
		drawerFragment.setUp(((DrawerLayout) findViewById(R.id.drawer_layout)), toolbar);
		drawerFragment.setDrawerListener(this);

		bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
		bottomNavigation.setForceTitlesDisplay(true);

		viewPager = (AHBottomNavigationViewPager) findViewById(R.id.view_pager);
		// Must follow the bottomNavigation lookup, because setupViewPager adds items and a
		// listener to that field.
		setupViewPager(viewPager);

		// Sets the contacts badge as soon as the screen opens, before any broadcast arrives.
		showContactNotification();

		// Registered in onCreate and unregistered in onDestroy; the try blocks swallow double
		// registration or missing registration errors.
		try {
			// The receiver and filter are instance fields declared further down, but field
			// initializers run at construction, so both exist here.
			registerReceiver(messageRec, WallNotificationUpdateRecFilter);
		} catch (Exception ignored) {
		}
	}


	/**
	 * Builds the five tabs and the five pages in matching order, links tab selection to page
	 * changes, and picks the starting tab from intent extras.
	 */
	private void setupViewPager(ViewPager viewPager) {

		AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.wall), R.mipmap.bottombar_wall_icon);
		AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.chat), R.mipmap.bottombar_chat_icon);
		AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.contact), R.mipmap.bottombar_contact_icon);
		AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.invitetab), R.mipmap.bottombar_invite_icon);
		AHBottomNavigationItem item5 = new AHBottomNavigationItem(getResources().getString(R.string.notifications), R.mipmap.bottombar_notification_icon);
		bottomNavigationItems.add(item1);
		bottomNavigationItems.add(item2);
		bottomNavigationItems.add(item3);
		bottomNavigationItems.add(item4);
		bottomNavigationItems.add(item5);
		bottomNavigation.addItems(bottomNavigationItems);
		bottomNavigation.setAccentColor(Color.parseColor("#ff4298"));
		bottomNavigation.setInactiveColor(Color.parseColor("#FFFFFF"));
		bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.colorPrimary));
		bottomNavigation.setNotificationBackgroundColor(Color.parseColor("#ff4298"));
		bottomNavigation.setNotificationTextColor(Color.parseColor("#FFFFFF"));
		// Selecting the notifications tab (4) resets the stored wall count to zero and clears its
		// badge; the contacts tab (2) only clears its badge. The page switches without animation.
		bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
				if (position == 4) {
					LocalDB.getInstance().saveWallNotificationCount(DashboardActivity.this, 0);
					bottomNavigation.setNotification("", 4);
				} else if (position == 2) {
					bottomNavigation.setNotification("", 2);
				}
				viewPager.setCurrentItem(position, false);
				return true;
			}
		});
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(new WallFragment(), "Wall");
		adapter.addFragment(new RecentChatFragment(), "Chats");
		adapter.addFragment(new ContactsFragment(), "Contacts");
		adapter.addFragment(new InviteFrgment(), "Invite");
		adapter.addFragment(new WallNotificationFragment(), "Notification");
		viewPager.setAdapter(adapter);
		// A limit of 4 with five pages keeps every page alive, so no fragment is destroyed when
		// the user switches tabs.
		viewPager.setOffscreenPageLimit(4);

		// Starting tab: "isWall" picks the wall (0), otherwise "isContact" picks contacts (2),
		// otherwise chats (1); an exception here also falls back to chats.
		try {
			if (getIntent().getBooleanExtra("isWall", false)) {
				bottomNavigation.setCurrentItem(0);
			} else {
				if (getIntent().getBooleanExtra("isContact", false)) {
					bottomNavigation.setCurrentItem(2);
				} else {
					bottomNavigation.setCurrentItem(1);
				}
			}
		} catch (Exception e) {
			bottomNavigation.setCurrentItem(1);
		}


	}


	@Override
	public void onDrawerItemSelected(int position) {
		// Drawer row 1 and any row above 7 fall through and do nothing.
		switch (position) {
			case 0:
				startActivity(new Intent(DashboardActivity.this, MyProfileActivity.class));
				break;

			case 2:
				startActivity(new Intent(DashboardActivity.this, SettingsActivity.class));
				break;
			case 3:
				startActivity(new Intent(DashboardActivity.this, AboutUsActivity.class));
				break;
			case 4:
				AppDialogs.getInstance().displayLogoutAlert(DashboardActivity.this);
				break;
			case 5:
				Intent adsCLickIntent = new Intent(this, ClickHistoryActivity.class);
				startActivity(adsCLickIntent);
				break;
			// Routing through onOptionsItemSelected means these rows also get its introducer check
			// and "please add introducer" toast.
			case 6:
			case 7:
				// The drawer's subscription and wallet rows do what the menu's items do.
				onOptionsItemSelected(new android.support.v7.view.menu.ActionMenuItem(this, 0, position == 6 ? R.id.action_buy_subscription : R.id.action_my_credits, 0, 0, null));
				break;
			default:
				break;
		}

	}

	/**
	 * While DataHolder holds messages to forward, the toolbar shows a back arrow and a "forward
	 * to" title in place of the drawer toggle; with an empty set it does nothing.
	 */
	private void hideNavDrawer() {
		if (DataHolder.getInstance().getMessageSet().size() > 0) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Emptying the set ends forward mode, so the next onResume leaves the toolbar
					// alone.
					DataHolder.getInstance().getMessageSet().clear();
					showNavDrawer();
				}
			});
			getSupportActionBar().setTitle(getResources().getString(R.string.forward_to));
		}
	}

	/**
	 * Restores the normal toolbar and sets the drawer up again, because forward mode replaced the
	 * toolbar's navigation icon and click handler.
	 */
	public void showNavDrawer() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name_caps));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Repeats onCreate's check, so leaving forward mode re-runs the fetch whenever the
		// activity was started from login.
		if (getIntent().getBooleanExtra("fromLogin", false)) {
			fetchData();
		}
		NavDrawerFragment drawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
		drawerFragment.setUp(((DrawerLayout) findViewById(R.id.drawer_layout)), toolbar);
		drawerFragment.setDrawerListener(this);
	}


	@Override
	protected void onResume() {
		// Runs each time the screen returns, so messages chosen for forwarding elsewhere put the
		// toolbar into forward mode here.
		hideNavDrawer();
		NotificationUtil.getInstance().clearAllNotification(DashboardActivity.this);
		// The badge is only set when the stored count is positive; a zero count leaves whatever
		// badge is already shown.
		if (LocalDB.getInstance().getWallNotificationCount(DashboardActivity.this) > 0) {
			bottomNavigation.setNotification(String.valueOf(LocalDB.getInstance().getWallNotificationCount(DashboardActivity.this)), 4);
		}
		ChatSocketManager chatSocketManager = new ChatSocketManager(DashboardActivity.this);
		// Banner priority: a missing introducer comes first, then a missing subscription; a user
		// with both sees no banner.
		if (!LocalDB.getInstance().getUserHasIntroducer(DashboardActivity.this)) {
			rl_add_introducer.setVisibility(View.VISIBLE);
			String datt = null;
			String userRegCreatedDate = LocalDB.getInstance().getUserRegCreatedDate(DashboardActivity.this);
			// With no stored registration date, or one that fails to parse, datt stays null and
			// the message shows no text.
			if (userRegCreatedDate != null)
				try {
					Date date = AppUtils.getDate(userRegCreatedDate);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// The expiry shown is the registration time plus 24 hours, so a registration
					// at 09:30 shows "09:30 AM" on the following day.
					int h = 24;// 24 hours
					cal.add(Calendar.HOUR_OF_DAY, h);
					String dat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(cal.getTime());
					datt = getResources().getString(R.string.your_reg_will_expire_on) + " " + dat;
				} catch (Exception ignored) {
				}

			text_msg.setText(datt);

		} else if (!LocalDB.getInstance().getUserIsSubscribed(DashboardActivity.this)) {
			rl_add_introducer.setVisibility(View.VISIBLE);
			text_add_now.setText(getResources().getString(R.string.subscribe_now));
			text_msg.setText(getResources().getString(R.string.not_subscribed_banner_msg));
		} else {
			rl_add_introducer.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * Counts pending contacts on a new thread, then moves to the UI thread to set the contacts
	 * badge, because views may only change there.
	 */
	private void showContactNotification() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				final int count = DataBaseHelper.getInstance(DashboardActivity.this).getAppContactList(AppConstants.CONTACT_STATUS_PENDING).size();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// No badge while the contacts tab is showing; an empty string clears it.
						if (count > 0 && viewPager.getCurrentItem() != 2) {
							bottomNavigation.setNotification(String.valueOf(count), 2);
						} else {
							bottomNavigation.setNotification("", 2);
						}

					}
				});
			}
		}).start();
	}

	/**
	 * Only starts the fetches when online; offline, nothing is fetched and nothing reports back.
	 */
	private void fetchData() {
		if (AppUtils.isInternetAvailable(this)) {
			// Groups and contacts are fetched in parallel on the thread pool, and the groups fetch
			// reports nothing back here.
			new FetchAllGroups(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			new FetchAllContacts(this, AppConstants.GET_ALL_USER_CONTACTS_URL, new FetchAllContacts.CallApiListener() {
				@Override
				public void onFinish(String response) {
					// Once contacts arrive, a "tabChanged" broadcast names page 2, passed as the
					// string "2", for receivers elsewhere; a failed contacts fetch is ignored.
					Intent intent = new Intent("tabChanged");
					intent.putExtra("page", String.valueOf(2));
					sendBroadcast(intent);
				}

				@Override
				public void onException(int statusCode, Exception exception) {
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	/**
	 * Holds page fragments and their titles in two lists that stay index-aligned because
	 * addFragment appends to both together.
	 */
	class ViewPagerAdapter extends FragmentStatePagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}

	/**
	 * Action the receiver listens for, registered in onCreate.
	 */
	private IntentFilter WallNotificationUpdateRecFilter = new IntentFilter("wallNotificationCountUpdated");

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Stops the alarm scheduled in onCreate; the receiver is then unregistered, with errors
		// swallowed as on registration.
		ChatConnectionSchedulerManager.cancelAlarm();
		try {
			unregisterReceiver(messageRec);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same instance for register and unregister, so unregisterReceiver finds the receiver that was
	 * registered.
	 */
	NotificationRec messageRec = new NotificationRec();

	class NotificationRec extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the stored wall count on tab 4 only when that tab is not showing and the count
			// is positive.
			if (viewPager.getCurrentItem() != 4 && LocalDB.getInstance().getWallNotificationCount(DashboardActivity.this) > 0) {
				bottomNavigation.setNotification(String.valueOf(LocalDB.getInstance().getWallNotificationCount(DashboardActivity.this)), 4);
			}
			// Each broadcast also recounts pending contacts, whatever its content.
			showContactNotification();
			Log.d("DashBoardBR", intent.getAction());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Admins get a menu with extra items, including the admin entry handled below.
		if (LocalDB.getInstance().isUserAdmin(DashboardActivity.this)) {
			getMenuInflater().inflate(R.menu.menu_main_admin, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean returnVal = true;
		switch (id) {
			case R.id.action_my_qr_code:
				// The QR-code, subscription and credits items all need an introducer; without one
				// they show a toast and open nothing.
				if (LocalDB.getInstance().getUserHasIntroducer(DashboardActivity.this)) {
					Intent intent = new Intent(DashboardActivity.this, ImageViewActivity.class);
					intent.putExtra("isEdit", false);
					intent.putExtra("isQrCode", true);
					startActivity(intent);
				} else {
					Toast.makeText(this, getResources().getString(R.string.please_add_introducer), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_buy_subscription:
				if (LocalDB.getInstance().getUserHasIntroducer(DashboardActivity.this)) {
					Intent intent1 = new Intent(DashboardActivity.this, SubscriptionActivity.class);
					startActivity(intent1);
				} else {
					Toast.makeText(this, getResources().getString(R.string.please_add_introducer), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_my_credits:
				if (LocalDB.getInstance().getUserHasIntroducer(DashboardActivity.this)) {
					Intent intent2 = new Intent(DashboardActivity.this, WalletActivity.class);
					startActivity(intent2);
				} else {
					Toast.makeText(this, getResources().getString(R.string.please_add_introducer), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_add_friends:
				AppDialogs.getInstance().showSearchDialog(this);
				break;
			case R.id.action_group_chat:
				AppDialogs.getInstance().showAddGroupDialog(this);
				break;
			case R.id.action_admin:
				Intent intentAdmin = new Intent(this, AdminActivity.class);
				startActivity(intentAdmin);
				break;
			// Ids not handled here go to the superclass, whose result is returned instead of true.
			default:
				returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;

	}
}
