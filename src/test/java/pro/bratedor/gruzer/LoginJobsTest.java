/*
 * Robolectric tests, run under HostRunner against a local server, drive start, login, the
 * post-login start and logout through the real screens. Storage, the SMS code and registered push
 * tokens are read back from the application or from HostRunner.server. Background services run
 * only when a test calls runNextService, and waitUntil polls for asynchronous results. Tests that
 * do not cover login itself log in through TestDriver.
 */
package pro.bratedor.gruzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pro.bratedor.gruzer.activities.home.HomeActivity;
import pro.bratedor.gruzer.activities.launcher.LauncherActivity;
import pro.bratedor.gruzer.activities.login.EnterSMSCodeActivity;
import pro.bratedor.gruzer.activities.login.LoginActivity;
import pro.bratedor.gruzer.activities.login.PostLoginLauncherActivity;
import pro.bratedor.gruzer.activities.profile.ProfileActivity;
import pro.bratedor.gruzer.app.GApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Start, login, the post-login start with push registration, and logout, from their screens.
 */
@RunWith(HostRunner.class)
public class LoginJobsTest {

    private static final String PHONE = "+79990000020";

    @Test
    public void startMigratesTheLocalDataAndOpensLogin() throws Exception {
        // Data of version 1: a session and the driver's photo.
        Context app = RuntimeEnvironment.getApplication();
        // Writes storage as version 1 had it: a session token, a photo file, the profile entry
        // naming it, and the migration version.
        app.getSharedPreferences("AuthStorage", 0).edit().putString("SessionToken", "old").commit();
        app.openFileOutput("driver_photo.png", 0).close();
        app.getSharedPreferences("DriverProfileStorage", 0).edit().putString("PHOTO_FILE_KEY", "driver_photo.png").commit();
        app.getSharedPreferences("migration", 0).edit().putInt("CURRENT_VERSION_SP_KEY", 1).commit();
        Screens.open(LauncherActivity.class, new Intent());

        // Launching migrates to version 3, drops the old session so login is required, and deletes
        // the photo file.
        assertEquals(LoginActivity.class, Screens.next().getClass());
        assertEquals(3, app.getSharedPreferences("migration", 0).getInt("CURRENT_VERSION_SP_KEY", -1));
        assertTrue(GApp.cnt().getLoginUC().doWeNeedToLogin());
        assertFalse(app.getFileStreamPath("driver_photo.png").exists());
    }

    @Test
    public void driverLogsInWithTheCodeFromTheSmsAfterAWrongOne() throws Exception {
        Activity login = Screens.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.button_ok).performClick();
        assertEquals(login.getString(R.string.login_error_enter_phone), Screens.dialogMessage());
        Screens.answerYes();

        View phone = login.findViewById(R.id.phone_edit_view);
        // substring(2) drops the first two characters of the phone. Each digit maps to its key
        // code, so '9' gives KEYCODE_0 + 9 = KEYCODE_9, and the digits are fed in as key presses.
        for (char digit : PHONE.substring(2).toCharArray()) {
            phone.onKeyDown(KeyEvent.KEYCODE_0 + digit - '0', new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        }
        login.findViewById(R.id.button_ok).performClick();
        final Activity enterCode = Screens.next();
        assertEquals(EnterSMSCodeActivity.class, enterCode.getClass());

        // Picks a code that surely differs from the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        String code = HostRunner.server.smsCodeFor(PHONE);
        ((EditText) enterCode.findViewById(R.id.edit_sms_code)).setText(code.equals("0000") ? "1111" : "0000");
        enterCode.findViewById(R.id.button_ok).performClick();
        // Checking the code goes through the server, so the wrong-code notice is polled for.
        Screens.waitUntil(() -> enterCode.findViewById(R.id.text_wrong_code).getVisibility() == View.VISIBLE);

        ((EditText) enterCode.findViewById(R.id.edit_sms_code)).setText(code);
        enterCode.findViewById(R.id.button_ok).performClick();
        // The right code leads to the post-login launcher and the driver counts as logged in.
        assertEquals(PostLoginLauncherActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertTrue(!GApp.cnt().getLoginUC().doWeNeedToLogin());
    }

    @Test
    public void postLoginLoadsTheProfileRegistersForPushesAndOpensHome() throws Exception {
        TestDriver.login(PHONE);
        Screens.open(PostLoginLauncherActivity.class, new Intent());

        assertEquals(HomeActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertEquals("Oksana", GApp.cnt().getProfileUC().getDriverProfile().getDriverProfile().getFirstName());
        // Counts the tokens before registration, so the new token is the one at index registered
        // once the service has run.
        int registered = HostRunner.server.pushTokens(PHONE).size();
        Screens.runNextService();
        Screens.waitUntil(() -> HostRunner.server.pushTokens(PHONE).size() > registered);
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("gruzer", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        assertEquals(token, HostRunner.server.pushTokens(PHONE).get(registered));
    }

    @Test
    public void logoutForgetsTheSessionAndThePushToken() throws Exception {
        TestDriver.login(PHONE);
        // Loads the profile first so the profile screen has data to show.
        GApp.cnt().getPostLoginLauncherUC().loadDriverProfileIfNeeded();
        InstanceID instanceID = InstanceID.getInstance(RuntimeEnvironment.getApplication());
        String token = instanceID.getToken("gruzer", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        Activity profile = Screens.open(ProfileActivity.class, new Intent());

        profile.findViewById(R.id.menu_logout).performClick();
        Screens.answerYes();
        // Logout runs a queued service. Afterwards the instance id hands out a new token, which
        // the test polls for because it changes asynchronously.
        Screens.runNextService();
        assertEquals(LoginActivity.class, Screens.next().getClass());
        assertTrue(GApp.cnt().getLoginUC().doWeNeedToLogin());
        Screens.waitUntil(() -> !token.equals(instanceID.getToken("gruzer", GoogleCloudMessaging.INSTANCE_ID_SCOPE)));
    }
}
