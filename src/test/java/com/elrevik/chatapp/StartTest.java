package com.elrevik.chatapp;

import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static {
        TestEnv.BACKEND.port();
    }

    @Test
    public void freshInstallStoresDeviceLanguageAndOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(Locale.getDefault().getLanguage(), LocalDB.getInstance().getLanguage(RuntimeEnvironment.getApplication()).getCode());
        TestEnv.open(LoginActivity.class);
        assertEquals(true, splash.isFinishing());
    }
}
