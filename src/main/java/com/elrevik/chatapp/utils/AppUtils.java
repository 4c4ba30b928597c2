/*
 * Gathers stateless static helpers for connectivity checks, date parsing and relative-time text,
 * one-to-one channel ids, image loading, bitmap blurring, foreground detection, SMS invites and
 * launcher badges. The class holds no mutable state; its only fields are constants. The string
 * form of getTimeAgo first parses the server text with getDate, then shifts the device clock by a
 * value read from LocalDB before both overloads share timeAgo for the bucketed wording. The SMS
 * invite text also depends on LocalDB, which supplies the share link when one is stored.
 */
package com.elrevik.chatapp.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.imageloader.ImageLoader;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.branch.referral.Branch;

/**
 * Static helpers shared by the screens: network state, dates, channel ids, images and invites.
 */
public class AppUtils {

    /**
     * Format of every date the server sends, in UTC.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Millisecond units used by timeAgo's buckets; the long literal keeps DAY (86,400,000) in long
     * arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * One-to-one channel id; both parties get the same id whatever the order of the two user ids.
     */
    public static String creatChannelId(String userId1, String userId2) {
        // String.valueOf turns a null id into the text "null" instead of throwing, so a null still
        // yields an id.
        String id1 = String.valueOf(userId1);
        String id2 = String.valueOf(userId2);
        // Ordering is lexicographic, not numeric: ids "7" and "12" compare as "12" < "7", giving
        // "12_7" for either argument order.
        return id1.compareTo(id2) <= 0 ? id1 + "_" + id2 : id2 + "_" + id1;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLastActivityInStack(Activity activity) {
        return activity.isTaskRoot();
    }

    public static boolean validateUsername(String username) {
        // The + quantifier requires at least one character, so an empty string is rejected along
        // with null and any character outside letters, digits, dot and underscore.
        return username != null && username.matches("[A-Za-z0-9._]+");
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Referrer username from the Branch link the app was installed from, or null.
     */
    public static String getReferrer(Context context) {
        Branch branch = Branch.getInstance();
        if (branch == null) {
            return null;
        }
        JSONObject params = branch.getFirstReferringParams();
        // The has check plus the null fallback in optString mean a link without this key yields
        // null rather than an empty string.
        if (params == null || !params.has("referrerUser")) {
            return null;
        }
        return params.optString("referrerUser", null);
    }

    /**
     * Parses a server date ("yyyy-MM-dd HH:mm:ss", UTC); null when the text is null or not a date.
     */
    public static Date getDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps digit parsing independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            // Without UTC the parse would use the device zone and shift every server time by the
            // local offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date);
        } catch (Exception e) {
            Log.e("AppUtils", "getDate " + date + ": " + e.getMessage());
            return null;
        }
    }

    public static String convertTOStringDateTime(Date date) {
        if (date == null) {
            return "";
        }
        // The output uses the device's default zone and locale, so the same Date renders
        // differently per device.
        return new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault()).format(date);
    }

    /**
     * "x ago" text for a server date string; "" when it cannot be parsed.
     */
    public static String getTimeAgo(Context context, String date) {
        Date d = getDate(date);
        if (d == null) {
            return "";
        }
        // The device clock minus the value LocalDB returns is passed as "now", so server
        // timestamps are compared against that adjusted time rather than the raw device clock.
        long serverNow = System.currentTimeMillis() - LocalDB.getInstance().getTImeDifference(context);
        return timeAgo(context, d.getTime(), serverNow);
    }

    /**
     * "x ago" text for a time in epoch milliseconds.
     */
    public static String getTimeAgo(Context context, long time) {
        // This overload uses the raw device clock with no LocalDB adjustment.
        return timeAgo(context, time, System.currentTimeMillis());
    }

    private static String timeAgo(Context context, long time, long now) {
        // A time in the future gives a negative diff, which falls into the first bucket and reads
        // as "just now".
        long diff = now - time;
        if (diff < MINUTE) {
            return context.getString(R.string.time_just_now);
        } else if (diff < 2 * MINUTE) {
            return context.getString(R.string.time_a_minute_ago);
        } else if (diff < HOUR) {
            // Buckets are half-open on the upper bound: a diff of 150,000 ms is not below 2
            // minutes (120,000) but is below an hour, so it prints 150,000 / 60,000 = 2 minutes
            // via integer division.
            return context.getString(R.string.time_minutes_ago, diff / MINUTE);
        } else if (diff < 2 * HOUR) {
            return context.getString(R.string.time_an_hour_ago);
        } else if (diff < DAY) {
            return context.getString(R.string.time_hours_ago, diff / HOUR);
        } else if (diff < 2 * DAY) {
            return context.getString(R.string.time_yesterday);
        } else if (diff < 7 * DAY) {
            return context.getString(R.string.time_days_ago, diff / DAY);
        }
        // Seven days or more switches from relative text to an absolute date.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        // Both loaders share one ImageLoader instance configured with the contact avatar; this one
        // shows the generic placeholder while loading.
        ImageLoader.getInstance(context, R.mipmap.avatar_contact).displayImage(url, imageView, R.mipmap.placeholder_icon);
    }

    public static void loadUserImage(Context context, ImageView imageView, String url) {
        // This variant uses the contact avatar as its per-image placeholder as well.
        ImageLoader.getInstance(context, R.mipmap.avatar_contact).displayImage(url, imageView, R.mipmap.avatar_contact);
    }

    /**
     * Blurred copy of the bitmap (scaled down, box-blurred, scaled back up); null for null.
     */
    public static Bitmap fastblur(Bitmap sentBitmap) {
        if (sentBitmap == null) {
            return null;
        }
        int width = sentBitmap.getWidth();
        int height = sentBitmap.getHeight();
        // Downscaling by 8 (100×80 becomes 12×10) cuts the blur work; Math.max keeps each side at
        // least 1 pixel for tiny inputs.
        int w = Math.max(1, width / 8);
        int h = Math.max(1, height / 8);
        // The copy yields a mutable ARGB_8888 bitmap, which setPixels below requires.
        Bitmap small = Bitmap.createScaledBitmap(sentBitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pix = new int[w * h];
        // Results go to a separate array so each average reads only unblurred source pixels.
        int[] out = new int[w * h];
        small.getPixels(pix, 0, w, 0, 0, w, h);
        int radius = 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Neighbour coordinates are clamped to the edge, so border pixels repeat
                        // and n is always 25 for the 5×5 window.
                        int xx = Math.min(w - 1, Math.max(0, x + dx));
                        int yy = Math.min(h - 1, Math.max(0, y + dy));
                        int p = pix[yy * w + xx];
                        // The unsigned shift keeps alpha in 0–255; a signed shift would
                        // sign-extend opaque pixels to a negative value.
                        a += (p >>> 24);
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                // Each channel sum is at most 25 × 255, so the int sums never overflow and each
                // average fits back in 8 bits.
                out[y * w + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        small.setPixels(out, 0, w, 0, 0, w, h);
        // Scaling the small blurred bitmap back to the original size smooths it further through
        // bilinear filtering.
        return Bitmap.createScaledBitmap(small, width, height, true);
    }

    /**
     * True when none of the app's processes is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // A null process list, including a missing ActivityManager, falls through to true, so the
        // app is treated as in the background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes at foreground importance are checked, and only those listing this
                // app's package count.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Opens the SMS composer to the number with the app invite text.
     */
    public static void sendSMS(Context context, String phone) {
        String shareUrl = LocalDB.getInstance().getAppShareUrl(context);
        String appName = context.getString(R.string.app_name);
        // A null or empty share URL selects the invite text that has no link.
        String text = shareUrl != null && !shareUrl.isEmpty()
                ? context.getString(R.string.invite_sms_text, appName, shareUrl)
                : context.getString(R.string.invite_sms_text_no_link, appName);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", text);
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("AppUtils", "sendSMS: no SMS app " + e.getMessage());
        }
    }

    /**
     * Sets the unread count on the launcher icon, for launchers that listen to the badge broadcast (0 clears it).
     */
    public static void updateLauncherIconBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // With no launch intent for the package, the class name extra is sent as null while the
        // count and package are still broadcast.
        intent.putExtra("badge_count_class_name", component == null ? null : component.getClassName());
        context.sendBroadcast(intent);
        Log.d("AppUtils", "launcher badge " + count);
    }
}
