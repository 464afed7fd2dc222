/*
 * Robolectric tests of the TV subscription screen, TvActivity. Most tests sign in through Login,
 * let Home's refresh store the catalogue, and open TV from Home's cable shortcut, so the plan list
 * comes from PlanStore. A few build TV directly with no catalogue to test its input checks.
 * Helpers pick a decoder in the first spinner, type into the focused card field, read the holder's
 * name, and tell that a card is validated by which of the two buttons shows.
 */
package branomex.smartmobilelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import chukstem.smartmobilelink.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TvActivityTest extends ScreenTesting {

    /** Signs in, lets Home load the catalogue, then opens the TV screen from its shortcut. */
    private static TvActivity openTv(String username, String password) throws Exception {
        HomePay2Activity home = signIn(username, password);
        // A non-empty bank name means Home's refresh has finished, and with it the catalogue
        // writes that the plan list depends on.
        waitFor(() -> ((TextView) home.findViewById(R.id.bankname)).getText().length() > 0);
        home.findViewById(R.id.cable).performClick();
        // The intent Home started for the cable shortcut is the one used to build TV.
        return Robolectric.buildActivity(TvActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Opens the TV screen and validates a DSTV card of the data file. */
    private static TvActivity openTvWithValidCard(String username, String password) throws Exception {
        TvActivity tv = openTv(username, password);
        choose(tv, "DSTV");
        typeCard(tv, "1234567890");
        waitFor(() -> validated(tv));
        return tv;
    }

    private static void choose(TvActivity tv, String decoder) {
        Spinner spinner = tv.findViewById(R.id.spinner);
        // Selects the last item equal to the name, and leaves the selection alone when none
        // matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(decoder)) {
                spinner.setSelection(i);
            }
        }
        // Spinner selection is reported through the main looper, so idling it delivers the
        // selection callback before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the card number as a user does, with the card field focused (Robolectric's own record of it too). */
    private static void typeCard(TvActivity tv, String card) {
        EditText field = tv.findViewById(R.id.editText);
        field.requestFocus();
        shadowOf(tv).setCurrentFocus(field);
        field.setText(card);
    }

    private static String name(TvActivity tv) {
        return ((EditText) tv.findViewById(R.id.editText2)).getText().toString();
    }

    private static boolean validated(TvActivity tv) {
        // Validation swaps the buttons: the validate button hides (INVISIBLE, so it keeps its
        // space) and the pay button shows.
        return tv.findViewById(R.id.button5).getVisibility() == View.VISIBLE
                && tv.findViewById(R.id.button4).getVisibility() == View.INVISIBLE;
    }

    @Test
    public void choosingADecoderListsItsPlansAndResetsTheValidation() throws Exception {
        TvActivity tv = openTvWithValidCard("adaeze", "secret12");
        // Changing the decoder after validation must reload the plans from the catalogue, clear
        // the name and bring the validate button back.
        choose(tv, "GOTV");
        Spinner plans = tv.findViewById(R.id.spinner2);
        assertEquals(2, plans.getCount());
        assertEquals("GOtv Smallie", plans.getItemAtPosition(0));
        assertEquals("GOtv Jolli", plans.getItemAtPosition(1));
        assertEquals("", name(tv));
        assertEquals(View.VISIBLE, tv.findViewById(R.id.button4).getVisibility());
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.button5).getVisibility());
    }

    @Test
    public void validateButtonFillsTheHoldersNameOrShowsTheServersDescription() throws Exception {
        TvActivity tv = openTv("adaeze", "secret12");
        // The card goes in before the decoder is chosen, and the click on the validate button then
        // checks it.
        typeCard(tv, "2345678901");
        choose(tv, "GOTV");
        tv.findViewById(R.id.button4).performClick();
        waitFor(() -> validated(tv));
        assertEquals("Amina Yusuf", name(tv));

        choose(tv, "DSTV");
        // A card of the right length validates as soon as it is typed. The server's refusal
        // arrives as a dialog, and the name stays empty.
        typeCard(tv, "0000000000");
        assertEquals("Invalid smart card number", waitForMessage());
        assertEquals("", name(tv));
    }

    @Test
    public void cardsValidateByThemselvesAtTheirDecodersLength() throws Exception {
        TvActivity tv = openTv("adaeze", "secret12");
        choose(tv, "Startimes");
        // Ten digits start nothing for this decoder: the shown-dialog count staying at one proves
        // no request began. Eleven digits then validate on their own.
        typeCard(tv, "3456789012");
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // sign-in's progress dialog only
        typeCard(tv, "34567890123");
        waitFor(() -> validated(tv));
        assertEquals("Emeka Obi", name(tv));

        choose(tv, "DSTV");
        // For the other decoder the lengths are reversed: eleven digits leave the card
        // unvalidated, and ten validate it.
        typeCard(tv, "12345678901");
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.button5).getVisibility());
        typeCard(tv, "1234567890");
        waitFor(() -> validated(tv));
        assertEquals("Chidi Nwosu", name(tv));
    }

    @Test
    public void validationNeedsADecoderAndAPlan() throws Exception {
        // Without the catalogue loaded, a decoder has no plans and the plan stays unchosen.
        TvActivity tv = Robolectric.setupActivity(TvActivity.class);
        tv.findViewById(R.id.button4).performClick();
        assertEquals("Please select Decoder", ShadowToast.getTextOfLatestToast());
        choose(tv, "DSTV");
        tv.findViewById(R.id.button4).performClick();
        assertEquals("Please a choose plan", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts proves the next message comes from typing the card, which checks the
        // plan before it validates anything.
        ShadowToast.reset();
        typeCard(tv, "1234567890");
        assertEquals("Please a choose plan", ShadowToast.getTextOfLatestToast());
        // No dialog at all shows that none of these attempts reached the server.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void payingDebitsTheWalletAndReturnsHome() throws Exception {
        TvActivity tv = openTvWithValidCard("adaeze", "secret12");
        type(tv, R.id.editText3, "08030000001");
        tv.findViewById(R.id.button5).performClick();
        // The success toast comes from the worker's result; Home is then started and TV finishes.
        waitFor(() -> "Subscription successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(HomePay2Activity.class.getName(), waitForNextStarted(tv).getComponent().getClassName());
        assertTrue(tv.isFinishing());

        // A new Home refreshes from the server, so its wallet shows the balance after the debit:
        // 5000.00 before, 2500.00 after.
        HomePay2Activity home = Robolectric.setupActivity(HomePay2Activity.class);
        waitFor(() -> ((TextView) home.findViewById(R.id.wallet)).getText().toString().equals("₦2500.00"));
    }

    @Test
    public void refusedPaymentShowsTheServersDescription() throws Exception {
        // The second account's payment is refused by the server with its description, and TV stays
        // put with no screen started.
        TvActivity tv = openTvWithValidCard("tundeb", "pass34");
        type(tv, R.id.editText3, "08030000002");
        tv.findViewById(R.id.button5).performClick();
        assertEquals("Insufficient wallet balance", waitForMessage());
        assertNull(shadowOf(tv).getNextStartedActivity());
    }

    @Test
    public void payChecksTheFieldsInOrder() throws Exception {
        TvActivity tv = Robolectric.setupActivity(TvActivity.class);
        View pay = tv.findViewById(R.id.button5);
        pay.performClick();
        assertEquals("Please select Decoder", ShadowToast.getTextOfLatestToast());
        choose(tv, "DSTV");
        pay.performClick();
        assertEquals("Please select a plan", ShadowToast.getTextOfLatestToast());

        // A signed-in TV has the catalogue, so a plan is chosen and the checks reach the card,
        // name and phone fields in turn. A four-digit card is refused, while five digits pass the
        // card check.
        tv = openTv("adaeze", "secret12");
        pay = tv.findViewById(R.id.button5);
        choose(tv, "DSTV");
        typeCard(tv, "1234");
        pay.performClick();
        assertEquals("Invalid Smart Card Number.", ShadowToast.getTextOfLatestToast());
        typeCard(tv, "12345");
        pay.performClick();
        assertEquals("Invalid Card Name!.", ShadowToast.getTextOfLatestToast());
        type(tv, R.id.editText2, "Chidi Nwosu");
        pay.performClick();
        assertEquals("Invalid Phone Number!.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // sign-in's progress dialog only
    }

    @Test
    public void backAndTheToolbarReturnHome() throws Exception {
        TvActivity tv = Robolectric.setupActivity(TvActivity.class);
        // Back and the toolbar each start Home explicitly and finish TV.
        tv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomePay2Activity.class.getName(), nextScreen(tv));
        assertTrue(tv.isFinishing());

        tv = Robolectric.setupActivity(TvActivity.class);
        tv.findViewById(R.id.toolbar).performClick();
        assertEquals(HomePay2Activity.class.getName(), nextScreen(tv));
        assertTrue(tv.isFinishing());
    }
}
