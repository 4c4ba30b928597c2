/*
 * Keeps a static application context and registers CleverTap lifecycle tracking. It also starts
 * Branch and Crashlytics, and loads four Roboto typefaces from assets into static fields that
 * screens such as login apply to their views.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.crashlytics.android.Crashlytics;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

public class MyApllication extends Application {

	/**
	 * Set at the start of onCreate, so getContext returns null until the application has been
	 * created.
	 */
	static Context context;
	public static Typeface ROBOTO_REGULAR_FONT;
	public static Typeface ROBOTO_BOLD_FONT;
	public static Typeface ROBOTO_LIGHT_FONT;
	public static Typeface ROBOTO_MEDIUM_FONT;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		context = MyApllication.this;
		ActivityLifecycleCallback.register(this);
		CleverTapAPI.setDebugLevel(1);
		super.onCreate();

		// init branch io
		Branch.getAutoInstance(this);

		//init Crashlytics
		Fabric.with(this, new Crashlytics());

		// Fonts are loaded once, here. Activities read these static fields, which stay null until
		// this point in onCreate has run.
		ROBOTO_REGULAR_FONT = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");
		ROBOTO_BOLD_FONT = Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf");
		ROBOTO_LIGHT_FONT = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		ROBOTO_MEDIUM_FONT = Typeface.createFromAsset(getAssets(), "fonts/roboto_medium.ttf");
	}
}
