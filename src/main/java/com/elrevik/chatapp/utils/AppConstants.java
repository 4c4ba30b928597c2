/*
 * Holds the app's shared constants as interface fields, which Java makes public static final: REST
 * endpoint URLs, chat server settings, status and message-type codes, request codes, storage
 * paths, and push and transaction labels. Every URL is built by string concatenation from BASE_URL
 * when the interface is first initialized, so the values are fixed from then on.
 */
package com.elrevik.chatapp.utils;

import android.os.Environment;

public interface AppConstants {

    /******************API URLS ************************/
    String BASE_URL = System.getProperty("chatapp.baseUrl", "https://203.0.113.10/rest/");
    String SIGNUP_URL = BASE_URL + "authenticate/signup";
    String LOGIN_URL = BASE_URL + "authenticate";
    String EDIT_USER_NAME_URL = BASE_URL + "user";
    /**
     * A trailing slash, as here and in ADD_GROUP_IMAGE, SEARCH_USER_URL, INVITE_USER and
     * GET_USER_PROFILE, leaves room for the caller to append a path segment.
     */
    String CONTACT_ACCEPT_REJECT = BASE_URL + "contacts/acceptReject/";
    String GET_ALL_USER_CONTACTS_URL = BASE_URL + "user/contact";
    String EDIT_USER_PIC_URL = BASE_URL + "user/profileImage";
    String EDIT_USER_PASS_URL = BASE_URL + "user/changeUserPassword";
    String ADD_NEW_GROUP = BASE_URL + "group";
    String ADD_GROUP_IMAGE = BASE_URL + "group/image/";
    String ADD_CONTACTS_URL = BASE_URL + "contacts";
    String SEARCH_USER_URL = BASE_URL + "user/searchContact/";
    /**
     * Built on ADD_CONTACTS_URL rather than BASE_URL, giving BASE_URL + contacts/cancel.
     */
    String CANCEL_REQUEST_URL = ADD_CONTACTS_URL + "/cancel";

    String GET_WALLET_IMB_OMB_HISTORY = BASE_URL + "wallet/ImbOmbHistory";
    String GET_WALLET_SUBS_TRANSFER = BASE_URL + "wallet/subscriptionAndTransferHistory";
    String GET_WALLET_SUBS_COM_HISTORY = BASE_URL + "wallet/subscriptionCommissionHistory";
    String GET_WALLET_INTRO_HISTORY = BASE_URL + "wallet/introducerHistory";
    String INVITE_USER = BASE_URL + "contacts/invite/";

    /**
     * WallNotificationFragment appends startIndex and count query parameters to this URL for each
     * page.
     */
    String GET_USER_NOTIFICATION = BASE_URL + "user/getNotification";
    String ADD_INTROCUCER = BASE_URL + "user/addIntroducer";
    String GET_USER_PROFILE = BASE_URL + "user/";
    String GET_COUNTRIES = BASE_URL + "country";
    String GET_LANGUAGES = BASE_URL + "language";
    String UPDATE_SETTINGS = BASE_URL + "userSettings";
    String GET_ADMIN_DATA = BASE_URL + "adminControl";
    String GET_WALLET_HISTORY = BASE_URL + "user/walletHistory";
    String GET_WALLS = BASE_URL + "wall";
    String USER_SUBSCRIBE = BASE_URL + "user/subscribe";
    String USER_TRANSFER_CREDITS = BASE_URL + "user/transferCredits";

    /**
     * Ends with an open timezone query parameter, so callers must append its value.
     */
    String ADS_CLICKED = BASE_URL + "user/adsClickHistory?timezone=";
    String HIT_ADMOB = BASE_URL + "user/ads";
    String UPLOAD_WALL_IMAGE = BASE_URL + "imageUpload";

    String USER_RESEND_OTP = BASE_URL + "user/resendOTP";
    String USER_VERIFY_OTP = BASE_URL + "user/verifyOTP";
    String USER_FORGET_PASSWORD = BASE_URL + "user/forgotPassword";
    String USER_LOGOUT = BASE_URL + "user/logout";

    /********************App Constants*********************/
    String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * The chat server host is read from the chatapp.xmppDomain system property, with the literal
     * as fallback. ChatSocketManager passes it with XMPP_PORT to ChatClientManager.initChatClient.
     */
    String XMPP_DOMAIN = System.getProperty("chatapp.xmppDomain", "203.0.113.10");
    /**
     * 5222 is the standard XMPP client port.
     */
    int XMPP_PORT = 5222;

    /**
     * Transfer-state labels for media files, kept as distinct strings.
     */
    String MEDIA_FILE_UPLOAD_STATUS_DOWNLOADING = "media_status_downloading";
    String MEDIA_FILE_UPLOAD_STATUS_DOWNLOADED = "media_status_downloaded";
    String MEDIA_FILE_UPLOAD_STATUS_UPLOADING = "media_status_uploading";
    String MEDIA_FILE_UPLOAD_STATUS_UPLOADED = "media_status_uploaded";
    String MEDIA_FILE_UPLOAD_STATUS_DOWNLOAD_FAIL = "media_status_download_fail";
    String MEDIA_FILE_UPLOAD_STATUS_UPLOAD_FAIL = "media_status_upload_fail";

    String MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O = "NewVoiceMessageO2O";
    String MESSAGE_TYPE_NEW_MESSAGE_O2O = "NewMessageO2O";
    String MESSAGE_TYPE_NEW_MESSAGE_GROUP = "NewMessageGroup";
    String MESSAGE_TYPE_NEW_VOICE_MESSAGE_GROUP = "NewVoiceMessageGroup";
    String MESSAGE_TYPE_GROUP_CREATED = "GroupCreated";
    String MESSAGE_TYPE_GROUP_UPDATED = "GroupUpdated";
    String MESSAGE_TYPE_GROUP_IMAGE_UPDATED = "GroupImageUpdated";
    String MESSAGE_TYPE_GROUP_DELETED = "GroupDeleted";
    String MESSAGE_TYPE_MEMBER_REMOVED = "MemberRemoved";
    /**
     * The value is MakeFriendAdmin, not a name matching the constant, so anything matching on it
     * must use this value.
     */
    String MESSAGE_TYPE_OWNER_CHANGED = "MakeFriendAdmin";
    String MESSAGE_TYPE_MEMBER_LEFT = "MemberLeft";
    String MESSAGE_TYPE_MEMBER_ADDED = "NewMemberAdded";

    /**
     * Broadcast action strings handed to ChatClientManager.initChatClient in ChatSocketManager.
     */
    String XMPP_ACTION = "com.elrevik.allchat.veesdk.receiver.veeChatSdkNotify";
    String XMPP_MESSAGE_UPDATE_ACTION = "com.elrevik.allchat.veesdk.receiver.veeChatSdkMessageUpdateNotify";
    String AMAZON_S3_COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    String AMAZON_S3_BUCKET_NAME = "allchatvoicemessages";

    String DB_EMPTY = "EMPTY#GROUP";

    /**
     * Contact states are numeric strings rather than ints, so comparisons must use equals on these
     * values.
     */
    String CONTACT_STATUS_NONE = "0";
    String CONTACT_STATUS_ACCEPTED = "1";
    String CONTACT_STATUS_REJECTED = "2";
    String CONTACT_STATUS_SUGGESTED = "3";
    String CONTACT_STATUS_PENDING_FROM_OTHER = "4";
    String CONTACT_STATUS_PENDING = "5";
    String CONTACT_STATUS_DELETED_FROM_OTHER = "7";
    String CONTACT_STATUS_INVITED = "8";
    String CONTACT_STATUS_REJECTED_BY_ME = "9";

    /**
     * Request codes for permission, scan and gallery results; each value is distinct so a result
     * callback can tell them apart.
     */
    int REQUEST_CODE_CAMERA_PERMISSION = 1;
    int REQUEST_CODE_CONTACT_PERMISSION = 2;
    int REQUEST_CODE_QR_SCAN = 3;
    int REQUEST_CODE_STORAGE_PERMISSION = 4;
    int GALLERY_REQUEST_CODE = 101;

    /**
     * Evaluated once when the interface loads, from the external storage root. The voice paths end
     * in a slash so that AudioPlayer can append a file name directly.
     */
    String ALL_CHAT_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/AllChat";
    String REC_VOICE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/AllChat/Voice/";
    String SENT_VOICE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/AllChat/Voice/Sent/";

    /**
     * Push subject values; several constant names shorten their value, for example
     * PUSH_SUB_WALL_ADDED is wallPosted.
     */
    String PUSH_SUB_FREE_TO_FREE_INTRO = "FreeToFreeToIntroducer";
    String PUSH_SUB_FREE_TO_PAID_INTRO = "FreeToPaidToIntroducer";
    String PUSH_SUB_FREE_TO_FREE_REF = "FreeToFreeToReferral";
    String PUSH_SUB_FREE_TO_PAID_REF = "FreeToPaidToReferral";
    String PUSH_SUB_CONTACT_SIGN_UP = "contactSignUp"; // when contact signs-up
    String PUSH_SUB_CONTACT_ADD_REQ = "contactAddRequest"; // when contact request send for add friend
    String PUSH_SUB_FRIEND_REQ_ACCEPTED = "friendRequestAccepted"; // friend request accepted
    String PUSH_SUB_FRIEND_REQ_REJECTED = "friendRequestRejected"; // friend request rejected
    String PUSH_SUB_WALL_LIKE = "wallLiked"; // wall Like
    String PUSH_SUB_WALL_DISLIKE = "walldisLiked"; // wall DisLiked
    String PUSH_SUB_WALL_COMMENT = "commentPostedForWall";//comment posted for wall
    String PUSH_SUB_WALL_ADDED = "wallPosted"; // wall added
    String PUSH_SUB_WALLET_AMOUNT_ADDED = "walletAmountAdded"; // wallet amount added
    String PUSH_SUB_WALLET_AMOUNT_DEDUCTED = "walletAmountDeducted"; // wallet amount deducted
    String PUSH_SUB_SUBS_GET_EXPIRED = "subscriptionGettingExpired"; // Subscription getting expired
    String PUSH_SUB_WALLET_COMMISSION_ADDED = "subscriptionWalletCommisionAdded"; // Wallet Commission Added
    String PUSH_SUB_WALLET_COMMISSION_MISSED = "subscriptionWalletCommisionMissed"; // Wallet Commission Missed
    String PUSH_SUB_SUBS_IMB_OMB = "imbOmbCreditEarned"; // imb omb credit

    /**
     * Transaction action and type labels as uppercase strings.
     */
    String TRANSACTION_ACTION_ADD_MONEY_REQUEST = "ADD_MONEY_REQUEST";
    String TRANSACTION_ACTION_CREDIT_TRANSFER = "CREDIT_TRANSFER";
    String TRANSACTION_ACTION_SUBSCRIBE = "SUBSCRIBE";
    String TRANSACTION_TYPE_CREDIT = "CREDIT";
    String TRANSACTION_TYPE_DEBIT = "DEBIT";
    String TRANSACTION_ACTION_SUBSCRIPTION_COMMISION = "SUBSCRIPTION_COMMISION";
    String TRANSACTION_ACTION_ADDED_AS_INTRODUCER = "ADDED_AS_INTRODUCER";
    String TRANSACTION_ACTION_MESSAGE_INCOMING = "MESSAGE_INCOMING";
    String TRANSACTION_ACTION_MESSAGE_OUTGOING = "MESSAGE_OUTGOING";

}
