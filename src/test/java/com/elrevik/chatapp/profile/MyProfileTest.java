/*
 * Tests the own-profile screen against the live server. It checks that the screen shows
 * server-side fields, that edit dialogs send changes the server then holds, and that invalid edits
 * are refused with toasts or an error alert. It also checks that a picked and cropped picture is
 * uploaded and shown. Server-side checks go through server, which signs in with its own name and
 * password rather than the app's token. The static text and dialog helpers are shared with the
 * other profile tests.
 */
package com.elrevik.chatapp.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.dashboard.DashboardTest;
import com.elrevik.chatapp.ui.activities.ImageViewActivity;
import com.elrevik.chatapp.ui.activities.MyProfileActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.elrevik.chatapp.dashboard.DashboardTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileTest extends AppTestCase {

    /**
     * Opens the profile from the dashboard's edit_profile button and returns after the latest
     * alert closes, which marks the end of the GET user load. The controller is returned so that a
     * test can drive pause and resume.
     */
    private ActivityController<MyProfileActivity> openProfile(String me) {
        login(me).findViewById(R.id.edit_profile).performClick();
        ActivityController<MyProfileActivity> profile = screen(MyProfileActivity.class);
        TestEnv.waitUntil("GET user", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return profile;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The showing alert with this title, once the app has opened it. */
    static AlertDialog dialog(Activity activity, int titleRes) {
        // String.valueOf turns a missing title into the text "null", so the check stays false
        // until an alert with the wanted title is the latest one.
        TestEnv.waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(titleRes).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Searches depth-first and returns the first EditText in the tree, or null if there is none.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Types into the dialog's first input field and presses the positive button. The dialog must
     * contain an EditText.
     */
    private static void submit(AlertDialog dialog, String value) {
        input(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Signs in with the given credentials, takes data.authToken from the reply and returns data
     * from GET user. A success therefore also proves that the server accepts that password.
     */
    private static JSONObject server(String userName, String password) throws Exception {
        String token = new JSONObject(http("POST", "authenticate", null, new JSONObject().put("userName", userName)
                .put("password", password).toString())).getJSONObject("data").getString("authToken");
        return new JSONObject(http("GET", "user", token, null)).getJSONObject("data");
    }

    @Test
    public void profileShowsServerDataAndEditsReachIt() throws Exception {
        String me = withIntroducer("prof");
        // Status and two ad clicks are set on the server before the screen opens, so the screen
        // must show "Busy" and a count of "2" from its own load.
        http("PUT", "user", tokenOf(me), new JSONObject().put("status", "Busy").toString());
        http("POST", "user/ads", tokenOf(me), "{}");
        http("POST", "user/ads", tokenOf(me), "{}");
        MyProfileActivity profile = openProfile(me).get();
        assertEquals("Name " + me, text(profile, R.id.textView_name));
        assertEquals(me, text(profile, R.id.textView_id));
        assertEquals(profile.getString(R.string.male), text(profile, R.id.textView_gender));
        assertEquals("India", text(profile, R.id.textView_region));
        assertEquals("Busy", text(profile, R.id.textView_whats_up));
        assertEquals("2", text(profile, R.id.textView_count));

        profile.findViewById(R.id.rl_name).performClick();
        // Each edit goes through its titled dialog, and the test waits for the new value on screen
        // before starting the next edit.
        submit(dialog(profile, R.string.hint_name), "Neo Name");
        TestEnv.waitUntil("the new name", () -> "Neo Name".equals(text(profile, R.id.textView_name)));
        profile.findViewById(R.id.rl_whats_up).performClick();
        submit(dialog(profile, R.string.whats_up_hint), "At work");
        TestEnv.waitUntil("the new status", () -> "At work".equals(text(profile, R.id.textView_whats_up)));

        profile.findViewById(R.id.rl_gender).performClick();
        // The gender choice opens in a window of its own. The last root name is the newest window,
        // and its first ListView holds the options; position 1 is expected to give female.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        ListView genders = (ListView) findList(windows.getRootView(roots[roots.length - 1]));
        genders.performItemClick(null, 1, genders.getItemIdAtPosition(1));
        TestEnv.waitUntil("the new gender", () -> profile.getString(R.string.female).equals(text(profile, R.id.textView_gender)));

        profile.findViewById(R.id.rl_region).performClick();
        shadowOf(dialog(profile, R.string.hint_region)).clickOnItem(4);
        TestEnv.waitUntil("the new region", () -> "France".equals(text(profile, R.id.textView_region)));

        // The server holds gender as the lowercase "female", while the screen shows the localized
        // female string.
        JSONObject user = server(me, PASSWORD);
        assertEquals("Neo Name", user.getString("name"));
        assertEquals("At work", user.getString("status"));
        assertEquals("female", user.getString("gender"));
        assertEquals("France", user.getJSONObject("country").getString("country"));

        profile.findViewById(R.id.rl_pwd).performClick();
        // Success shows the dlg_password_changed toast, and afterwards the new password signs in
        // on the server.
        AlertDialog pwd = dialog(profile, R.string.dlg_change_password);
        ((EditText) pwd.findViewById(R.id.edit_old_password)).setText(PASSWORD);
        ((EditText) pwd.findViewById(R.id.edit_new_password)).setText("newSecret1");
        ((EditText) pwd.findViewById(R.id.edit_confirm_password)).setText("newSecret1");
        pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil("the password changed", () -> profile.getString(R.string.dlg_password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(me, server(me, "newSecret1").getString("userName"));

        // The QR row is visible for this user, unlike the newly registered user in
        // emptyAndWrongEditsAreRefused, where it is GONE.
        profile.findViewById(R.id.rl_qrcode).performClick();
        Intent qr = DashboardTest.nextIntent();
        assertTrue(qr.getBooleanExtra("isQrCode", false));
        // Robolectric only records started activities, so the viewer is built by hand from the
        // recorded intent to check its title and bitmap.
        ImageViewActivity code = org.robolectric.Robolectric.buildActivity(ImageViewActivity.class, qr).setup().get();
        assertEquals(profile.getString(R.string.title_my_qr_code), code.getSupportActionBar().getTitle());
        assertTrue(((ImageView) code.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
    }

    private static View findList(View view) {
        if (view instanceof ListView) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void emptyAndWrongEditsAreRefused() throws Exception {
        String me = newUserName("refu");
        registerAtServer(me, phone());
        MyProfileActivity profile = openProfile(me).get();
        assertEquals(View.GONE, profile.findViewById(R.id.rl_qrcode).getVisibility());

        profile.findViewById(R.id.rl_name).performClick();
        // A name of one space is refused like an empty one, with the please_enter_name toast.
        submit(dialog(profile, R.string.hint_name), " ");
        assertEquals(profile.getString(R.string.please_enter_name), ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.rl_whats_up).performClick();
        submit(dialog(profile, R.string.whats_up_hint), "");
        assertEquals(profile.getString(R.string.please_write_some_text), ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.rl_pwd).performClick();
        AlertDialog pwd = dialog(profile, R.string.dlg_change_password);
        // Each row holds old, new and confirm. The rows hit the checks in turn: all fields empty,
        // a three-letter new password, then two new passwords that differ. Each row expects its
        // own toast.
        String[][] cases = {{"", "", ""}, {PASSWORD, "abc", "abc"}, {PASSWORD, "newSecret1", "newSecret2"}};
        int[] toasts = {R.string.please_enter_password, R.string.pass_too_short, R.string.pass_not_matched};
        for (int i = 0; i < cases.length; i++) {
            ((EditText) pwd.findViewById(R.id.edit_old_password)).setText(cases[i][0]);
            ((EditText) pwd.findViewById(R.id.edit_new_password)).setText(cases[i][1]);
            ((EditText) pwd.findViewById(R.id.edit_confirm_password)).setText(cases[i][2]);
            pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(profile.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        ((EditText) pwd.findViewById(R.id.edit_old_password)).setText("wrongOld1");
        ((EditText) pwd.findViewById(R.id.edit_confirm_password)).setText("newSecret1");
        pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog wrong = dialog(profile, R.string.error);
        assertEquals(profile.getString(R.string.dlg_wrong_old_password), shadowOf(wrong).getMessage().toString());
        // Nothing changed on the server: the name is still "Name " plus the user name, and the old
        // password still signs in.
        assertEquals("Name " + me, server(me, PASSWORD).getString("name"));
    }

    @Test
    public void pictureIsPickedCroppedAndUploaded() throws Exception {
        String me = newUserName("pict");
        registerAtServer(me, phone());
        ActivityController<MyProfileActivity> profile = openProfile(me);
        profile.get().findViewById(R.id.rl_profile_pic).performClick();
        ImageViewActivity viewer = screen(ImageViewActivity.class).get();
        // Permissions are granted before the edit click so that the click can go on to start the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.text_edit).performClick();

        // the gallery hands back the picked image, then the crop screen its square
        ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        File picked = new File(app.getCacheDir(), "gallery.png");
        // The picked file is an 80 by 60 PNG written to the cache directory and returned as the
        // result of the pick request.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(viewer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        // The crop request must carry the picked file's URI as its data. Its EXTRA_OUTPUT names
        // where the 60 by 60 square is written before the crop result comes back.
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", new File(cropped.getPath()));
        shadowOf(viewer).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload counts as done once LocalDB holds a profile picture URL. That URL must equal
        // the server's profileImageUrl.
        TestEnv.waitUntil("the upload", () -> LocalDB.getInstance().getProfilePicUrl(app) != null);
        String url = LocalDB.getInstance().getProfilePicUrl(app);
        assertEquals(url, server(me, PASSWORD).getString("profileImageUrl"));
        ImageView shown = (ImageView) viewer.findViewById(R.id.imageView);
        // The shown bitmap is expected to be 400 pixels wide, although the cropped file is 60
        // pixels wide.
        assertEquals(400, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // Pausing and resuming the profile screen makes it show the new picture. The test then
        // waits for a 400-pixel-wide bitmap there.
        profile.pause().resume();
        ImageView pic = (ImageView) profile.get().findViewById(R.id.imageView_pic);
        TestEnv.waitUntil("the picture on the profile", () -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 400);
    }
}
