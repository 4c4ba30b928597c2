/*
 * Handles GCM push payloads for a logged-in user by switching on the "subject" extra: chat and
 * group events update the local database, wall events raise a notification and bump a counter,
 * contact events refresh contacts from the server, and wallet or subscription events only notify.
 * UI components are told to refresh through broadcasts such as "newmessagerec", "groupupdate",
 * "tabChanged" and "wallNotificationCountUpdated". onHandleIntent drives everything. It calls
 * fetchAllGroup or fetchAllContact for full server lists, and createNotification or
 * sendReferralNotification to post notifications. Both notification paths share one notification
 * id and only show anything while notifications are enabled and the app is in the background.
 */
package com.elrevik.chatapp.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.model.WallNotification;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;
import com.elrevik.chatapp.ui.activities.WallDetailActivity;
import com.elrevik.chatapp.ui.activities.WalletActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.ChatSocketManager;
import com.elrevik.chatapp.utils.LocalDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so the
 * blocking HTTP calls below run off the main thread.
 */
public class GcmIntentService extends IntentService {
	public GcmIntentService() {
		// The name only labels the worker thread.
		super("GcmIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
        // Debug logging of the whole payload, then of each key with its value and the value's
        // runtime class.
        Log.d("GCM-notif",extras.toString());
        for(String key : extras.keySet()) {
            Object value = extras.get(key);
            Log.d("GCM-notif", String.format("%s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
        }
      // Payloads are processed only while a user id is stored locally. Otherwise the intent goes
      // straight to completeWakefulIntent.
      if (LocalDB.getInstance().getUserId(this)!=null) {
		if (!extras.isEmpty()) {
			// Only plain data messages are handled. Other GCM message types fall through without
			// action.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// For these subjects the "msgText" extra holds the message JSON. It is parsed
				// before the subject-specific handling below.
				if ("NewMessageO2O".equals(intent.getStringExtra("subject")) || "NewMessageGroup".equals(intent.getStringExtra("subject")) || "GroupDeleted".equals(intent.getStringExtra("subject")) || "GroupCreated".equals(intent.getStringExtra("subject")) || "NewMemberAdded".equals(intent.getStringExtra("subject"))||"MemberRemoved".equals(intent.getStringExtra("subject"))) {
					String messageObject= intent.getStringExtra("msgText");
					Message msg = JSONParser.parseMessage(messageObject.toString(),false);
					DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(this);

                    if ("MemberRemoved".equals(intent.getStringExtra("subject"))) {
                        // A removal only deletes the group when it names this device's user as the
                        // removed member. Removals of other members change nothing locally.
                        if (LocalDB.getInstance().getUserId(this).equals(msg.getToWhom())) {
                            dataBaseHelper.deleteGroup(msg.getGroupId());
                            sendBroadcast(new Intent("newmessagerec"));
                        }
                    }else if ("GroupDeleted".equals(intent.getStringExtra("subject"))) {
                        dataBaseHelper.deleteGroup(msg.getGroupId());
                        sendBroadcast(new Intent("newmessagerec"));
                    }else {
                        // The remaining subjects (new one-to-one or group message, group created,
                        // member added) are acted on only when the parsed message has non-empty
                        // text.
                        if (msg != null && msg.getMessageText() != null && !msg.getMessageText().isEmpty()) {
                            // Created only for its constructor's effect; the instance is not kept.
                            new ChatSocketManager(this);
                            if (msg.isGroup()) {
                                // Unknown group: join it and resync the local group list with the server
                                if (dataBaseHelper.getGroupDetail(this, msg.getChannelId()) == null) {
                                    // The lookup above uses the channel id, while joining and the
                                    // emptiness check below use the group id.
                                    String groupId = msg.getGroupId();
                                    // Joining is attempted only on an already connected client; no
                                    // connection is opened here.
                                    if (ChatClientManager.isConnected()) {
                                        ChatClientManager.joinGrp(groupId);
                                    }
                                    if (AppUtils.isInternetAvailable(this)) {
                                        if (groupId != null && !groupId.isEmpty()) {
                                            // fetchAllGroup returns null on any connection failure
                                            // or non-200 status, which skips the resync entirely.
                                            String strRes = fetchAllGroup();

                                            if (strRes != null) {
                                                ArrayList<Groups> groups = JSONParser.parseGroups(this, strRes);
                                                ArrayList<Groups> dbGroups = dataBaseHelper.getAllGroups();
                                                // Deletes every local group whose id is missing from
                                                // the server list. For example, local {A, B} and
                                                // server {B, C} deletes A, and the loop below then
                                                // passes B and C to addGroup.
                                                for (int i = 0; i < dbGroups.size(); i++) {
                                                    boolean found = false;
                                                    Groups g = dbGroups.get(i);
                                                    for (int k = 0; k < groups.size(); k++) {
                                                        if (groups.get(k).getGroupId().equals(g.getGroupId())) {
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!found) {
                                                        dataBaseHelper.deleteGroup(g.getGroupId());
                                                    }
                                                }
                                                // Every server group is passed to addGroup,
                                                // including ones already stored locally.
                                                for (int i = 0; i < groups.size(); i++) {
                                                    Groups g = groups.get(i);
                                                    dataBaseHelper.addGroup(this, g);
                                                }
                                                // Two broadcasts are sent so listeners for group
                                                // changes and for message changes both refresh.
                                                sendBroadcast(new Intent("groupupdate"));
                                                sendBroadcast(new Intent("newmessagerec"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
				} else if ("wallPosted".equals(intent.getStringExtra("subject")) || "wallLiked".equals(intent.getStringExtra("subject")) || "walldisLiked".equals(intent.getStringExtra("subject")) || "commentPostedForWall".equals(intent.getStringExtra("subject"))) {
					// The sender is rebuilt from payload extras, with empty strings for fields the
					// payload does not carry. The channel id is derived from the local user id and
					// the sender's id.
					Users u = new Users(intent.getStringExtra("userId"),intent.getStringExtra("name"), intent.getStringExtra("userName"), "", intent.getStringExtra("gender"), "", "", "", "", intent.getStringExtra("image"), AppUtils.creatChannelId(LocalDB.getInstance().getUserId(this),intent.getStringExtra("userId")),"0");
					boolean haveImage=false;
					try{
						// haveImage becomes true only when "WallImage" is present, non-null and
						// non-empty.
						if(intent.hasExtra("WallImage") && intent.getStringExtra("WallImage")!=null && !intent.getStringExtra("WallImage").isEmpty()){
							haveImage=true;
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
					// The time-ago text is computed from the moment of receipt, not from any time
					// in the payload.
					WallNotification mWallNotification = new WallNotification(intent.getStringExtra("id"), intent.getStringExtra("subject"), haveImage, false, AppUtils.getTimeAgo(this, System.currentTimeMillis()),u);
					String message=null;
					if("wallPosted".equals(intent.getStringExtra("subject"))){
						if(mWallNotification.isHaveImage()){
							// Any gender other than "female" (compared ignoring case), including a
							// null gender, takes the "his" wording.
							if(u!=null && "female".equalsIgnoreCase(u.getGender())){
								message=u.getName()+" "+ getResources().getString(R.string.has_posted_a_picture_in_her_wall_post);
							}else {
								message=u.getName()+" "+ getResources().getString(R.string.has_posted_a_picture_in_his_wall_post);
							}
						}else{
							if(u!=null && "female".equalsIgnoreCase(u.getGender())){
								message=u.getName()+" "+ getResources().getString(R.string.has_posted_a_message_in_her_wall_post);
							}else {
								message=u.getName()+" "+ getResources().getString(R.string.has_posted_a_message_in_his_wall_post);
							}
						}
					}else if("wallLiked".equals(intent.getStringExtra("subject"))) {
						message=u.getName()+" "+getResources().getString(R.string.liked_your_wall_post);
					}else if("walldisLiked".equals(intent.getStringExtra("subject"))) {
						message=u.getName()+" "+getResources().getString(R.string.disliked_your_wall_post);
					}else if("commentPostedForWall".equals(intent.getStringExtra("subject"))) {
						message=u.getName()+" "+getResources().getString(R.string.commented_on_your_wall_post);
					}else{
						message=getResources().getString(R.string.wall_created_msg);
					}
					// isWall is true, so tapping this notification opens WallDetailActivity with
					// this wall id.
					if(message!=null && !message.isEmpty()){
						createNotification(mWallNotification.getWallId(), message, true, false);
					}
					// The stored wall notification count goes up by one per wall push. The
					// WallNotification object travels with the broadcast as an extra.
					LocalDB.getInstance().updateWallNotificationCount(this, 1);
					Intent countIntent = new Intent("wallNotificationCountUpdated");
					countIntent.putExtra("WallNotification", mWallNotification);
					sendBroadcast(countIntent);
					new ChatSocketManager(this);
				}
				else if ("contactSignUp".equals(intent.getStringExtra("subject"))) {
					// With no connection this whole branch is skipped, including the notification.
					if (AppUtils.isInternetAvailable(this)) {
						new ChatSocketManager(this);
						String strRes = fetchAllContact();
						if (strRes != null) {
							DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(this);
							ArrayList<Users> users = JSONParser.ParseUserContacts(this, strRes);
							dataBaseHelper.addContacts(this, users);
							Intent tabIntent = new Intent("tabChanged");
							// The page number is sent as the string "2", not as an int extra.
							tabIntent.putExtra("page", String.valueOf(2));
							sendBroadcast(tabIntent);
						}
						createNotification(null, intent.getStringExtra("message"), false, true);
					}
				} else if ("contactSignUp".equals(intent.getStringExtra("subject")) || "contactAddRequest".equals(intent.getStringExtra("subject")) || "friendRequestAccepted".equals(intent.getStringExtra("subject")) || "friendRequestRejected".equals(intent.getStringExtra("subject"))) {

					DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(this);
					try {

						// Accepted or rejected requests store the "status" extra as sent.
						if ("friendRequestAccepted".equals(intent.getStringExtra("subject")) || "friendRequestRejected".equals(intent.getStringExtra("subject"))) {
							dataBaseHelper.updateContactStatus(intent.getStringExtra("userId"), intent.getStringExtra("status"));
							Intent tabIntent = new Intent("tabChanged");
							tabIntent.putExtra("page", String.valueOf(2));
							sendBroadcast(tabIntent);
						} else if ("contactAddRequest".equals(intent.getStringExtra("subject"))) {
							// An incoming add request stores the fixed status "5" for the sender.
							// The count broadcast here carries no WallNotification extra.
							dataBaseHelper.updateContactStatus(intent.getStringExtra("userId"), "5");
							sendBroadcast(new Intent("wallNotificationCountUpdated"));
							Intent tabIntent = new Intent("tabChanged");
							tabIntent.putExtra("page", String.valueOf(2));
							sendBroadcast(tabIntent);
						}
					} catch (Exception ex) {
					}
					// The full contact list is refetched after the status change. The notification
					// is posted only when online.
					if (AppUtils.isInternetAvailable(this)) {
						String strRes = fetchAllContact();
						if (strRes != null) {
							ArrayList<Users> users = JSONParser.ParseUserContacts(this, strRes);
							dataBaseHelper.addContacts(this, users);
							Intent tabIntent = new Intent("tabChanged");
							tabIntent.putExtra("page", String.valueOf(2));
							sendBroadcast(tabIntent);
						}

						new ChatSocketManager(this);
						try {
								createNotification(null, intent.getStringExtra("message"),false,true);
							} catch (Exception ex) {

							}
					}
				} else if ("FreeToFreeToIntroducer".equals(intent.getStringExtra("subject")) || "FreeToPaidToIntroducer".equals(intent.getStringExtra("subject")) || "FreeToFreeToReferral".equals(intent.getStringExtra("subject")) || "walletAmountAdded".equals(intent.getStringExtra("subject")) || "walletAmountDeducted".equals(intent.getStringExtra("subject")) || "subscriptionWalletCommisionAdded".equals(intent.getStringExtra("subject")) || "imbOmbCreditEarned".equals(intent.getStringExtra("subject")) || "subscriptionWalletCommisionMissed".equals(intent.getStringExtra("subject")) || "FreeToPaidToReferral".equals(intent.getStringExtra("subject"))) {

					// These wallet-related subjects open WalletActivity. The other referral
					// subjects in the outer check open SplashActivity.
					if ("FreeToPaidToIntroducer".equals(intent.getStringExtra("subject")) || "walletAmountAdded".equals(intent.getStringExtra("subject")) || "subscriptionWalletCommisionAdded".equals(intent.getStringExtra("subject")) || "imbOmbCreditEarned".equals(intent.getStringExtra("subject")) || "walletAmountDeducted".equals(intent.getStringExtra("subject"))) {
						sendReferralNotification(true, false, intent.getStringExtra("message"));
					} else {
						sendReferralNotification(false, false, intent.getStringExtra("message"));
					}
				} else if ("subscriptionGettingExpired".equals(intent.getStringExtra("subject"))) {
					// Expiry warnings open SubscriptionActivity.
					sendReferralNotification(false, true, intent.getStringExtra("message"));
				}else {
					try {
						// Any other subject posts a generic notification that opens
						// SplashActivity, using the "message" extra as text.
						createNotification(null,intent.getStringExtra("message"),false,false);
					} catch (Exception ex) {

					}
				}
			}
		}
      }
		// Reached after every branch that completes normally, including payloads that were
		// ignored.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	/**
	 * Performs an authenticated GET on BASE_URL plus "user/contact" and returns the body, or null.
	 * If the status is not 200 or connecting fails, the stream stays null, the reader construction
	 * below throws, the catch logs it, and result stays null.
	 */
	private String fetchAllContact() {
		HttpURLConnection urlConnection = null;
		String result = null;
		String strUrl = AppConstants.BASE_URL + "user/contact";
		InputStream is = null;
		try {
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();
            // Guards the cast below, since openConnection may return a non-HTTP connection for
            // other URL schemes.
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// The stored auth token goes in the X-AUTH-TOKEN header; the content type header has
			// no body to describe on a GET.
			conn.setRequestProperty("X-AUTH-TOKEN", LocalDB.getInstance().getUserAuth(this));
			urlConnection = (HttpURLConnection) conn;
			urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			// Start the query

			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.connect();
			int resCode = urlConnection.getResponseCode();
            Log.d("fetchAllContact gcm","Response >> " + resCode + " >> " + urlConnection.toString());
			// Only a 200 response exposes the body; any other code leaves the stream null.
			if (resCode == HttpURLConnection.HTTP_OK)
				is = urlConnection.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line gets "\n" appended, so the result always ends in a newline. For
				// example, a body of "{}" comes back as "{}\n".
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("fetchAllContact gcm", "Error converting result" + e.toString());
		} finally {
			// The connection is released whether reading succeeded or not.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		Log.d("fetchAllContact gcm", "response " + result);
        return result;
    }

	/**
	 * Posts nothing when notifications are disabled in local settings or when the app is in the
	 * foreground.
	 */
	private void createNotification(String WallId,String message,boolean isWall, boolean isContact) {
		if(LocalDB.getInstance().getNotificationEnabled(this)) {
			if (AppUtils.isAppIsInBackground(this)) {
				sendNotification(WallId, message,isWall,isContact);
			}
		}
	}
	/**
	 * Builds a notification titled with the app name. It shows the full message in big-text style,
	 * plays the default notification sound with default lights and vibration, and is removed when
	 * tapped.
	 */
	private void sendNotification(String WallId, String message, boolean isWall, boolean isContact) {
		Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_notification).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle(getResources().getString(R.string.app_name)).setColor(getResources().getColor(R.color.colorPrimary)).setSound(notiSound).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE).setContentText(message);
        mBuilder.setAutoCancel(true);
        // The stack builder object will contain an artificial back stack for the started Activity.
		Intent resultIntent=null;
		// isWall takes precedence over isContact. With both false, the tap opens SplashActivity.
		if (isWall) {
			resultIntent = new Intent(this, WallDetailActivity.class);
			resultIntent.putExtra("wallId",WallId);
		} else if (isContact) {
			resultIntent = new Intent(this, DashboardActivity.class);
			resultIntent.putExtra("isContact",isContact);
		} else {
			resultIntent = new Intent(this, SplashActivity.class);
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The parent chain declared for DashboardActivity in the manifest is placed beneath the
		// target. Back from the target therefore walks through those parents instead of leaving
		// the app.
		stackBuilder.addParentStack(DashboardActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =	stackBuilder.getPendingIntent(
				(int) System.currentTimeMillis(),PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 is shared with sendReferralNotification, so each new notification
		// replaces whichever one this service posted before.
		mNotificationManager.notify(1, mBuilder.build());
	}
	private void sendReferralNotification(boolean haveToOpenWallet,boolean haveToOpenSubs, String message) {
		// Applies the same gate as createNotification inline: notifications must be enabled and
		// the app must be in the background.
		if (!LocalDB.getInstance().getNotificationEnabled(this) || !AppUtils.isAppIsInBackground(this)) return;
		Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_notification).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle(getResources().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setColor(getResources().getColor(R.color.colorPrimary)).setSound(notiSound).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE).setContentText(message);
        mBuilder.setAutoCancel(true);
        // The stack builder object will contain an artificial back stack for the started Activity.
		Intent resultIntent=null;
		// haveToOpenWallet wins when both flags are true. With neither set, the tap opens
		// SplashActivity.
		if(haveToOpenWallet) {
			 resultIntent = new Intent(this, WalletActivity.class);
		}else if(haveToOpenSubs) {
			 resultIntent = new Intent(this, SubscriptionActivity.class);
		}else{
			 resultIntent = new Intent(this, SplashActivity.class);
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DashboardActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =	stackBuilder.getPendingIntent((int) System.currentTimeMillis(),PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1, mBuilder.build());
	}
	
	/**
	 * Same request and reading logic as fetchAllContact, but against BASE_URL plus "group", and
	 * without logging the response code. It returns the body with a trailing newline, or null on
	 * failure.
	 */
	private String fetchAllGroup() {
		HttpURLConnection urlConnection = null;
		String result = null;
		String strUrl = AppConstants.BASE_URL + "group";
		InputStream is = null;
		try {
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();

			// Check if the connection is Http before we cast it.
			if (!(conn instanceof HttpURLConnection))
				throw new IOException("URL is not an Http URL");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("X-AUTH-TOKEN",LocalDB.getInstance().getUserAuth(this));
			urlConnection = (HttpURLConnection) conn;
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			// Start the query

			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.connect();
			// A non-200 status leaves the stream null, so the read below throws, the catch logs
			// it, and result stays null.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				is = urlConnection.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("fetchAllGroup", "Error converting result"+ e.toString());
		} finally {
			if (urlConnection != null) {
				// Disconnects in every outcome, including after a failed read.
				urlConnection.disconnect();
			}
		}
		Log.d("fetchAllGroup", "response " + result);
        return result;
    }
}
