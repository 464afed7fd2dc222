/*
 * Base class for the screen tests. Before each test it starts an ApiStandIn and grants the three
 * permissions Login asks for. After the test it stops the server, unless the test has already
 * stopped it and cleared api. The static helpers fill in and send the sign-in form, follow started
 * intents, and wait, with a bound, for work the app finishes on other threads.
 */
package branomex.smartmobilelink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import chukstem.smartmobilelink.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiStandIn;

/** Runs each test with a fresh API stand-in, and walks the screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTesting {
    ApiStandIn api;

    @Before
    public void startApi() throws Exception {
        api = ApiStandIn.start();
        // Granting these up front keeps Login from asking for permissions, so tests start from the
        // form rather than from a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopApi() {
        // api is null when a test has stopped the server itself and cleared the field.
        if (api != null) {
            api.stop();
        }
    }

    /** Waits, bounded, for the app's worker threads while the main looper runs. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each a 10 ms sleep and one main-looper idle, about ten seconds in
        // all. The sleep lets worker threads progress, and the idle runs the callbacks they post
        // to the main thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static Intent waitForNextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued, so the get that follows returns and removes the same one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name of the screen that the activity started last. */
    static String nextScreen(Activity activity) {
        // Reads and removes the intent without waiting, so it suits only clicks that start a
        // screen synchronously. It throws NullPointerException when no screen was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The message of the dialog shown last, once it is no longer a progress dialog. */
    static String waitForMessage() throws InterruptedException {
        // A progress dialog can be the latest while a request runs; waiting past it reaches the
        // dialog that carries the result message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills in the launcher's sign-in form and sends it. */
    static LoginActivity signInWith(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.editText, username);
        type(login, R.id.editText4, password);
        login.findViewById(R.id.button).performClick();
        return login;
    }

    /** Signs in from the launcher and returns the Home screen that Login opens. */
    static HomePay2Activity signIn(String username, String password) throws InterruptedException {
        // The intent Login started is reused to build Home, so Home receives whatever extras Login
        // put in it.
        Intent home = waitForNextStarted(signInWith(username, password));
        return Robolectric.buildActivity(HomePay2Activity.class, home).setup().get();
    }
}
