/*
 * Signs a user in. onCreate sets up the form through initObject and, when online, fetches the
 * language list so the stored language choice can be matched and shown. Pressing login first makes
 * sure a push registration id exists, registering on a background RegisterTask if the stored one
 * is empty. attemptLogin then validates the fields and posts the credentials, device data and
 * language to the login endpoint. On success the local database and image cache are cleared, user
 * data is parsed, and the flow goes either to OTP entry or, after the contact permission step, to
 * the dashboard. The language picker and the forgot-password dialog are side paths that share the
 * lang, langList and progressDialog fields.
 */
package com.elrevik.chatapp.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.imageloader.ImageLoader;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.task.UpdatePhoneContacts;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	/**
	 * The chosen language. It is read from LocalDB, replaced by the server's matching entry in
	 * getLanguage, and re-read after the picker dialog updates it. Its id goes into the login
	 * request.
	 */
	private Region lang;
	/**
	 * Languages from the server. The list stays empty until a GET_LANGUAGES call succeeds, and the
	 * language label's click handler fetches again when its size is zero.
	 */
	ArrayList<Region> langList = new ArrayList<Region>();

	private EditText edit_username, edit_password;
	private Button btn_login;
	private TextView textViewLang;
	private ProgressDialog progressDialog;

	/**
	 * Obtained when login is pressed and again by RegisterTask if still null. gcmRegId holds the
	 * push id, either read from LocalDB or returned by registration.
	 */
	private GoogleCloudMessaging gcm;
	private String gcmRegId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// initObject must run after setContentView because it looks up views by id. It runs again
		// after a language change inflates the layout anew.
		initObject();

		// Offline, the language fetch is skipped. langList then stays empty, so a later tap on the
		// language label retries the fetch.
		if (AppUtils.isInternetAvailable(this)) {
			getLanguage();
		}
		// The dialog is non-cancelable so the user cannot dismiss it while a login or
		// forgot-password request is running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
	}

	/**
	 * Public with a View parameter so it can be bound as a click handler from the layout. It
	 * finishes this screen so that back does not return to login.
	 */
	public void signUp(View v) {
		startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
		finish();
	}

	/**
	 * Looks up the views, applies the light font from the application class, shows the stored
	 * language name and attaches the click listeners. It is called again after a locale change
	 * because setContentView replaces every view, leaving the old references and listeners on
	 * views that are no longer shown.
	 */
	private void initObject() {
		textViewLang = (TextView) findViewById(R.id.textViewLang);
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_password = (EditText) findViewById(R.id.edit_passwword);
		btn_login = (Button) findViewById(R.id.btn_login);
		TextView txt_forget_pwd = (TextView) findViewById(R.id.txt_forget_pwd);

		textViewLang.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
		((TextView) findViewById(R.id.txt_signup1)).setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
		((TextView) findViewById(R.id.txt_signup)).setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
		txt_forget_pwd.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
		edit_username.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
		edit_password.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
		btn_login.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);

		lang = LocalDB.getInstance().getLanguage(this);
		// With no stored language, the label keeps the layout's default text.
		if (lang != null) {
			textViewLang.setText(lang.getName());
		}

		txt_forget_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgetPwdDialog();
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Login needs a push id. When the stored one is empty, a RegisterTask fetches it
				// off the main thread and calls attemptLogin from onPostExecute; otherwise
				// attemptLogin runs right away.
				if (AppUtils.isInternetAvailable(LoginActivity.this)) {

					gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
					try {
						gcmRegId =
								LocalDB.getInstance().getGCMRegId(LoginActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (gcmRegId.isEmpty()) {
						new RegisterTask().execute();
					} else {
						attemptLogin();
					}
				} else {
					AppDialogs.getInstance().displayAlert(LoginActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
				}
			}
		});

		textViewLang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty langList means the startup fetch did not run or did not succeed. In
				// that case the list is fetched now, behind a progress dialog, before the picker
				// is shown; otherwise the loaded list is shown directly.
				if (langList.size() == 0) {
					if (AppUtils.isInternetAvailable(LoginActivity.this)) {
						// This local dialog hides the activity's progressDialog field inside this
						// listener. It is dismissed in both callbacks.
						final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getResources().getString(R.string.please_wait));
						progressDialog.show();

						new CallApiGet(LoginActivity.this, AppConstants.GET_LANGUAGES, new CallApiGet.CallApiListener() {

							@Override
							public void onFinish(String result) {

								langList = JSONParser.parseLanguages(result);
								progressDialog.dismiss();

								AppDialogs.getInstance().showRegionLangDialog(LoginActivity.this, langList, true, true, new AppDialogs.UpdatedListener() {
									@Override
									public void onUpdated() {
										String language_code;

										// The picker stores its choice in LocalDB, so the language
										// is read back from there. With nothing stored, the code
										// falls back to English with code en.
										lang = LocalDB.getInstance().getLanguage(LoginActivity.this);
										if (lang != null) {
											language_code = lang.getCode();
											textViewLang.setText(lang.getName());
										} else {
											language_code = "en";
											textViewLang.setText(getResources().getString(R.string.english));
										}

										Resources res = getResources();
										DisplayMetrics dm = res.getDisplayMetrics();
										Configuration conf = res.getConfiguration();
										// Changing the configuration locale and updating the
										// resources makes later string lookups use the chosen
										// language. The layout is then inflated again and
										// initObject re-binds the views so the screen shows the
										// new strings. For example, a stored code of FR becomes
										// the locale fr.
										conf.locale = new Locale(language_code.toLowerCase());

										res.updateConfiguration(conf, dm);
										setContentView(R.layout.activity_login);
										initObject();
									}
								});
							}

							@Override
							public void onException(int responseCode, Exception e) {
								Toast.makeText(LoginActivity.this, getResources().
										getString(R.string.error_try_again), Toast.LENGTH_SHORT)
										.show();
								progressDialog.dismiss();
							}
						}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						AppDialogs.getInstance().displayAlert(LoginActivity.this,
								getResources().getString(R.string.no_internet_title),
								getResources().getString(R.string.no_internet_message));
					}
				} else {
					// Same update as in the fetch path above, run against the list already loaded.
					AppDialogs.getInstance().showRegionLangDialog(LoginActivity.this, langList, true, true, new AppDialogs.UpdatedListener() {
						@Override
						public void onUpdated() {
							String language_code;

							lang = LocalDB.getInstance().getLanguage(LoginActivity.this);
							if (lang != null) {
								language_code = lang.getCode();
								textViewLang.setText(lang.getName());
							} else {
								language_code = "en";
								textViewLang.setText(getResources().getString(R.string.english));
							}

							Resources res = getResources();
							DisplayMetrics dm = res.getDisplayMetrics();
							Configuration conf = res.getConfiguration();
							conf.locale = new Locale(language_code.toLowerCase());

							res.updateConfiguration(conf, dm);
							setContentView(R.layout.activity_login);
							initObject();
						}
					});
				}
			}
		});
	}

	/**
	 * Fetches the language list and, if a language is already stored, looks it up by code ignoring
	 * case. It then saves the server's entry in its place and shows its name, so fields such as
	 * name and id follow the server. With no stored language or no match, lang and the label stay
	 * as they were. Failures are ignored, which leaves langList empty so the label click fetches
	 * again.
	 */
	private void getLanguage() {

		new CallApiGet(LoginActivity.this, AppConstants.GET_LANGUAGES, new CallApiGet.CallApiListener() {

			@Override
			public void onFinish(String result) {
				langList = JSONParser.parseLanguages(result);
				Region selectedLang = LocalDB.getInstance().getLanguage(LoginActivity.this);
				for (int i = 0; i < langList.size(); i++) {
					if (selectedLang != null && selectedLang.getCode().equalsIgnoreCase(langList.get(i).getCode())) {
						lang = langList.get(i);
						LocalDB.getInstance().saveLanguage(LoginActivity.this, lang);

						textViewLang.setText(lang.getName());
						break;
					}
				}
			}

			@Override
			public void onException(int responseCode, Exception e) {

			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Checks the trimmed input in order and reports only the first failure, by toast. The order
	 * is: username present, accepted by AppUtils.validateUsername, at least 2 characters long,
	 * then password present and at least 6 characters long. For example, the username a fails with
	 * username_too_short if validateUsername accepts it, and the password is not checked.
	 */
	private boolean validateFields() {
		boolean valid = false;

		String username = edit_username.getText().toString().trim();
		String password = edit_password.getText().toString().trim();

		if (username.isEmpty()) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.validateUsername(username)) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_username), Toast.LENGTH_SHORT).show();
		} else if (username.length() < 2) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.username_too_short), Toast.LENGTH_SHORT).show();
		} else if (password.isEmpty()) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.pass_too_short), Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * Builds the login body from the trimmed fields, the device id, the literal device type
	 * Android, the push id read back from LocalDB, and the chosen language id. An empty id is sent
	 * when no language is set.
	 */
	private void attemptLogin() {
		if (validateFields()) {
			String username = edit_username.getText().toString().trim();
			String password = edit_password.getText().toString().trim();

			JSONObject jObj = new JSONObject();
			try {
				jObj.put("userName", username);
				jObj.put("password", password);
				jObj.put("deviceId", AppUtils.getDeviceId(this));
				jObj.put("deviceType", "Android");
				jObj.put("notificationId", LocalDB.getInstance().getGCMRegId(this));

				JSONObject settingObj = new JSONObject();
				// A failure while building the language part only drops that part; userSetting is
				// still added, as an empty object.
				try {
					JSONObject languageObj = new JSONObject();
					languageObj.put("id", lang != null ? lang.getId() : "");
					settingObj.put("language", languageObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jObj.put("userSetting", settingObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Errors from showing or dismissing the dialog are swallowed so they never stop the
			// request or its callbacks.
			try {
				progressDialog.show();
			} catch (Exception e) {
			}

			new CallApiPost(LoginActivity.this, AppConstants.LOGIN_URL, jObj.toString(), new CallApiPost.CallApiListener() {

				@Override
				public void onFinish(String result) {

					// On success, the previous session's local data is wiped first. ParseUserData
					// runs only after the logout flag is reset and the database and image cache
					// are cleared.
					LocalDB.getInstance().saveHaveToLogout(LoginActivity.this, false);
					DataBaseHelper.getInstance(LoginActivity.this).clearDb();

					CleverTapUtils.pushEvent(LoginActivity.this, "User Log In");

					ImageLoader.getInstance(LoginActivity.this, R.mipmap.avatar_contact).clearCache();
					JSONParser.ParseUserData(LoginActivity.this, result);

					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}

					// The OTP flag is read from LocalDB after parsing. Unverified users go to
					// EnterOTPActivity; others go on to contact sync and the dashboard.
					if (!LocalDB.getInstance().getUserOtpVerified(LoginActivity.this)) {
						Intent intent = new Intent(LoginActivity.this, EnterOTPActivity.class);
						startActivity(intent);
						finish();
					} else {
						getContacts();
					}
				}

				@Override
				public void onException(int responseCode, Exception e) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
					}

					// The image cache is cleared on failure too. A 401 means bad credentials and
					// gets a short toast; any other code gets the no-response alert.
					ImageLoader.getInstance(LoginActivity.this, R.mipmap.avatar_contact).clearCache();

					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_cred), Toast.LENGTH_SHORT).show();
					} else {
						AppDialogs.getInstance().displayAlert(LoginActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * If the contact permission is already granted, starts UpdatePhoneContacts in the background
	 * and goes to the dashboard without waiting for it. Otherwise it requests the permission and
	 * leaves the rest to onRequestPermissionsResult.
	 */
	private void getContacts() {
		int hasContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

		if (hasContactPermission == PackageManager.PERMISSION_GRANTED) {
			new UpdatePhoneContacts(LoginActivity.this, new UpdatePhoneContacts.CallApiListener() {
				@Override
				public void onFinish() {
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			gotoMainScrenn();
		} else {
			List<String> permissions = new ArrayList<>();
			permissions.add(Manifest.permission.READ_CONTACTS);
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), AppConstants.REQUEST_CODE_CONTACT_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {

		// Reached after the contact permission prompt. The permission is checked again rather than
		// read from grantResults. Contact sync starts only when the permission is granted, but the
		// dashboard opens either way.
		if (requestCode == AppConstants.REQUEST_CODE_CONTACT_PERMISSION) {
			int hasContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
			if (hasContactPermission == PackageManager.PERMISSION_GRANTED) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				new UpdatePhoneContacts(LoginActivity.this, new UpdatePhoneContacts.CallApiListener() {
					@Override
					public void onFinish() {
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			gotoMainScrenn();
		}
	}

	/**
	 * Passes fromLogin as true to DashboardActivity and finishes this screen so that back does not
	 * return to login.
	 */
	private void gotoMainScrenn() {
		Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
		intent.putExtra("fromLogin", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Registers for push messages off the main thread, saves the returned id to LocalDB, then
	 * calls attemptLogin on the main thread. On IOException nothing is saved, yet attemptLogin
	 * still runs and sends whatever push id LocalDB holds.
	 */
	class RegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
				}
				gcmRegId = gcm.register(AppConstants.GCM_SENDER_ID);
				LocalDB.getInstance().saveGCMRegId(LoginActivity.this, gcmRegId);

			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			attemptLogin();
		}
	}

	/**
	 * Shows a dialog with a username field. The positive button can only be fetched once the
	 * dialog is shown, which is why its listener is set after show().
	 */
	private void showForgetPwdDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View subView = inflater.inflate(R.layout.layout_add_introducer_username, null);

		final EditText subEditText = (EditText) subView.findViewById(R.id.edit_username);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.forget_password));
		builder.setMessage(getResources().getString(R.string.enter_your_username));
		builder.setView(subView);

		builder.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// Replaces the default listener so the dialog stays open until the request succeeds
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = subEditText.getText().toString().trim();
				forgetPassword(username, alertDialog);
			}
		});
	}

	/**
	 * Checks connectivity, then checks that the name is non-empty and accepted by
	 * validateUsername, and posts it to the forgot-password endpoint. The input dialog closes only
	 * on success. A 404 means the user does not exist and gets a toast while the dialog stays open
	 * for another try; any other failure shows the no-response alert.
	 */
	private void forgetPassword(final String userName, final AlertDialog alertDialog) {
		if (AppUtils.isInternetAvailable(LoginActivity.this)) {
			if (userName.isEmpty()) {
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
			} else if (!AppUtils.validateUsername(userName)) {
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_username), Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("userName", userName);

					progressDialog.show();
					new CallApiPost(LoginActivity.this, AppConstants.USER_FORGET_PASSWORD, jObj.toString(), new CallApiPost.CallApiListener() {
						@Override
						public void onFinish(String result) {
							JSONParser.ParseUserData(getApplicationContext(), result);
							progressDialog.dismiss();
							if (alertDialog != null) {
								alertDialog.dismiss();
							}
						}

						@Override
						public void onException(int responseCode, Exception e) {
							progressDialog.dismiss();
							if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
								Toast.makeText(LoginActivity.this, getResources().getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
							} else {
								AppDialogs.getInstance().displayAlert(LoginActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
							}
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			AppDialogs.getInstance().displayAlert(LoginActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
		}
	}
}
