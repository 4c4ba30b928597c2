/*
 * Shows the ads the user has clicked, fetched from the server for the device's current time zone.
 * onCreate sets up a toolbar whose arrow acts as Back, then init styles the headers and starts the
 * fetch. getAdsClickedHistory shows a blocking progress dialog and runs CallApiGet on the thread
 * pool. Its listener parses the reply into adsList, toggles the "no ads" placeholder and binds a
 * fresh AdsClickedAdapter; failures and a missing connection end in an alert instead.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.AdsClickedAdapter;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Ads;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ClickHistoryActivity extends AppCompatActivity {

	private ListView adsCLickedList;
	private AdsClickedAdapter mAdsClickedAdapter;
	/**
	 * Replaced wholesale by each parsed response; the empty start value only matters until the
	 * first reply arrives.
	 */
	private ArrayList<Ads> adsList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_click_history);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.ads_clicked));
		toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		init();


	}

	/**
	 * Must run after setContentView, because every findViewById here and in the callbacks depends
	 * on the inflated layout.
	 */
	private void init() {
		adsCLickedList = (ListView) findViewById(R.id.adsCLickedListView);
		((TextView) findViewById(R.id.tvDate)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
		((TextView) findViewById(R.id.tvCount)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
		getAdsClickedHistory();
	}


	// Builds the device's time zone as "GMT+hh:mm"
	private String timeConversion() {

		// Get the current date from a calendar
		Calendar cal = Calendar.getInstance();
		Date currentLocalTime = cal.getTime();
		// Pattern "Z" formats the offset as a sign and four digits, for example "+0530" or
		// "-0800", with no colon.
		DateFormat offsetFormat = new SimpleDateFormat("Z");

		String offset = offsetFormat.format(currentLocalTime);
		// Splits after the sign and hour digits: "+0530" becomes "+05" and "30", giving
		// "GMT+05:30".
		return "GMT" + offset.substring(0, 3) + ":" + offset.substring(3, offset.length());
	}

	private void getAdsClickedHistory() {

		// Offline, no request is made and the list keeps no adapter; only the alert is shown.
		if (AppUtils.isInternetAvailable(this)) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			// Not cancelable, so the screen stays blocked until one of the two callbacks dismisses
			// the dialog.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.please_wait));
			progressDialog.show();
			new CallApiGet(this, AppConstants.ADS_CLICKED + timeConversion(), new CallApiGet.CallApiListener() {
				@Override
				public void onFinish(String response) {
					adsList = JSONParser.parseAdsClickHistory(ClickHistoryActivity.this, response);
					progressDialog.dismiss();
					// An empty parse result shows the "no ads" placeholder; any result with at
					// least one ad hides it.
					if (adsList.size() >= 1) {
						findViewById(R.id.rl_no_ads_clicked).setVisibility(View.GONE);
					} else {
						findViewById(R.id.rl_no_ads_clicked).setVisibility(View.VISIBLE);
					}
					// A new adapter is built around the new list rather than updating the old one,
					// so the list view always reflects the latest response.
					mAdsClickedAdapter = new AdsClickedAdapter(ClickHistoryActivity.this, adsList);
					adsCLickedList.setAdapter(mAdsClickedAdapter);

				}

				@Override
				public void onException(int statusCode, Exception exception) {
					// Any failure, whatever its status code, gets the same "no response" alert,
					// and the list is left unchanged.
					AppDialogs.getInstance().displayAlert(ClickHistoryActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
					progressDialog.dismiss();
				}

			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
		}
	}
}
