/*
 * Robolectric tests of the sign-in screen against the ApiStandIn started for each test. They drive
 * the form through signInWith, then check several outcomes. On success, the session is stored and
 * Home starts; on refusal, the server's description or a network error appears. They also cover
 * local refusal of short input, the links to other screens, and how runtime permissions are asked
 * again as the screen pauses and returns.
 */
package branomex.smartmobilelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import chukstem.smartmobilelink.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ScreenTesting {

    @Test
    public void signInCommitsTheSessionAndOpensHome() throws Exception {
        LoginActivity login = signInWith("adaeze", "secret12");
        // Sign-in completes on a worker thread, so the intent for Home is awaited rather than read
        // at once.
        Intent next = waitForNextStarted(login);
        assertEquals(HomePay2Activity.class.getName(), next.getComponent().getClassName());
        waitFor(() -> "Login Successful".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isFinishing());
        SharedPreferences prefs = login.getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE);
        assertEquals("adaeze", prefs.getString("username", ""));
        assertEquals("08030000001", prefs.getString("number", ""));
        assertEquals("Adaeze Okafor", prefs.getString("firstname", ""));
        assertEquals("adaeze@example.com", prefs.getString("email", ""));
        assertEquals("5000.00", prefs.getString("wallet", ""));
        assertEquals("120.50", prefs.getString("commission", ""));
        // Only the token's length is fixed by the test; its content is not checked.
        assertEquals(36, prefs.getString("token", "").length());
    }

    @Test
    public void refusedSignInShowsTheServersDescriptionOrANetworkError() throws Exception {
        LoginActivity login = signInWith("adaeze", "wrong-password");
        assertEquals("Invalid username or password", waitForMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Stopping the server makes the next request fail to connect; api is cleared so stopApi
        // does not stop it a second time.
        api.stop();
        api = null;
        signInWith("adaeze", "secret12");
        assertTrue(waitForMessage().startsWith("Network connection error"));
    }

    @Test
    public void shortInputIsRefusedBeforeAnythingIsSent() {
        // A four-character username is refused locally, so the rule needs more than four
        // characters.
        LoginActivity login = signInWith("adae", "secret12");
        assertEquals("Username must be morethan 4 digits", ShadowToast.getTextOfLatestToast());
        signInWith("adaeze", "s");
        assertEquals("Please enter a valid password", ShadowToast.getTextOfLatestToast());
        // Neither refusal sent a request: no progress dialog appeared and no screen was started.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void linksOpenSignupAndReset() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.textView2).performClick();
        assertEquals(SignupActivity.class.getName(), nextScreen(login));
        login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.textView3).performClick();
        assertEquals(ResetActivity.class.getName(), nextScreen(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void permissionsAreAskedOnceEachTimeTheScreenReturnsUntilGranted() {
        String[] perm = {Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_NETWORK_STATE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perm);
        // setup runs the activity through to resume, and during that all three denied permissions
        // are requested together in one record.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity login = controller.get();
        assertArrayEquals(perm, shadowOf(login).getLastRequestedPermission().requestedPermissions);
        assertEquals(3, shadowOf(login).getLastRequestedPermission().requestCode);

        // Each request is a new record. The pause that a refusal ends with does not ask again.
        Object asked = shadowOf(login).getLastRequestedPermission();
        // A pause and resume without a stop does not ask again, so the same request record is
        // still the latest.
        controller.pause().resume();
        assertSame(asked, shadowOf(login).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm[0], perm[2]);
        // With one permission still denied, a full stop and restart asks again, which yields a new
        // record.
        controller.pause().stop().start().resume();
        assertNotSame(asked, shadowOf(login).getLastRequestedPermission());

        asked = shadowOf(login).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm[1]);
        // Once all three are granted, returning to the screen asks nothing, so the record from the
        // previous request stays the latest.
        controller.pause().stop().start().resume();
        assertSame(asked, shadowOf(login).getLastRequestedPermission());
    }
}
