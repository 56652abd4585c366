/*
 * Drives the token app's screens under Robolectric. Each test activates a token through the shared
 * support helpers and launches the first screen. It then clicks, types and answers dialogs,
 * following every started activity with next(). The main looper is moved forward with idle() to
 * step the countdown and the code's lifetime. Assertions compare on-screen text, the clipboard and
 * alert messages with fields of core(). Every test starts with newProcess() in setUp, and pick,
 * enterPin and rows wrap the list and PIN steps that the tests repeat.
 */
package com.fennevio.ia.token.generic.activity;

import static com.fennevio.ia.token.generic.TokenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.fennevio.ia.token.generic.R;

/**
 * The token's functions through the screens. Screens and core are instrumented so that their
 * System.currentTimeMillis() follows the looper's clock; the engine keeps the real clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.fennevio.ia.token.generic", "com.telrinia.softtoken.ezid.http.e"})
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    // Runs every posted task that falls due within the given span, in whole seconds, so the
    // countdown can be stepped one exact amount at a time.
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Reads the first item of the primary clip; this would fail if nothing had been copied, so it
    // is only called after a code has been displayed.
    private static String clipboard(Activity screen) {
        return ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0)
                .getText().toString();
    }

    // getLatestDialog() is null until a dialog has been created in the test, hence the null check
    // first; a dialog that was dismissed stays the latest but no longer reports showing.
    private static boolean alertShowing() {
        return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    /** Clicks a row of a new list screen; returns the screen opened. */
    private static Activity pick(Class<? extends Activity> list, int position) {
        // setup() takes a new list screen through its whole lifecycle, so its rows reflect the
        // core as it is now, not as it was when an earlier screen opened.
        Activity screen = Robolectric.buildActivity(list).setup().get();
        shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(position);
        // Running the looper lets the click's posted work start the next activity before next()
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return next(screen);
    }

    private static TextView row(LinearLayout rows, int index) {
        // Each parameter row is its own inflated child with its own parameterEditText, so the
        // index counts rows from the top.
        return (TextView) rows.getChildAt(index).findViewById(R.id.parameterEditText);
    }

    private static String rows(Activity screen) {
        // Collects the adapter items in list order and relies on List.toString, which gives "[a,
        // b, c]" for comparison with a single literal.
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows.toString();
    }

    private static Activity enterPin(Activity screen, String pin) {
        assertTrue(screen instanceof EnterPinActivity);
        type(screen, R.id.pinEditText, pin);
        click(screen, R.id.okButton);
        // A wrong PIN leaves an alert over the same screen, so that screen is returned; otherwise
        // the started activity is returned, and callers tell the two apart with assertSame or
        // instanceof.
        return alertShowing() ? screen : next(screen);
    }

    @Test
    public void totpCodeShowsSixtySecondsAndTheNextOnlyAfterThirty() throws Exception {
        activate(activationCode(true, false, 1, false, 0));
        Activity shown = launch();
        // The displayed code has eight digits, the counter starts at 60, and the code is copied to
        // the clipboard as soon as it is shown.
        String code = text(shown, R.id.otpTextView);
        assertEquals(8, code.length());
        assertEquals("60", text(shown, R.id.timeTextView));
        assertEquals(code, clipboard(shown));

        // After 10 seconds the counter reads 50, and asking for the next code is refused with a
        // wait of 20 seconds (30 − 10), so a new code needs 30 seconds of the 60 to have passed.
        idle(10);
        assertEquals("50", text(shown, R.id.timeTextView));
        click(shown, R.id.nextOTPButton);
        assertEquals(shown.getString(R.string.alert_otp_time_delay_msg, 20), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // 20 more seconds make 30 elapsed, so the next code comes with no alert, the counter
        // restarts at 60 and the clipboard must now equal core().k.
        idle(20);
        click(shown, R.id.nextOTPButton);
        assertFalse(alertShowing());
        assertEquals("60", text(shown, R.id.timeTextView));
        assertEquals(core().k, clipboard(shown));

        // At 59 seconds the code is still shown; 2 more seconds pass its 60-second life, both
        // fields are emptied and core().k must be null.
        idle(59);
        assertEquals(core().k, text(shown, R.id.otpTextView));
        idle(2);
        assertEquals("", text(shown, R.id.otpTextView));
        assertEquals("", text(shown, R.id.timeTextView));
        assertNull(core().k);
    }

    @Test
    public void hotpNextCodeOfAPinTokenComesAtOnceAfterThePin() throws Exception {
        activate(activationCode(false, true, 1, false, 0));
        Activity shown = enterPin(launch(), PIN);
        String first = text(shown, R.id.otpTextView);
        // For this PIN token, asking for the next code goes back to the PIN screen instead of
        // showing a code; after the PIN a different code appears at once.
        click(shown, R.id.nextOTPButton);
        Activity pin = next(shown);
        assertEquals(pin.getString(R.string.enter_pin_enter_pin), text(pin, R.id.enterPinLabelTextView));
        Activity again = enterPin(pin, PIN);
        assertTrue(again instanceof DisplayOTPActivity);
        assertNotEquals(first, text(again, R.id.otpTextView));
    }

    @Test
    public void challengeGivesAResponseCode() throws Exception {
        activate(activationCode(false, false, 3, false, 0));
        assertTrue(launch() instanceof OTPMenuActivity);
        // Row 1 of the menu opens the challenge screen; OK with an empty challenge gives the
        // empty-entry alert before any code is made.
        Activity challenge = pick(OTPMenuActivity.class, 1);
        click(challenge, R.id.okButton);
        assertEquals(challenge.getString(R.string.alert_challenge_entry_empty_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        type(challenge, R.id.challengeEditText, "12345678");
        click(challenge, R.id.okButton);
        Activity shown = next(challenge);
        assertEquals(shown.getString(R.string.display_otp_response_code), text(shown, R.id.titleTextView));
        assertEquals(core().k, text(shown, R.id.otpTextView));
    }

    @Test
    public void signatureTakesUpToTwentyFilledRows() throws Exception {
        // Row 0's add button with its field empty gives the empty-entry alert and adds no row.
        activate(activationCode(false, false, 2, false, 0));
        launch();
        Activity signature = pick(OTPMenuActivity.class, 1);
        LinearLayout rows = (LinearLayout) signature.findViewById(R.id.paramListLinearLayout);
        View add = rows.getChildAt(0).findViewById(R.id.addParameterButton);
        add.performClick();
        assertEquals(signature.getString(R.string.alert_parameter_entry_empty_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Filling the last row and pressing add appends a row; the twentieth press finds 20 rows
        // already and shows the maximum alert instead of adding a twenty-first.
        for (int i = 0; i < 20; i++) {
            row(rows, i).setText("v" + i);
            add.performClick();
        }
        assertEquals(20, rows.getChildCount());
        assertEquals(signature.getString(R.string.alert_parameter_count_over_max_msg, 20), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // The same button on any row but the first removes that row: row 5 ("v5") goes, leaving 19
        // rows, and the label is formatted with 19.
        rows.getChildAt(5).findViewById(R.id.addParameterButton).performClick();
        assertEquals(19, rows.getChildCount());
        assertEquals(signature.getString(R.string.signature_enter_signature_parameter, 19),
                text(signature, R.id.enterSignatureParameterTextView));

        // A value of only a space counts as empty, so OK is refused.
        row(rows, 2).setText(" ");
        click(signature, R.id.okButton);
        assertEquals(signature.getString(R.string.alert_parameter_entry_empty_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // With row 2 filled, all 19 values are submitted in row order: core().E must start v0, v1,
        // x, v3, v4, v6, with v5 gone.
        row(rows, 2).setText("x");
        click(signature, R.id.okButton);
        Activity shown = next(signature);
        assertEquals(shown.getString(R.string.display_otp_signature_code), text(shown, R.id.titleTextView));
        assertEquals(core().k, text(shown, R.id.otpTextView));
        assertEquals(Arrays.asList("v0", "v1", "x", "v3", "v4", "v6"), core().E.subList(0, 6));
        assertEquals(19, core().E.size());
    }

    @Test
    public void menuAndOptionsOpenTheirScreens() throws Exception {
        // For this token the menu lists three functions and each row opens its own screen; the
        // Options menu item opens a longer list with token information first and Reactivate last.
        activate(activationCode(false, false, 4, false, 0));
        Activity menu = launch();
        assertEquals("[Security code, Response code, Signature]", rows(menu));
        assertTrue(pick(OTPMenuActivity.class, 0) instanceof DisplayOTPActivity);
        assertTrue(pick(OTPMenuActivity.class, 1) instanceof ChallengeActivity);
        assertTrue(pick(OTPMenuActivity.class, 2) instanceof SignatureActivity);

        shadowOf(menu).clickMenuItem(R.string.menu_item_id_options);
        Activity options = next(menu);
        assertEquals("[Token information, Security code, Response code, Signature, Reactivate]", rows(options));
        assertTrue(pick(OptionsActivity.class, 0) instanceof TokenInfoActivity);
        assertTrue(pick(OptionsActivity.class, 1) instanceof DisplayOTPActivity);
        assertTrue(pick(OptionsActivity.class, 2) instanceof ChallengeActivity);
        assertTrue(pick(OptionsActivity.class, 3) instanceof SignatureActivity);
    }

    @Test
    public void changePinThroughTheOptions() throws Exception {
        activate(activationCode(false, true, 1, false, 0));
        Activity shown = enterPin(launch(), PIN);
        click(shown, R.id.otherFunctionsButton);
        // A token that asks for a PIN has Change PIN at position 1 of its options; it asks for the
        // current PIN first, then takes the new one twice, and confirming the dialog returns to
        // the code screen.
        assertEquals("[Token information, Change PIN, Security code, Reactivate]", rows(next(shown)));
        Activity current = pick(OptionsActivity.class, 1);
        assertEquals(current.getString(R.string.enter_pin_enter_current_pin), text(current, R.id.enterPinLabelTextView));
        Activity setPin = enterPin(current, PIN);
        type(setPin, R.id.newPinEditText, "1357");
        type(setPin, R.id.confirmPinEditText, "1357");
        click(setPin, R.id.okButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(setPin) instanceof DisplayOTPActivity);

        // After the change, a new launch refuses the old PIN; the alert is formatted with 4 and 5,
        // and the new PIN then opens the code screen.
        Activity pin = launch();
        assertSame(pin, enterPin(pin, PIN));
        assertEquals(pin.getString(R.string.alert_pin_authentication_msg, 4, 5), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(enterPin(pin, "1357") instanceof DisplayOTPActivity);
    }

    @Test
    public void reactivateDeletesTheToken() throws Exception {
        activate(activationCode(false, false, 1, false, 0));
        Activity shown = launch();
        click(shown, R.id.otherFunctionsButton);
        Activity options = next(shown);
        // For this token Reactivate sits at position 2; the neutral button starts nothing and
        // leaves core().e set.
        shadowOf((ListView) options.findViewById(android.R.id.list)).performItemClick(2);
        assertEquals(options.getString(R.string.alert_reactivate_token_msg), alertMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(options).getNextStartedActivity());
        assertNotNull(core().e);

        // Confirming opens the first activation screen, nulls core().e and makes core().v() false,
        // so every later launch starts at activation again.
        shadowOf((ListView) options.findViewById(android.R.id.list)).performItemClick(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(options) instanceof Activation1Activity);
        assertNull(core().e);
        assertFalse(core().v());
        assertTrue(launch() instanceof Activation1Activity);
    }

    /** The token information of a token activated with the code. */
    private static Activity tokenInfo(String code) throws Exception {
        activate(code);
        launch();
        Activity info = pick(OptionsActivity.class, 0);
        // The focus callback is called by hand before any field is read; version and serial are
        // the same for every token activated here.
        info.onWindowFocusChanged(true);
        assertEquals("4.3.0.4035", text(info, R.id.versionTextView));
        assertEquals(SERIAL, text(info, R.id.snTextView));
        return info;
    }

    @Test
    public void tokenInformationOfAnHotpTokenWithRegistrationCode() throws Exception {
        Activity info = tokenInfo(activationCode(false, false, 1, true, 0));
        assertEquals(View.VISIBLE, info.findViewById(R.id.rcLayout).getVisibility());
        // With a registration code the RC section is visible and shows core().l(), and the label
        // reads "counter" with core().n() as its value.
        assertEquals(core().l(), text(info, R.id.rcTextView));
        assertEquals(info.getString(R.string.token_info_counter), text(info, R.id.clockCounterLabelTextView));
        assertEquals(String.valueOf(core().n()), text(info, R.id.clockCounterTextView));
    }

    @Test
    public void tokenInformationOfATotpTokenWithoutRegistrationCode() throws Exception {
        Activity info = tokenInfo(activationCode(true, false, 1, false, 0));
        // Without a registration code the RC section is GONE, not just hidden, and the clock value
        // must be at least nine digits.
        assertEquals(View.GONE, info.findViewById(R.id.rcLayout).getVisibility());
        assertEquals(info.getString(R.string.token_info_clock), text(info, R.id.clockCounterLabelTextView));
        assertTrue(text(info, R.id.clockCounterTextView).matches("[0-9]{9,}"));
    }
}
