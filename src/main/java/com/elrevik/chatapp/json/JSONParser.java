/*
 * Turns the server's JSON response strings into the app's model objects, and builds the one
 * outgoing chat message payload. Nearly every parser reads a top-level "data" member as an object
 * or array; a few first check "httpStatus" for 200, and the ads parser expects a bare array. Each
 * optional key is read only when `has` finds it, so missing keys fall back to defaults set in the
 * method, while missing required members throw. Exceptions are caught and printed, so callers get
 * null, an empty or partly filled list, or a partly filled object instead of an exception.
 * ParseUserData also writes the parsed profile into LocalDB, sets the app locale and sends a
 * broadcast.
 */
package com.elrevik.chatapp.json;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.elrevik.chatapp.model.Ads;
import com.elrevik.chatapp.model.Comment;
import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.model.WallNotification;
import com.elrevik.chatapp.model.WalletTransaction;
import com.elrevik.chatapp.model.WalletTransactionHistory;
import com.elrevik.chatapp.model.Walls;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;
import com.elrevik.chatapp.utils.QRCodeUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser
{
	/**
	 * Builds the outgoing chat message object; parseMessage reads the same key names, including
	 * the capitalised "ByWhom" and "ToWhom", so renaming a key here means changing it there too. A
	 * JSONException is only printed, so the object that comes back may lack the keys after the
	 * failing put.
	 */
	public static JSONObject createMessageJson(long timeDiffernce, String fromUserId, String toUserId, String msgText, String channelId, String msgId, boolean isGroup, String channelName, String groupId, String msgType,String byWhom,String toWhom,String voiceMessageFileName)
	{	
		JSONObject json = new JSONObject();
		
		try 
		{
			json.put("fromUserId", fromUserId);
			json.put("toUserId", toUserId);
			json.put("msgText", msgText);
			json.put("channelId", channelId);
			json.put("msgId", msgId);
			// The timestamp is the local clock minus timeDiffernce, so a positive difference moves
			// it back. For example, a clock of 1,000,000 ms and a difference of 500 give 999,500,
			// and a difference of -500 gives 1,000,500.
			json.put("timestamp", System.currentTimeMillis() + (-1 * timeDiffernce));
			json.put("isGroup", isGroup);
			// Only group messages carry a channel name; one-to-one messages always send an empty
			// string, so readers must not expect a name for them.
			if(isGroup) json.put("channelName", channelName);
			else json.put("channelName", "");
			json.put("groupId", groupId);
			json.put("messageType", msgType);
			json.put("ByWhom", byWhom);
			json.put("ToWhom", toWhom);
			json.put("voiceMessageFileName", voiceMessageFileName);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Inverse of createMessageJson. Any key that is absent gets a default: an empty string for
	 * text fields, 0 for the timestamp and false for isGroup. If result is not valid JSON, or a
	 * present key holds a value that cannot be converted, the catch blocks run and the method
	 * returns null, so callers must check for null.
	 */
	public static Message parseMessage(String result, boolean fromChatSCreen)
	{
		Message message = null;
		
		try 
		{
			final JSONObject json =  new JSONObject(result);
			
			String fromUserId = json.has("fromUserId") ? json.getString("fromUserId") : "";
			String toUserId = json.has("toUserId") ? json.getString("toUserId") : "";
			String msgId = json.has("msgId") ? json.getString("msgId") : "";
			String msgText = json.has("msgText") ? json.getString("msgText") : "";
			String channelId = json.has("channelId") ? json.getString("channelId") : "";
			long timestamp = json.has("timestamp") ? json.getLong("timestamp") : 0;
			boolean isGroup = json.has("isGroup") ? json.getBoolean("isGroup") : false;
			String channelName = json.has("channelName") ? json.getString("channelName") : "";
			String groupId = json.has("groupId") ? json.getString("groupId") : "";
			String messageType = json.has("messageType") ? json.getString("messageType") : "";
			String ByWhom = json.has("ByWhom") ? json.getString("ByWhom") : ""; 
			String ToWhom = json.has("ToWhom") ? json.getString("ToWhom") : "";
			String voiceMessageFileName = json.has("voiceMessageFileName") ? json.getString("voiceMessageFileName") : "";			
			// The two nulls and the false passed here are not taken from the JSON, and
			// fromChatSCreen is passed straight through from the caller into the Message.
			message = new Message(fromUserId, toUserId, msgText, channelId, msgId, timestamp, isGroup, channelName, null, null, fromChatSCreen, false,groupId,messageType,ByWhom,ToWhom,voiceMessageFileName);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		
		return message;
	}
	
	/**
	 * Copies the profile found under "data" into LocalDB one key at a time, in order. Keys that
	 * are absent leave the stored value alone, with one exception: subscriptionExpiryDate. Values
	 * saved before an exception stay saved, and everything after it, including the broadcast, is
	 * skipped.
	 */
	public static void ParseUserData(Context context, String response)
	{
		try 
		{
			// A missing "data" member, or one that is not an object, throws straight to the outer
			// catch, so nothing is saved and nothing is broadcast.
			JSONObject mObj = new JSONObject(response).getJSONObject("data");
			
			if(mObj.has("id"))
			{
				LocalDB.getInstance().saveUserId(context, mObj.getString("id"));
			}

			if(mObj.has("name"))
			{
				LocalDB.getInstance().saveUserFullName(context, mObj.getString("name"));
			}
			
			if(mObj.has("authToken"))
			{	
				LocalDB.getInstance().saveUserAuth(context, mObj.getString("authToken"));
			}
			
			if(mObj.has("userName"))
			{
				LocalDB.getInstance().saveUserName(context, mObj.getString("userName"));
				// The QR code is built from the user name just saved. Its own try means a failure
				// here is printed and does not stop the later fields from being saved.
				try 
				{
					QRCodeUtil.getInstance().createQrCode(mObj.getString("userName"));
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			if(mObj.has("isAppAdmin"))
			{
				LocalDB.getInstance().saveIsUserAdmin(context, mObj.getBoolean("isAppAdmin"));
			}
			
			if(mObj.has("phone"))
			{
				LocalDB.getInstance().saveUserPhone(context, mObj.getString("phone"));
			}
			
			if(mObj.has("wallPostPermission"))
			{
				LocalDB.getInstance().saveWallPostPermission(context, mObj.getBoolean("wallPostPermission"));
			}

			if(mObj.has("wallNotificationCount"))
			{
				// The count is read as a string and parsed, so both 5 and "5" work. A value that
				// does not parse, such as "abc", is dropped without a trace and the stored count
				// stays as it was.
				try 
				{
					int count = Integer.parseInt(mObj.getString("wallNotificationCount"));
					LocalDB.getInstance().saveWallNotificationCount(context, count);
				}
				catch (Throwable t) 
				{ 
				}

			}

			// Unlike the notification count, getInt is not wrapped here, so a value that cannot be
			// read as an int stops the rest of the method.
			if(mObj.has("adsClickCount"))
			{
				LocalDB.getInstance().saveAdClickCount(context, mObj.getInt("adsClickCount"));
			}
			
			if(mObj.has("profileImageUrl"))
			{
				LocalDB.getInstance().saveProfilePicUrl(context, mObj.getString("profileImageUrl"));
			}
			
			if(mObj.has("gender"))
			{
				LocalDB.getInstance().saveUserGender(context, mObj.getString("gender"));
			}
			if(mObj.has("status"))
			{
				LocalDB.getInstance().saveUserWhatsUp(context, mObj.getString("status"));
			}
			if(mObj.has("hasIntroducer"))
			{
				LocalDB.getInstance().saveUserHasIntroducer(context, mObj.getBoolean("hasIntroducer"));
			}
			if(mObj.has("isOTPVerified"))
			{
				LocalDB.getInstance().saveUserOtpVerified(context, mObj.getBoolean("isOTPVerified"));
			}
			if(mObj.has("createdAt"))
			{
				LocalDB.getInstance().saveUserRegCreatedDate(context, mObj.getString("createdAt"));
			}			
			if(mObj.has("isSubscribed"))
			{
				LocalDB.getInstance().saveUserIsSubscribed(context, mObj.getBoolean("isSubscribed"));
			}
			// When the expiry date is missing, null is saved on purpose. This clears any date
			// stored before, so an unsubscribed profile does not keep an old end date.
			if(mObj.has("subscriptionExpiryDate"))
			{	
				LocalDB.getInstance().saveUserSubsEndDate(context, mObj.getString("subscriptionExpiryDate"));
			}
			else LocalDB.getInstance().saveUserSubsEndDate(context, null);
			
			if(mObj.has("country"))
			{
				// getJSONObject runs outside the inner try, so a "country" that is not an object
				// ends the whole method. The inner try only covers a missing id or country name,
				// and in that case the region is simply not saved.
				JSONObject country = mObj.getJSONObject("country");
				try 
				{
					Region region = new Region(country.getString("id"), country.getString("country"), "");
					LocalDB.getInstance().saveRegion(context, region);
				}
				catch (JSONException e) {}
			}
			
			if(mObj.has("userSetting"))
			{
				JSONObject settingsObj = mObj.getJSONObject("userSetting");
				if(settingsObj.has("language"))
				{
					JSONObject langObj = settingsObj.getJSONObject("language");
					// The stored language reuses Region, holding the id, the language name and the
					// code; a missing "language_code" throws to the outer catch, which stops the
					// notification setting and the broadcast below.
					Region region = new Region(langObj.getString("id"), langObj.getString("language"),langObj.getString("language_code"));
					LocalDB.getInstance().saveLanguage(context, region);
					
					Resources res = context.getResources();
				    DisplayMetrics dm = res.getDisplayMetrics();
				    Configuration conf = res.getConfiguration();
				    // The locale is built from the lowercased code, so "EN" becomes "en". It is
				    // applied to this context's Resources at once, not only stored.
				    conf.locale = new Locale(region.getCode().toLowerCase());
				    res.updateConfiguration(conf, dm);

				}
				
				if(settingsObj.has("notificationEnabled"))
				{
					LocalDB.getInstance().saveNotificationEnabled(context, settingsObj.getBoolean("notificationEnabled"));
				}
			}
			
			// Reached only when every step above finished without an exception; it carries no
			// extras.
			context.sendBroadcast(new Intent("wallNotificationCountUpdated"));
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses one contact lookup. A missing or non-integer "httpStatus" throws, and any status
	 * other than 200 returns null without reading "data". Fields that are absent stay null.
	 */
	public static Users ParseContact(Context context, String response)
	{
		Users user = null;
		String id = null, name = null,username = null, wallPostPermission = null, gender = null, profileImageUrl = null,countryCode = null, phoneNumber = null, userStatus = null, channelId = null;
		
		try 
		{
			JSONObject jObj = new JSONObject(response);
			int httpStatus = jObj.getInt("httpStatus");
			
			if(httpStatus == HttpURLConnection.HTTP_OK)
			{
				JSONObject mObj = jObj.getJSONObject("data");
				if(mObj.has("id")) id = mObj.getString("id");
				if(mObj.has("name")) name = mObj.getString("name");
				if(mObj.has("userName")) username = mObj.getString("userName");
				if(mObj.has("wallPostPermission")) wallPostPermission = mObj.getString("wallPostPermission");
				if(mObj.has("gender")) gender = mObj.getString("gender");
				if(mObj.has("profileImageUrl")) profileImageUrl = mObj.getString("profileImageUrl");
				if(mObj.has("countryCode")) countryCode = mObj.getString("countryCode");
				if(mObj.has("phone")) phoneNumber = mObj.getString("phone");
				if(mObj.has("status")) userStatus = mObj.getString("status");
				
				// The channel id is derived only when the response has a "userName", and it
				// combines the local user's id with the contact's id. Without a user name,
				// channelId stays null in the returned Users.
				if(username != null) channelId = AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context), id);
				// The last argument, "0", is the contact status given to every user parsed here,
				// whatever the server sent.
				user = new Users(id, name,username, wallPostPermission, gender,countryCode,phoneNumber, userStatus, "", profileImageUrl, channelId, "0");
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return user;
	}

	
	/**
	 * Even though it returns a list, this reads a single object under "data", so the list holds
	 * either one user or none when parsing fails. When "contactStatus" is absent it defaults to
	 * "3", not the "0" used by ParseLikedDislikedUsers.
	 */
	public static ArrayList<Users> ParseUsers(Context context, String response)
	{
		ArrayList<Users> list = new ArrayList<Users>();
		Users user = null;
		String id = null, name = null, phone = "", userName = null, contactStatus = "3", gender = "", countryCode = null,  wallPostPermission = "", profileImageUrl = null, channelId = null, likedDislikedTimeAgo = null, userStatus = "" ;

		try 
		{
			JSONObject jObj = new JSONObject(response).getJSONObject("data");
			if(jObj.has("id")) id = jObj.getString("id");
			if(jObj.has("name")) name = jObj.getString("name");
			if(jObj.has("userName")) userName = jObj.getString("userName");
			if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
			if(jObj.has("phone")) phone = jObj.getString("phone");
			if(jObj.has("wallPostPermission")) wallPostPermission = jObj.getString("wallPostPermission");
			if(jObj.has("gender")) gender = jObj.getString("gender");
			if(jObj.has("profileImageUrl")) profileImageUrl = jObj.getString("profileImageUrl");
			if(jObj.has("contactStatus")) contactStatus = jObj.getString("contactStatus");
			if(jObj.has("status")) userStatus = jObj.getString("status"); 
			// The raw "date" is turned into relative text by AppUtils.getTimeAgo; when there is no
			// date, likedDislikedTimeAgo stays null.
			if(jObj.has("date")) likedDislikedTimeAgo = AppUtils.getTimeAgo(context, jObj.getString("date"));
			// The channel id is derived here even when id stayed null because the response had no
			// "id".
			channelId = AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context), id);
			
			user = new Users(id, name, userName, wallPostPermission, gender,countryCode,phone, userStatus, "", profileImageUrl, channelId, contactStatus);
			user.setLikedDislikedTimeAgo(likedDislikedTimeAgo);
			list.add(user);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Maps each element of the "data" array to a Users in array order. An element that throws ends
	 * the loop, and the users already added are still returned.
	 */
	public static ArrayList<Users> ParseLikedDislikedUsers(Context context, String response)
	{
		ArrayList<Users> list = new ArrayList<Users>();
		Users user = null;

		try 
		{
			JSONArray jsonArray = new JSONObject(response).getJSONArray("data");

			for(int i = 0; i < jsonArray.length(); i++)
			{
				// These locals are declared again on every pass, so a key missing from one element
				// falls back to its default ("0" for contactStatus, "" for phone) and never takes
				// a value left from the element before.
				String id = null, name = null, phone = "", userName = null, contactStatus = "0", gender = "", countryCode = null,  wallPostPermission = "", profileImageUrl = null, channelId = null, likedDislikedTimeAgo = null, userStatus = "" ;
				JSONObject jObj = jsonArray.getJSONObject(i);
				if(jObj.has("id")) id = jObj.getString("id");
				if(jObj.has("name")) name = jObj.getString("name");
				if(jObj.has("userName")) userName = jObj.getString("userName");
				if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
				if(jObj.has("phone")) phone = jObj.getString("phone");
				if(jObj.has("wallPostPermission")) wallPostPermission = jObj.getString("wallPostPermission");
				if(jObj.has("gender")) gender = jObj.getString("gender");
				if(jObj.has("profileImageUrl")) profileImageUrl = jObj.getString("profileImageUrl");
				if(jObj.has("contactStatus")) contactStatus = jObj.getString("contactStatus");
				if(jObj.has("status")) userStatus = jObj.getString("status"); 
				if(jObj.has("date")) likedDislikedTimeAgo = AppUtils.getTimeAgo(context, jObj.getString("date"));
				channelId = AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context), id);
				
				user = new Users(id, name, userName, wallPostPermission, gender,countryCode,phone, userStatus, "", profileImageUrl, channelId, contactStatus);
				user.setLikedDislikedTimeAgo(likedDislikedTimeAgo);
				list.add(user);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Builds one group from the "data" object with its member list. A missing or unreadable
	 * "groupMembers" array is caught by the inner try, so the group is still returned, with
	 * whatever members were added before the failure.
	 */
	public static Groups parseGroupData(Context context, String response)
	{
		Groups group = null;
		
		try 
		{
			JSONObject jObj = new JSONObject(response).getJSONObject("data");
			
			String groupId = null, groupName = null, groupIcon = null, channelId = null, chatClearedDate = null;
			if(jObj.has("id")) groupId = jObj.getString("id");
			if(jObj.has("groupName")) groupName = jObj.getString("groupName"); 
			if(jObj.has("channelId")) channelId = jObj.getString("channelId");
			if(jObj.has("image")) groupIcon = jObj.getString("image");
			
			ArrayList<GroupMember> members = new ArrayList<GroupMember>();
			
			try 
			{
				// A failure on any member ends the member loop at once, so the members after it
				// are left out but the group is still built.
				JSONArray jArray = jObj.getJSONArray("groupMembers");
				for (int i = 0; i < jArray.length(); i++) 
				{
					String userId = null, name = null, profileImageUrl = null, countryCode = null, phoneNumber = null, userName = null, userStatus = null;
					boolean isOwner = false;
					
					JSONObject mObj = jArray.getJSONObject(i);
					JSONObject userObj = mObj.getJSONObject("user");
					
					if(userObj.has("id"))
					{	
						userId = userObj.getString("id");
						// Only the member whose user id matches the logged-in user supplies
						// chatClearedDate. Groups that lack this user, or whose entry has no such
						// key, keep null.
						if(userId.equals(LocalDB.getInstance().getUserId(context)))
						{
							if(mObj.has("chatClearedDate")) chatClearedDate = mObj.getString("chatClearedDate");
						}
					}
					if(mObj.has("isOwner")) isOwner = mObj.getBoolean("isOwner");
					if(userObj.has("name")) name = userObj.getString("name");
					if(userObj.has("profileImageUrl")) profileImageUrl = userObj.getString("profileImageUrl");
					if(userObj.has("userName")) userName = userObj.getString("userName");
					if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
					if(userObj.has("phone")) phoneNumber = userObj.getString("phone");
					if(jObj.has("status")) userStatus = jObj.getString("status");


					// Members get empty gender and permission, an empty channel id and contact
					// status "0". Their channel id is not derived as it is for contacts.
					members.add(new GroupMember(new Users(userId, name, userName, "", "", countryCode, phoneNumber, userStatus, "", profileImageUrl, "", "0"), groupId, isOwner));
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			// groupId, channelId, groupName and groupIcon stay null when their keys are absent,
			// and the group is still built.
			group = new Groups(members, groupId, channelId, groupName, groupIcon, chatClearedDate);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return group;
	}

	/**
	 * Same per-group mapping as parseGroupData, but over the "data" array. A member failure is
	 * confined to that group's members, while a failure in a group's own fields ends the outer
	 * loop with the groups already parsed.
	 */
	public static ArrayList<Groups> parseGroups(Context context, String response)
	{	
		ArrayList<Groups> groups = new ArrayList<Groups>();	

		try 
		{	
			JSONArray dataArray = new JSONObject(response).getJSONArray("data");

			for (int j = 0; j < dataArray.length(); j++) 
			{
				JSONObject jObj = dataArray.getJSONObject(j);
				String groupId = null, groupName = null, groupIcon = null, channelId = null, userStatus = null, chatClearedDate = null;

				if(jObj.has("id")) groupId = jObj.getString("id");
				if(jObj.has("groupName")) groupName = jObj.getString("groupName"); 
				if(jObj.has("channelId")) channelId = jObj.getString("channelId");
				if(jObj.has("image")) groupIcon = jObj.getString("image");
				// This group-level "status" is given to every member, both as the user status and
				// as the last Users argument.
				if(jObj.has("status")) userStatus = jObj.getString("status");

				ArrayList<GroupMember> members = new ArrayList<GroupMember>();				

				try 
				{
					JSONArray jArray = jObj.getJSONArray("groupMembers");
					for (int i = 0; i < jArray.length(); i++) 
					{
						String userId = null, name = null, profileImageUrl = null, countryCode = null, phoneNumber = null, userName = null;
						boolean isOwner = false;

						JSONObject mObj = jArray.getJSONObject(i);
						JSONObject userObj = mObj.getJSONObject("user");

						if(userObj.has("id"))
						{
							userId = userObj.getString("id");
							if(userId.equals(LocalDB.getInstance().getUserId(context)))
							{
								// Unlike the single-group parser, chatClearedDate is declared per
								// group, so one group's value does not carry over to the next.
								if(mObj.has("chatClearedDate")) chatClearedDate = mObj.getString("chatClearedDate");
							}
						}
						if(mObj.has("isOwner")) isOwner = mObj.getBoolean("isOwner");
						if(userObj.has("name")) name = userObj.getString("name");
						if(userObj.has("profileImageUrl")) profileImageUrl = userObj.getString("profileImageUrl");
						if(userObj.has("userName")) userName = userObj.getString("userName");
						if(userObj.has("phone")) phoneNumber = userObj.getString("phone");
						if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
						members.add(new GroupMember(new Users(userId, name, userName, "", "", countryCode, phoneNumber, userStatus, "", profileImageUrl, "", userStatus), groupId, isOwner));
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

				groups.add(new Groups(members, groupId, channelId, groupName, groupIcon, chatClearedDate));
			}

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return groups;
	}

	/**
	 * Reads the wall posts from "data"."walls". Each post must have a "user" object, or the loop
	 * stops and the posts parsed so far are returned. Counts default to 0 and the liked and
	 * disliked flags to false.
	 */
	public static ArrayList<Walls> parseWalls(String response)
	{
		ArrayList<Walls> wallsList = new ArrayList<Walls>();
		
		try 
		{
			JSONObject dataObj = new JSONObject(response).getJSONObject("data");

			JSONArray dataArray = dataObj.getJSONArray("walls");
			for (int j = 0; j < dataArray.length(); j++) 
			{
				JSONObject jObj = dataArray.getJSONObject(j);
				JSONObject userObject = jObj.getJSONObject("user");
				String id = null, name = null,userName = null,profileImageUrl = null, userStatus = null, countryCode = null, phone = "";
				
				if(userObject.has("id")) id = userObject.getString("id");
				if(userObject.has("name")) name = userObject.getString("name");
				if(userObject.has("userName")) userName = userObject.getString("userName");
				if(userObject.has("phone")) phone = userObject.getString("phone");
				if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
				if(userObject.has("profileImageUrl")) profileImageUrl = userObject.getString("profileImageUrl");
				if(userObject.has("status")) userStatus = userObject.getString("status");
				// The author gets an empty channel id (null) and contact status "0"; wall authors
				// are not matched against the local contact list here.
				Users user = new Users(id, name, userName, "", "", countryCode, phone, userStatus, "", profileImageUrl, null, "0");

				String wallId = null, wallText = null, wallImage = null, date = null;
				int noOfLikes = 0, noOfDislikes = 0, noOfComments = 0;
				boolean isLiked = false, isDisliked = false;
				
				if(jObj.has("id")) wallId = jObj.getString("id");
				if(jObj.has("text")) wallText = jObj.getString("text");
				if(jObj.has("image")) wallImage = jObj.getString("image");
				if(jObj.has("noOfLikes")) noOfLikes = jObj.getInt("noOfLikes");
				if(jObj.has("noOfDislikes")) noOfDislikes = jObj.getInt("noOfDislikes");
				if(jObj.has("totalWallComments")) noOfComments = jObj.getInt("totalWallComments");
				if(jObj.has("createdAt")) date = jObj.getString("createdAt");
				if(jObj.has("liked")) isLiked = jObj.getBoolean("liked");
				if(jObj.has("disLiked")) isDisliked = jObj.getBoolean("disLiked");

				Walls walls = new Walls(wallId, wallText, wallImage, noOfLikes, noOfDislikes, noOfComments, user, date, isLiked, isDisliked);
				if(walls != null)
					wallsList.add(walls);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return wallsList;
	}

	/**
	 * Builds one wall post with its comments. The Walls object is created only after the whole
	 * comments array is parsed, so a missing "comments" array or a comment without a "user" object
	 * makes the method return null instead of a wall without comments.
	 */
	public static Walls parseWall(String response) 
	{
		Walls wall = null;
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		try 
		{
			JSONObject jObj = new JSONObject(response).getJSONObject("data");

			JSONObject userObject = jObj.getJSONObject("user");
			String id = null, name = null,userName = null,profileImageUrl = null, userStatus = "", countryCode = null, phone = "";
			if(userObject.has("id")) id = userObject.getString("id");
			if(userObject.has("name")) name = userObject.getString("name");
			if(userObject.has("userName")) userName = userObject.getString("userName");
			if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
			if(userObject.has("phone")) phone = userObject.getString("phone");
			if(userObject.has("profileImageUrl")) profileImageUrl = userObject.getString("profileImageUrl");
			if(userObject.has("status")) userStatus = userObject.getString("status");
			Users user = new Users(id, name, userName, "", "", countryCode, phone, userStatus, "", profileImageUrl, null, "0");


			String wallId = null, wallText = null, wallImage = null, date = null;
			int noOfLikes = 0, noOfDislikes = 0, noOfComments = 0;
			boolean isLiked = false, isDisliked = false;
			if(jObj.has("id")) wallId = jObj.getString("id");
			if(jObj.has("text")) wallText = jObj.getString("text");
			if(jObj.has("image")) wallImage = jObj.getString("image");
			if(jObj.has("noOfLikes")) noOfLikes = jObj.getInt("noOfLikes");
			if(jObj.has("noOfDislikes")) noOfDislikes = jObj.getInt("noOfDislikes");
			if(jObj.has("totalWallComments")) noOfComments = jObj.getInt("totalWallComments");
			if(jObj.has("createdAt")) date = jObj.getString("createdAt");
			if(jObj.has("liked")) isLiked = jObj.getBoolean("liked");
			if(jObj.has("disLiked")) isDisliked = jObj.getBoolean("disLiked");


			// "comments" is required here, while in parseWalls only a count, "totalWallComments",
			// is read. That count is taken from the server and is not checked against the size of
			// this array.
			JSONArray commentsArray = jObj.getJSONArray("comments");
			
			for (int j = 0; j < commentsArray.length(); j++) 
			{
				JSONObject commentObject = commentsArray.getJSONObject(j);
				String cId = null, cText = null, commentDate = null, userId = null, userFullname = null, muserName = null, userProfileImageUrl = null, commentUserStatus = null, commentPhone = "";
				int cnoOfLikes = 0, cnoOfDislikes = 0;
				boolean isCommentLiked = false, isCommentDisliked = false;
				
				if(commentObject.has("id")) cId = commentObject.getString("id");
				if(commentObject.has("comment")) cText = commentObject.getString("comment");
				if(commentObject.has("noOfLikes")) cnoOfLikes = commentObject.getInt("noOfLikes");
				if(commentObject.has("noOfDislikes")) cnoOfDislikes = commentObject.getInt("noOfDislikes");
				if(commentObject.has("createdAt")) commentDate = commentObject.getString("createdAt");
				if(commentObject.has("liked")) isCommentLiked = commentObject.getBoolean("liked");
				if(commentObject.has("disLiked")) isCommentDisliked = commentObject.getBoolean("disLiked");
				
				JSONObject commentUserObject = commentObject.getJSONObject("user");
				if(commentUserObject.has("id")) userId = commentUserObject.getString("id");
				if(commentUserObject.has("name")) userFullname = commentUserObject.getString("name");
				if(commentUserObject.has("userName")) muserName = commentUserObject.getString("userName");
				if(commentUserObject.has("profileImageUrl")) userProfileImageUrl = commentUserObject.getString("profileImageUrl");
				// A comment user without "phone" gets an empty string.
				if(commentUserObject.has("phone")) commentPhone = commentUserObject.getString("phone");
				if(jObj.has("countryCode")) countryCode = jObj.getString("countryCode");
				if(commentUserObject.has("status")) commentUserStatus = commentUserObject.getString("status");
				
				Users mUser = new Users(userId, userFullname, muserName, "", "", countryCode, commentPhone, commentUserStatus, "", userProfileImageUrl, null, "0");
				
				comments.add(new Comment(cId, cText, cnoOfLikes, cnoOfDislikes, mUser, commentDate, isCommentLiked, isCommentDisliked));
			}

			// setComments gets the list even when it is empty, so callers of a parsed wall always
			// get a comment list, never null.
			wall = new Walls(wallId, wallText, wallImage, noOfLikes, noOfDislikes, noOfComments, user, date, isLiked, isDisliked);
			wall.setComments(comments);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return wall;

	}
	
	/**
	 * Parses one comment under "data" with its author. A missing "user" object makes it return
	 * null. Unlike the comments in parseWall, the country code here is read from the comment's own
	 * user object.
	 */
	public static Comment parseComment(String response)
	{
		Comment comment = null;
		
		try 
		{
			JSONObject commentObject = new JSONObject(response).getJSONObject("data");
			
			String cId = null, cText = null, commentDate = null, userId = null, userFullname = null, muserName = null, userProfileImageUrl = null, commentUserStatus = "", countryCode = null, phone = "";
			int cnoOfLikes = 0, cnoOfDislikes = 0;
			boolean isCommentLiked = false, isCommentDisliked = false;
			
			if(commentObject.has("id")) cId = commentObject.getString("id");
			if(commentObject.has("comment")) cText = commentObject.getString("comment");
			if(commentObject.has("noOfLikes")) cnoOfLikes = commentObject.getInt("noOfLikes");
			if(commentObject.has("noOfDislikes")) cnoOfDislikes = commentObject.getInt("noOfDislikes");
			if(commentObject.has("createdAt")) commentDate = commentObject.getString("createdAt");
			if(commentObject.has("liked")) isCommentLiked = commentObject.getBoolean("liked");
			if(commentObject.has("disLiked")) isCommentDisliked = commentObject.getBoolean("disLiked");
			
			JSONObject commentUserObject = commentObject.getJSONObject("user");
			if(commentUserObject.has("id")) userId = commentUserObject.getString("id");
			if(commentUserObject.has("name")) userFullname = commentUserObject.getString("name");
			if(commentUserObject.has("userName")) muserName = commentUserObject.getString("userName");
			if(commentUserObject.has("phone")) phone = commentUserObject.getString("phone");
			if(commentUserObject.has("countryCode")) countryCode = commentUserObject.getString("countryCode");
			if(commentUserObject.has("profileImageUrl")) userProfileImageUrl = commentUserObject.getString("profileImageUrl");
			if(commentUserObject.has("status")) commentUserStatus = commentUserObject.getString("status");

			Users mUser = new Users(userId, userFullname, muserName, "", "", countryCode, phone, commentUserStatus, "", userProfileImageUrl, null, "0");

			comment = new Comment(cId, cText, cnoOfLikes, cnoOfDislikes, mUser, commentDate, isCommentLiked, isCommentDisliked);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return comment;
	}

	/**
	 * Maps each "data" element to a Region of id, country name and "country_code". Missing keys
	 * give null fields, and a failure ends the list early.
	 */
	public static ArrayList<Region> parseRegions(String response) 
	{
		ArrayList<Region> list = new ArrayList<Region>();
		
		try 
		{
			JSONArray dataArray = new JSONObject(response).getJSONArray("data");
			
			for (int j = 0; j < dataArray.length(); j++) 
			{
				JSONObject jObj = dataArray.getJSONObject(j);
				String id = null, name = null, code = null;
				
				if(jObj.has("id")) id = jObj.getString("id");
				if(jObj.has("country")) name = jObj.getString("country");
				if(jObj.has("country_code")) code = jObj.getString("country_code");
				
				Region region = new Region(id, name, code);
				list.add(region);
			}
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return list;
	}

	
	/**
	 * Reuses Region for languages, filled from "language" and "language_code". ParseUserData
	 * builds the stored language from these same keys, so the two must match.
	 */
	public static ArrayList<Region> parseLanguages(String response) 
	{
		ArrayList<Region> list = new ArrayList<Region>();
		
		try 
		{
			JSONArray dataArray = new JSONObject(response).getJSONArray("data");
			
			for (int j = 0; j < dataArray.length(); j++) 
			{
				JSONObject jObj = dataArray.getJSONObject(j);
				String id = null, name = null, code = null;
				
				if(jObj.has("id")) id = jObj.getString("id");
				if(jObj.has("language")) name = jObj.getString("language");
				if(jObj.has("language_code")) code = jObj.getString("language_code");
				
				Region region = new Region(id, name, code);
				list.add(region);
			}
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return list;
		
	}
	
	/**
	 * Unlike the other parsers, this expects the whole response to be a bare JSON array. Both
	 * fields are read as strings, so adsCount is not checked to be a number here.
	 */
	public static ArrayList<Ads> parseAdsClickHistory(Context context, String response)
	{
		// Prints the raw response to standard output on every call.
		System.out.println("Print ads response : "+response);
		ArrayList<Ads> list = new ArrayList<Ads>();
		
		try 
		{
			JSONArray  dataArray=new JSONArray(response);
			for (int j = 0; j < dataArray.length(); j++) 
			{
				JSONObject jObj = dataArray.getJSONObject(j);
				String creationDate = null, adsCount = null;
				
				if(jObj.has("creationDate")) creationDate = jObj.getString("creationDate"); 
				if(jObj.has("adsCount")) adsCount = jObj.getString("adsCount"); 
				
				Ads adsObject = new Ads(creationDate, adsCount);
				list.add(adsObject);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return  list;
	}

	/**
	 * Reads contacts from the "data" array only when "httpStatus" is 200; any other status returns
	 * an empty list. Each element takes one of two forms: an entry holding a "contactUser" object,
	 * or a plain entry with id, name and "phoneNumber".
	 */
	public static ArrayList<Users> ParseUserContacts(Context context, String response)
	{
		ArrayList<Users> list = new ArrayList<Users>();

		try 
		{
			JSONObject jObj = new JSONObject(response);
			int httpStatus = jObj.getInt("httpStatus");
			
			if(httpStatus == HttpURLConnection.HTTP_OK)
			{
				JSONArray jsonArray = jObj.getJSONArray("data");
				for(int i = 0; i < jsonArray.length(); i++)
				{
					String userId = null, name = null, phone = null, userName = null, contactStatus = "1", gender = null, countryCode = null,  wallPostPermission = null, profileImageUrl = null, channelId = null, userStatus = null, countryId = null;
					
					String phoneNumber = null;
					
					JSONObject mObj = jsonArray.getJSONObject(i);
					// When a "contactUser" is present, its fields fill the Users object, and the
					// outer entry's "status" overrides the default contact status of "1".
					if(mObj.has("contactUser"))
					{
						JSONObject mObject = mObj.getJSONObject("contactUser");
						if(mObject.has("id")) userId = mObject.getString("id");
						if(mObject.has("name")) name = mObject.getString("name");
						if(mObject.has("userName")) userName = mObject.getString("userName");
						if(mObject.has("wallPostPermission")) wallPostPermission = mObject.getString("wallPostPermission");
						if(mObject.has("gender")) gender = mObject.getString("gender");
						if(mObject.has("countryCode")) countryCode = mObject.getString("countryCode");
						if(mObject.has("phone")) phone = mObject.getString("phone");
						if(mObject.has("profileImageUrl")) profileImageUrl = mObject.getString("profileImageUrl");
						if(mObject.has("status")) userStatus = mObject.getString("status");
						if(mObject.has("country"))
						{
							JSONObject mJsonObj = mObject.getJSONObject("country");
							if(mJsonObj.has("id")) countryId = mJsonObj.getString("id");
						}

						// The channel id joins the local user's id with the contact's id, the same
						// way ParseContact and ParseUsers build theirs.
						channelId = AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context), userId);
						if(mObj.has("status")) contactStatus = mObj.getString("status");

						Users mUser = new Users(userId, name, userName, wallPostPermission, gender, countryCode, phone, userStatus, countryId, profileImageUrl, channelId, contactStatus);
						list.add(mUser);
					}
					else 
					{
						// A plain entry has no user name or channel, so only id, name and phone
						// number are set, and its contact status is always "1".
						if(mObj.has("id"))
							userId = mObj.getString("id");
						if(mObj.has("name"))   
							name = mObj.getString("name");
						if(mObj.has("phoneNumber")) 
							phoneNumber = mObj.getString("phoneNumber");

						Users mUser = new Users(userId, name, null, null, null, null, phoneNumber, null, null, null, null, "1");
						list.add(mUser);
					}
						
				}
			} 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Builds notification rows from "data"."userNotifications" when "httpStatus" is 200. Each
	 * row's sender, wall id, image flag and read state are optional. The numeric "type" becomes a
	 * string key that callers must know.
	 */
	public static ArrayList<WallNotification> parseWallNotifications(Context context, String result)
	{
		ArrayList<WallNotification> wallNotifications = new ArrayList<WallNotification>();
		
		try 
		{
			JSONObject jObj = new JSONObject(result);
			int httpStatus = jObj.getInt("httpStatus");
			if(httpStatus == HttpURLConnection.HTTP_OK)
			{
				JSONArray jsonArray = jObj.getJSONObject("data").getJSONArray("userNotifications");
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject mObj = jsonArray.getJSONObject(i);
					String wallId =  null, wallText = null, createdAt = null;
					Users user = null;
					boolean haveImage = false, isReaded = false;
					
					if(mObj.has("fromUser"))
					{
						JSONObject userObject = mObj.getJSONObject("fromUser");
						String userId = null, name = null,userName = null,profileImageUrl = null, gender = null;
						if(userObject.has("id")) userId = userObject.getString("id");
						if(userObject.has("name")) name = userObject.getString("name");
						if(userObject.has("userName")) userName = userObject.getString("userName");
						if(userObject.has("profileImageUrl")) profileImageUrl = userObject.getString("profileImageUrl");
						if(userObject.has("gender")) gender = userObject.getString("gender");
						// Only id, name, user name, picture and gender are taken for the sender,
						// and every other Users field is null, including the contact status.
						user = new Users(userId, name, userName, null, gender, null, null, null, null, profileImageUrl, null, null);

					}
					
					if(mObj.has("wall")) 
					{
						JSONObject wallObject = mObj.getJSONObject("wall");
						// If a "wall" object is present, its "id" is required: a missing id throws
						// and ends the whole list, so the rows before it are all that is returned.
						wallId = wallObject.getString("id");
						if(wallObject.has("image")) 
						{
							// An image counts only when the value is a non-empty string; an empty
							// string leaves haveImage false.
							if(wallObject.getString("image") != null && !wallObject.getString("image").isEmpty())
								haveImage = true;
						}
					}
					
					if(mObj.has("isRead"))
					{
						isReaded = mObj.getBoolean("isRead");
					}
					
					if(mObj.has("type")) 
					{
						// The types map 1 to "wallPosted", 2 to "commentPostedForWall", 3 to
						// "wallLiked" and 4 to "walldisLiked". Any other number, or a missing
						// "type", leaves wallText null.
						int type = mObj.getInt("type");
						if(type == 1)
						{
							wallText = "wallPosted";
						}
						else if(type == 2)
						{
							wallText = "commentPostedForWall";
						}
						else if(type == 3)
						{
							wallText = "wallLiked";
						}
						else if(type == 4)
						{
							wallText = "walldisLiked";
						}
					}
					if(mObj.has("createdAt"))
					{
						createdAt = mObj.getString("createdAt");
					}
					
					
					// createdAt is null when the row has no "createdAt", and it is passed to
					// getTimeAgo as it is.
					wallNotifications.add(new WallNotification(wallId, wallText, haveImage, isReaded, AppUtils.getTimeAgo(context, createdAt), user));
				}
			} 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return wallNotifications;
	}

	/**
	 * Always returns a WalletTransaction, never null. If "httpStatus" is missing or not 200, the
	 * object is returned without the balance or history set here. Otherwise the balance is set
	 * first, and the history is set only after every entry parses.
	 */
	public static WalletTransaction parseWalletTransaction(String result) 
	{
		WalletTransaction walletTransaction = new WalletTransaction();
		
		try 
		{
			JSONObject jObj = new JSONObject(result);
			int httpStatus = jObj.getInt("httpStatus");
			if(httpStatus == HttpURLConnection.HTTP_OK)
			{
				// The balance is stored before the history is read, so a failure in the history
				// still leaves the balance set, while the history list is never set.
				double currentBalance = jObj.getJSONObject("data").getDouble("currentBalance");
				walletTransaction.setCurrentBalance(currentBalance);
				JSONArray jsonArray = jObj.getJSONObject("data").getJSONArray("walletTransactionHistory");
				ArrayList<WalletTransactionHistory> walletTransactionHistories = new ArrayList<WalletTransactionHistory>();
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject mObj = jsonArray.getJSONObject(i);
					String action = null, comment = null, date = null, transactionAction = null;
					// Amounts default to 0 and subscriptionId to 0. A row that only adds money,
					// for example, reports amountDeducted as 0.
					double amountDeducted = 0, amountAdded = 0;
					int subscriptionId = 0;
					Users user = null;
					if(mObj.has("action"))
						action = mObj.getString("action");
					if(mObj.has("comment"))
						comment = mObj.getString("comment");
					if(mObj.has("date"))
						date = mObj.getString("date");
					if(mObj.has("transactionAction"))
						transactionAction = mObj.getString("transactionAction");
					if(mObj.has("amountDeducted"))
						amountDeducted = mObj.getDouble("amountDeducted");
					if(mObj.has("amountAdded"))
						amountAdded = mObj.getDouble("amountAdded");
					if(mObj.has("subscriptionId"))
						subscriptionId = mObj.getInt("subscriptionId");
					
					// A row without "fromUser" keeps user as null, so code reading the history
					// must handle a missing sender.
					if(mObj.has("fromUser"))
					{
						JSONObject userObject = mObj.getJSONObject("fromUser");
						String userId = null, name = null,userName = null,profileImageUrl = null, gender = null;
						if(userObject.has("id")) userId = userObject.getString("id");
						if(userObject.has("name")) name = userObject.getString("name");
						if(userObject.has("userName")) userName = userObject.getString("userName");
						if(userObject.has("profileImageUrl")) profileImageUrl = userObject.getString("profileImageUrl");
						if(userObject.has("gender")) gender = userObject.getString("gender");
						user = new Users(userId, name, userName, null, gender, null, null, null, null, profileImageUrl, null, null);
					}
					
					walletTransactionHistories.add(new WalletTransactionHistory(action, comment, date, transactionAction, amountDeducted, amountAdded, subscriptionId, user));
				}
				walletTransaction.setWalletTransactionHistory(walletTransactionHistories);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return walletTransaction;
	}
}
