/*
 * Robolectric tests of the Home screen, HomePay2Activity. Most tests seed the shared preferences
 * as a finished sign-in would, start Home, and check what it shows or which screen each control
 * starts. One test signs in through Login against the running ApiStandIn instead. It checks that a
 * refresh fills in the account and writes the catalogue to PlanStore without duplicates. Private
 * helpers find views in the main content or in the drawer header, and startedBy clicks a view and
 * takes the intent it started.
 */
package branomex.smartmobilelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import chukstem.smartmobilelink.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import store.PlanStore;

public class HomePay2ActivityTest extends ScreenTesting {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View content(HomePay2Activity home) {
        return home.findViewById(R.id.drawer_layout);
    }

    private static View header(HomePay2Activity home) {
        // The header repeats ids such as wallet and logout that the content also has, so searching
        // the header view is what reaches its copy rather than the content's.
        return ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** A session as Login leaves it, with bank details and a message from an earlier refresh. */
    private static HomePay2Activity openStoredSession() {
        // commit, not apply, writes the keys synchronously, so they are in place before
        // setupActivity runs Home's onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE).edit()
                .putString("username", "adaeze").putString("token", "expired").putString("firstname", "adaeze Okafor")
                .putString("email", "adaeze@example.com").putString("number", "08030000001")
                .putString("wallet", "5000.00").putString("commission", "120.50")
                .putString("bankname", "First Example Bank").putString("accountname", "Adaeze Okafor")
                .putString("accountnumber", "0123456789").putString("msg", "Stored message").commit();
        return Robolectric.setupActivity(HomePay2Activity.class);
    }

    /** Runs the drawer's slide, frame by frame, until it is done (bounded). */
    private static void animate(DrawerLayout drawer, BooleanSupplier done) {
        // Each pass advances the main looper by 16 ms of simulated time and lets the drawer's
        // scroller take a step. 200 passes cap it at 3.2 s, after which the caller's assertion
        // reports a drawer that never settled.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static String startedBy(HomePay2Activity home, int id) {
        home.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so consecutive calls see each
        // click's screen in turn.
        return nextScreen(home);
    }

    @Test
    public void showsTheStoredSession() {
        HomePay2Activity home = openStoredSession();
        assertEquals("₦5000.00", text(content(home), R.id.wallet));
        View header = header(home);
        assertEquals("₦5000.00", text(header, R.id.wallet));
        assertEquals("₦120.50", text(header, R.id.commission));
        assertEquals("adaeze@example.com", text(header, R.id.email));
        assertEquals("08030000001", text(header, R.id.number));
        assertEquals("adaeze Okafor", text(header, R.id.fullname));
        // The initial is upper-cased from the stored first name, which starts with a lower-case
        // letter here.
        assertEquals("A", text(header, R.id.firstletter));
        assertEquals("First Example Bank", text(content(home), R.id.bankname));
        assertEquals("Adaeze Okafor", text(content(home), R.id.accountname));
        assertEquals("0123456789", text(content(home), R.id.accountnumber));
    }

    @Test
    public void refreshUpdatesTheAccountAndStoresEachCatalogueEntryOnce() throws Exception {
        HomePay2Activity home = signIn("adaeze", "secret12");
        // The bank name filling in marks the end of Home's refresh, which runs on a worker thread.
        waitFor(() -> text(content(home), R.id.bankname).equals("First Example Bank"));
        assertEquals("Adaeze Okafor", text(content(home), R.id.accountname));
        assertEquals("0123456789", text(content(home), R.id.accountnumber));
        assertEquals("Welcome back, Adaeze.", home.getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE).getString("msg", ""));

        // A second refresh finds every key stored and adds nothing.
        home.getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE).edit().remove("bankname").commit();
        // Removing bankname beforehand makes its reappearance prove that this second Home's
        // refresh has completed, so the catalogue checks below run after both refreshes.
        HomePay2Activity again = Robolectric.setupActivity(HomePay2Activity.class);
        waitFor(() -> text(content(again), R.id.bankname).equals("First Example Bank"));
        // getPlans lists every matching row, so exactly two names per group and one row per code
        // mean no entry was written twice.
        assertEquals(Arrays.asList("DStv Padi", "DStv Yanga"), PlanStore.getPlans(home, "DSTV"));
        assertEquals(Arrays.asList("1GB", "2GB"), PlanStore.getPlans(home, "MTN"));
        assertEquals(1, PlanStore.find(home, "gotv-jolli").size());
        assertEquals(1, PlanStore.find(home, "IKEDC").size());
        assertEquals(1, PlanStore.find(home, "WAEC").size());
    }

    @Test
    public void notificationShowsTheStoredMessageUntilClosed() {
        HomePay2Activity home = openStoredSession();
        home.findViewById(R.id.notification).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog has its own layout, so the message is read by id from its decor view.
        assertEquals("Stored message", text(dialog.getWindow().getDecorView(), R.id.msg));
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutClearsTheSessionFromTheScreenAndTheDrawer() {
        // Each pass opens a fresh session because logout empties the preferences; false uses the
        // logout in the main content, true the one in the drawer header.
        for (boolean drawer : new boolean[]{false, true}) {
            HomePay2Activity home = openStoredSession();
            View logout = (drawer ? header(home) : content(home)).findViewById(R.id.logout);
            logout.performClick();
            assertEquals(LoginActivity.class.getName(), nextScreen(home));
            // Logout clears every stored key, not just the token.
            assertTrue(home.getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE).getAll().isEmpty());
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void menuTogglesTheDrawerAndHelpOpensTheChat() {
        HomePay2Activity home = openStoredSession();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The same navbar control opens the drawer and then closes it; animate drives the slide
        // until the state flips.
        home.findViewById(R.id.navbar).performClick();
        animate(drawer, () -> drawer.isDrawerOpen(Gravity.START));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        home.findViewById(R.id.navbar).performClick();
        // Closing is checked with isDrawerVisible, which stays true until the drawer has slid
        // fully off screen.
        animate(drawer, () -> !drawer.isDrawerVisible(Gravity.START));
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        header(home).findViewById(R.id.help).performClick();
        // Help starts a view intent on an external chat address rather than one of the app's
        // screens.
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://wa.me/+15550100123", help.getDataString());
    }

    @Test
    public void shortcutsOpenTheirScreens() {
        HomePay2Activity home = openStoredSession();
        // The cable shortcut leaves Home running; whether Home is finishing is checked again only
        // at the end, after the other shortcuts.
        assertEquals(TvActivity.class.getName(), startedBy(home, R.id.cable));
        assertFalse(home.isFinishing());
        assertEquals(Change_PasswordActivity.class.getName(), startedBy(home, R.id.change_password));
        assertEquals(MyTransactionActivity.class.getName(), startedBy(home, R.id.transaction));
        assertEquals(AddWalletBalanceActivity.class.getName(), startedBy(home, R.id.fund));
        assertEquals(AddWalletBalanceActivity.class.getName(), startedBy(home, R.id.fund2));
        assertEquals(BuydataActivity.class.getName(), startedBy(home, R.id.data));
        assertEquals(BuyairtimeActivity.class.getName(), startedBy(home, R.id.airtime));
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutASessionHomeSendsTheUserToWelcome() {
        // With no stored preferences, Home sends the user to Welcome and finishes instead of
        // showing an account.
        HomePay2Activity home = Robolectric.setupActivity(HomePay2Activity.class);
        assertEquals(WelcomeActivity.class.getName(), nextScreen(home));
        assertTrue(home.isFinishing());
    }
}
