package com.elrevik.chatapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.widget.EditText;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.utils.AmazonS3Utils;
import com.elrevik.chatapp.utils.DataHolder;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: each test gets a fresh app (Robolectric), with the app's process-wide singletons
 * forgotten as a restart would, and the backend stand-in that all tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String PASSWORD = "secret123";
    private static final AtomicInteger COUNT = new AtomicInteger();

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        // Touching BACKEND loads TestEnv, which starts the backend and sets chatapp.baseUrl; this
        // has to happen before the app is fetched below.
        TestEnv.BACKEND.port();
        // Clears the static singletons so this test starts with no database, holder or transfer
        // state left by an earlier one.
        forget(DataBaseHelper.class, "mInstance", null);
        forget(DataHolder.class, "instance", null);
        forget(AmazonS3Utils.class, "transferUtility", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void disconnect() {
        // Drops the chat connection so it does not carry into the next test.
        ChatClientManager.disconnect();
    }

    /**
     * Matches names ignoring case and only among static fields; a name that matches nothing is
     * silently skipped.
     */
    private static void forget(Class<?> type, String field, Object value) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equalsIgnoreCase(field) && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, value);
            }
        }
    }

    /** A new user name, unique within the backend's lifetime. */
    protected static String newUserName(String prefix) {
        // String concatenation, not addition: prefix "ai", clock part 4321 and count 7 give
        // "ai43217". The counter keeps two names made in the same nanosecond apart.
        return prefix + System.nanoTime() % 100000 + COUNT.incrementAndGet();
    }

    /** A phone number no other test user has. */
    protected static String phone() {
        // Always ten digits, from 9000000000 up to 9999999998.
        return String.valueOf(9000000000L + System.nanoTime() % 999999999L);
    }

    /** A verified user who has named another verified user as introducer at the server. */
    protected static String withIntroducer(String prefix) throws Exception {
        String me = newUserName(prefix), introducer = newUserName("intr");
        registerAtServer(me, phone());
        registerAtServer(introducer, phone());
        // Uses the new user's own token, so the server records the introducer for that user.
        http("POST", "user/addIntroducer", tokenOf(me), new JSONObject().put("userName", introducer).toString());
        return me;
    }

    /** Signs a user up and verifies the OTP at the server, as that user's own phone would; returns the user's id. */
    protected static String registerAtServer(String userName, String phone) throws Exception {
        // deviceId differs from the device under test, so this signup counts as another phone's.
        JSONObject body = new JSONObject().put("name", "Name " + userName).put("userName", userName)
                .put("password", PASSWORD).put("gender", "male").put("phone", phone).put("countryCode", "+91")
                .put("deviceId", "other-phone").put("deviceType", "Android").put("notificationId", "")
                .put("country", new JSONObject().put("id", "1").put("country", "India"))
                .put("userSetting", new JSONObject().put("language", new JSONObject().put("id", "1")));
        String token = new JSONObject(http("POST", "authenticate/signup", null, body.toString()))
                .getJSONObject("data").getString("authToken");
        http("POST", "user/verifyOTP", token, new JSONObject().put("otp", TestEnv.BACKEND.otp(userName)).toString());
        return TestEnv.BACKEND.userId(userName);
    }

    /** Logs the user in through the server, as that user's own phone would; returns the auth token. */
    protected static String tokenOf(String userName) throws Exception {
        return new JSONObject(http("POST", "authenticate", null, new JSONObject().put("userName", userName)
                .put("password", PASSWORD).toString())).getJSONObject("data").getString("authToken");
    }

    /** A call to the backend from outside the app (another user's phone); returns the body, or throws on non-200. */
    protected static String http(String method, String path, String token, String body) throws Exception {
        // The path is appended as given, e.g. "user/verifyOTP".
        HttpURLConnection connection = (HttpURLConnection) new URL(TestEnv.BACKEND.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (token != null) {
            connection.setRequestProperty("X-AUTH-TOKEN", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Throws AssertionError with the status in its message, so callers can catch it and check
        // for a code such as 401.
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter reads the whole body as one token; an empty body gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** The user leaves the screen and it is done away with (as on a rotation), e.g. while a request is in flight. */
    protected static void leave(Activity screen) {
        // Pause, stop and destroy run in the order the system uses.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
    }

    /** Starts the app and logs in through the login screen as a user who allows the app's permissions does. */
    protected DashboardActivity login(String userName) {
        // Granted before the splash screen so no permission prompt stands between it and the login
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
        // The splash screen runs first, as on launch, and is what starts the login screen picked
        // up next.
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = TestEnv.open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_username)).setText(userName);
        ((EditText) login.findViewById(R.id.edit_passwword)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        return TestEnv.open(DashboardActivity.class);
    }
}
