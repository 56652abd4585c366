/*
 * Runs activation as a user would: serial on the first screen, activation code on the second, then
 * the registration code on the third. After that, the screen chosen by the code's settings opens.
 * Every test starts from newProcess with typingTimestamps emptied. step3 and registered chain the
 * steps, and submitCode waits for the activation thread before idling the main looper. All codes
 * come from activationCode and differ only in mode, PIN and rc.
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
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fennevio.ia.token.generic.R;

/**
 * Activation in three steps from the launcher, then the first PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
        // This static survives between tests, so it is emptied here so that earlier typing does
        // not carry over.
        Activation2Activity.typingTimestamps = "";
    }

    /** Step 2 with the code typed and Next pressed, once the activation thread is done. */
    private static void submitCode(Activity step2, String code) throws Exception {
        type(step2, R.id.activationCodeEditText, code);
        click(step2, R.id.nextButton);
        // Polls for at most 200 × 50 ms, which is 10 s. If the thread is still busy after that,
        // the test goes on regardless.
        for (int i = 0; i < 200 && Activation2Activity.inProgress; i++) {
            Thread.sleep(50);
        }
        // The extra pause lets anything the thread posts reach the main looper before idle runs
        // it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity step3(String code) throws Exception {
        Activity step1 = launch();
        assertTrue(step1 instanceof Activation1Activity);
        type(step1, R.id.serialEditText, SERIAL);
        click(step1, R.id.nextButton);
        Activity step2 = next(step1);
        submitCode(step2, code);
        return next(step2);
    }

    /** Next on step 3, Yes to self service: the screen that opens. */
    private static Activity registered(Activity step3) {
        click(step3, R.id.nextButton);
        press(DialogInterface.BUTTON_POSITIVE);
        return next(step3);
    }

    @Test
    public void activationShowsTheRegistrationCodeAndAsksForAPin() throws Exception {
        // 12341221 means PIN, mode 1 and rc set. The registration code must be 16 characters long
        // and also be copied to the clipboard.
        Activity step3 = step3(activationCode(false, true, 1, true, 0));
        assertTrue(step3 instanceof Activation3Activity);
        String rc = text(step3, R.id.rcTextView);
        assertEquals(16, rc.length());
        ClipboardManager clipboard = (ClipboardManager) step3.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(rc, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(registered(step3) instanceof SetPinActivity);
    }

    @Test
    public void activationWithoutPinShowsASecurityCode() throws Exception {
        // 12340200 means no PIN and mode 1. Registration leads straight to an 8-digit code.
        Activity step3 = step3(activationCode(false, false, 1, false, 0));
        Activity shown = registered(step3);
        assertTrue(shown instanceof DisplayOTPActivity);
        assertEquals(8, text(shown, R.id.otpTextView).length());
    }

    @Test
    public void activationWithChallengeOpensTheMenu() throws Exception {
        // 12344208 means mode 3 without PIN. It opens the menu rather than a code.
        Activity step3 = step3(activationCode(false, false, 3, false, 0));
        assertTrue(registered(step3) instanceof OTPMenuActivity);
    }

    @Test
    public void emptyEntriesAndAnInvalidCodeShowAlerts() throws Exception {
        Activity step1 = launch();
        click(step1, R.id.nextButton);
        assertEquals(step1.getString(R.string.alert_serial_entry_empty_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        type(step1, R.id.serialEditText, SERIAL);
        click(step1, R.id.nextButton);
        Activity step2 = next(step1);
        click(step2, R.id.nextButton);
        assertEquals(step2.getString(R.string.alert_activation_code_entry_empty_msg), alertMessage());

        // The last digit of 12341200 is 0, but withCheckDigit gives 7 for 1234120. After this
        // code, core().h must stay null and Next must stay enabled so the user can try again.
        submitCode(step2, "12341200");
        assertTrue(alertMessage().contains("1202"));
        assertNull(core().h);
        assertTrue(step2.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void backReturnsAStepAndTheBackKeyAsksBeforeExit() throws Exception {
        Activity step3 = step3(activationCode(false, true, 1, false, 0));
        click(step3, R.id.backButton);
        Activity step2 = next(step3);
        assertTrue(step2 instanceof Activation2Activity);
        click(step2, R.id.backButton);
        Activity step1 = next(step2);
        assertTrue(step1 instanceof Activation1Activity);

        // The back key only opens an alert. The neutral button keeps the screen, and only the
        // positive button closes it.
        step1.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(step1.isFinishing());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(step1.isFinishing());
        step1.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(step1.isFinishing());
    }

    @Test
    public void setPinChecksBothEntriesAndTheNewPinOpensTheToken() throws Exception {
        // 12343201 means PIN and mode 2. After the PIN is set, it opens the menu.
        Activity step3 = step3(activationCode(false, true, 2, false, 0));
        Activity setPin = registered(step3);
        click(setPin, R.id.okButton);
        assertEquals(setPin.getString(R.string.alert_pin_set_entry_empty_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        type(setPin, R.id.newPinEditText, "1357");
        type(setPin, R.id.confirmPinEditText, "1358");
        click(setPin, R.id.okButton);
        assertEquals(setPin.getString(R.string.alert_pin_set_mismatch_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // A mismatch empties both fields so that both must be typed again.
        assertEquals("", text(setPin, R.id.newPinEditText) + text(setPin, R.id.confirmPinEditText));

        type(setPin, R.id.newPinEditText, "1357");
        type(setPin, R.id.confirmPinEditText, "1357");
        click(setPin, R.id.okButton);
        assertEquals(setPin.getString(R.string.alert_pin_set_success_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(setPin) instanceof OTPMenuActivity);

        // launch starts a new process, so the PIN is checked against the stored token. A wrong PIN
        // yields the alert formatted with 4 and 5.
        Activity enterPin = launch();
        type(enterPin, R.id.pinEditText, "1358");
        click(enterPin, R.id.okButton);
        assertEquals(enterPin.getString(R.string.alert_pin_authentication_msg, 4, 5), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        type(enterPin, R.id.pinEditText, "1357");
        click(enterPin, R.id.okButton);
        assertTrue(next(enterPin) instanceof OTPMenuActivity);
    }
}
