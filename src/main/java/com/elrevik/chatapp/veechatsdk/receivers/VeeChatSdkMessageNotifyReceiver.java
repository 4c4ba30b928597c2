/*
 * Handles incoming chat-message broadcasts by parsing the serialized message and then either
 * skipping it or storing it through the database helper. When the stored message removes this user
 * from a group or deletes a group, the receiver drops the group, broadcasts "newmessagerec" and
 * leaves the room. Other stored messages raise a notification and start HandleMessage.
 * HandleMessage picks a refresh action off the main thread and then starts it on the main thread,
 * including fetchContact for senders not yet stored.
 */
package com.elrevik.chatapp.veechatsdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.FetchAllGroups;
import com.elrevik.chatapp.task.FetchGroupDetail;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;
import com.elrevik.chatapp.utils.NotificationUtil;

import java.io.Serializable;

/**
 * BroadcastReceiver that stores each new chat message, shows a notification
 * and refreshes the affected group or contact data.
 */
public class VeeChatSdkMessageNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			Serializable messageObject = extras.getSerializable("chat_message");
			Message message = JSONParser.parseMessage(messageObject.toString(), false);
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
			// MakeFriendAdmin messages are never stored or notified; only the group detail is
			// fetched again.
			if ("MakeFriendAdmin".equals(message.getMessageType())) {
				// reload the group to pick up the changed admin status
				new FetchGroupDetail(context, message.getGroupId(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (message.isGroup() && LocalDB.getInstance().getUserId(context).equals(message.getFromUserId())
					&& dbHelper.getGroupDetail(context, message.getChannelId()) == null) {
				// the room reflects this user's own MemberLeft or GroupDeleted after the group was
				// dropped here: storing it would bring the group back into recent chats

			} else {
				long rowId = dbHelper.insertMsg(context, message);
				// Only a row id above zero leads on; otherwise no notification or refresh follows
				// and the message is dropped without further action.
				if (rowId > 0) {
					
					if ("MemberRemoved".equals(message.getMessageType())) {
						String userId = LocalDB.getInstance().getUserId(context);
						// Removal of some other member falls through to the normal
						// notify-and-refresh path below.
						if (userId.equals(message.getToWhom())) {
							dbHelper.deleteGroup(message.getGroupId());
							context.sendBroadcast(new Intent("newmessagerec"));
							ChatClientManager.leaveGroup(message.getGroupId());
							// Returning skips the notification and the HandleMessage refresh for a
							// group this user no longer belongs to.
							return;
						}
						

					} else if ("GroupDeleted".equals(message.getMessageType())) {
						dbHelper.deleteGroup(message.getGroupId());
						context.sendBroadcast(new Intent("newmessagerec"));
						ChatClientManager.leaveGroup(message.getGroupId());
						return;

					}

					NotificationUtil.getInstance().notifyNewMessage(context);
					new HandleMessage(context, intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
				

			}
		}

	}

	/**
	 * Keeps the chosen refreshAction and refreshId in fields so that onPostExecute, on the main
	 * thread, can start the task picked by the database lookups run on a pool thread.
	 */
	class HandleMessage extends AsyncTask<Void, Void, Void> {

		private Context context;
		private Intent intent;
		private int refreshAction = 0;
		String refreshId;

		public HandleMessage(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;

		}

		@Override
		protected Void doInBackground(Void... params) {
			handleMessage(context, intent);
			return null;
		}

		/**
		 * Parses the intent again instead of reusing the Message from onReceive. Codes are 1 fetch
		 * group detail, 2 reload all groups, 3 broadcast a screen update and 4 fetch the sender's
		 * contact. For example, a chat text in a known group with a type outside the listed ones
		 * gets 3.
		 */
		private void handleMessage(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			Serializable messageObject = extras.getSerializable("chat_message");
			Message message = JSONParser.parseMessage(messageObject.toString(), false);
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
			if (message.isGroup()) {
				refreshId = message.getGroupId();
				String messageType = message.getMessageType();
				// The lookup uses the channel id, but the refreshAction 1 fetch uses the group id.
				if (dbHelper.getGroupDetail(context, message.getChannelId()) == null) {
					refreshAction = 1;
				} else {
					if (messageType != null) {

						if (messageType.equalsIgnoreCase("GroupCreated") || messageType.equalsIgnoreCase("NewMemberAdded")
								|| messageType.equalsIgnoreCase("GroupDeleted") || messageType.equalsIgnoreCase("MemberLeft")
								|| messageType.equalsIgnoreCase("GroupUpdated")
								|| messageType.equalsIgnoreCase("GroupImageUpdated"))
							refreshAction = 1;
						else if (messageType.equalsIgnoreCase("MemberRemoved"))
							refreshAction = 2;
						else
							refreshAction = 3;
					}

					else
						refreshAction = 3;

				}
			} else if (dbHelper.getContactFromId(message.getFromUserId()) == null) {
				// A one-to-one message from a sender not yet in contacts; refreshId holds the
				// sender id for fetchContact.
				refreshId = message.getFromUserId();
				refreshAction = 4;
			}

			else
				refreshAction = 3;

		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (refreshAction == 1) {
				new FetchGroupDetail(context, refreshId, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (refreshAction == 2) {
				// refresh group listing
				new FetchAllGroups(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (refreshAction == 3) {
				// send broadcast to update screen
				context.sendBroadcast(new Intent("newmessagerec"));

			}

			else if (refreshAction == 4) {
				// if contact not in database then add
				fetchContact(context, refreshId);

			}

			super.onPostExecute(aVoid);
		}

	}

	// fetch contact
	private void fetchContact(final Context context, String userId) {
		// With no connection, or with a null or empty id, nothing is requested and no broadcast is
		// sent.
		if (AppUtils.isInternetAvailable(context)) {
			// send request for new contact
			if (userId != null && !userId.isEmpty()) {
				CallApiGet get = new CallApiGet(context, AppConstants.BASE_URL + "user/" + userId + "/profile", new CallApiGet.CallApiListener() {

					@Override
					public void onFinish(String result) {
						// Runs when the profile request returns; the parsed user is stored before
						// the update broadcast is sent.
						Users user = JSONParser.ParseContact(context, result);
						DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
						dbHelper.insertContact(context, user);
						context.sendBroadcast(new Intent("newmessagerec"));
						
					}

					// Errors are ignored, so the contact stays missing until a later stored
					// message from that sender starts another fetch.
					@Override
					public void onException(int responseCode, Exception e) {

					}
				});
				get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		}
	}

}
