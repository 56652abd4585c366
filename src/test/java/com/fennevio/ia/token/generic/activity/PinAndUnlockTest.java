/*
 * Checks what the launcher opens for each token state, and how PIN entry, unlock codes, the idle
 * timeout and exit behave. Every test activates a token through TokenTestSupport and reaches
 * screens through launch, which starts from cleared statics each time. Unlock codes come from
 * unlockCode and are computed from the stored token before the unlock screen opens.
 */
package com.fennevio.ia.token.generic.activity;

import static com.fennevio.ia.token.generic.TokenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.fennevio.ia.token.generic.R;
import com.telrinia.softtoken.ezid.http.e.c;

/**
 * The start's routing, PIN entry, unlock, auto-lock and exit, from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAndUnlockTest {

    /**
     * 12341207 means PIN, mode 1 and no rc. It differs from the rejected code in ActivationTest
     * only in its check digit.
     */
    private static final String PIN_CODE = activationCode(false, true, 1, false, 0);

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    private static Activity enterPin(Activity screen, String pin) {
        type(screen, R.id.pinEditText, pin);
        click(screen, R.id.okButton);
        return screen;
    }

    /** Ends the token as reactivation does. */
    private static void deleteToken() {
        core().n = 5;
        core().q();
    }

    @Test
    public void launcherOpensTheScreenForTheTokensState() throws Exception {
        assertTrue(launch() instanceof Activation1Activity);

        activate(PIN_CODE);
        assertTrue(launch() instanceof EnterPinActivity);

        core().n = 0;
        core().q();
        assertTrue(launch() instanceof UnlockActivity);
        // deleteToken runs before each new activate, so the next launch reflects only the newer
        // code's settings.
        deleteToken();

        // 12340200 means no PIN and mode 1. It opens an 8-digit code at once.
        activate(activationCode(false, false, 1, false, 0));
        Activity shown = launch();
        assertTrue(shown instanceof DisplayOTPActivity);
        assertEquals(8, text(shown, R.id.otpTextView).length());
        deleteToken();

        // 12346202 means mode 4 without PIN. It opens the menu.
        activate(activationCode(false, false, 4, false, 0));
        assertTrue(launch() instanceof OTPMenuActivity);
    }

    @Test
    public void rightPinOpensACodeAndWrongPinsCountDownToTheLock() throws Exception {
        activate(PIN_CODE);
        Activity screen = launch();
        assertTrue(next(enterPin(screen, PIN)) instanceof DisplayOTPActivity);

        screen = launch();
        enterPin(screen, "1111");
        assertEquals(screen.getString(R.string.alert_pin_authentication_msg, 4, 5), alertMessage());
        // The first wrong PIN plus these four make five. After the fifth, the screen opens
        // activation step 1, and later launches go to UnlockActivity.
        for (int i = 0; i < 4; i++) {
            press(DialogInterface.BUTTON_POSITIVE);
            enterPin(screen, "1111");
        }
        assertTrue(next(screen) instanceof Activation1Activity);
        assertTrue(core().g);
        assertTrue(launch() instanceof UnlockActivity);
    }

    @Test
    public void unlockCodeLetsANewPinBeSet() throws Exception {
        activate(PIN_CODE);
        core().n = 0;
        core().q();
        // Computed before launch, from the token sealed with the same transformed PIN that
        // activate used.
        String unlockCode = unlockCode(PIN_CODE, com.telrinia.softtoken.ezid.http.e.a.a(PIN.getBytes()));
        Activity unlock = launch();
        assertEquals(core().f, text(unlock, R.id.ucrTextView));
        assertEquals(8, core().f.length());

        shadowOf(unlock).clickMenuItem(R.string.menu_item_id_unlock);
        assertEquals(unlock.getString(R.string.alert_ucr_entry_empty_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // A well-formed 8-digit guess draws the invalid alert rather than the empty-entry alert.
        type(unlock, R.id.ucEditText, "12345678");
        shadowOf(unlock).clickMenuItem(R.string.menu_item_id_unlock);
        assertEquals(unlock.getString(R.string.alert_ucr_entry_invalid_msg), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        type(unlock, R.id.ucEditText, unlockCode);
        shadowOf(unlock).clickMenuItem(R.string.menu_item_id_unlock);
        Activity setPin = next(unlock);
        assertTrue(setPin instanceof SetPinActivity);
        type(setPin, R.id.newPinEditText, "9753");
        type(setPin, R.id.confirmPinEditText, "9753");
        click(setPin, R.id.okButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(setPin) instanceof DisplayOTPActivity);

        // The PIN set after unlocking replaces the old one for later launches.
        assertTrue(next(enterPin(launch(), "9753")) instanceof DisplayOTPActivity);
    }

    @Test
    public void unlockOfATokenWithoutPinShowsACode() throws Exception {
        String code = activationCode(false, false, 1, false, 0);
        activate(code);
        core().n = 0;
        core().q();
        // A token without PIN is restored with the serial as its password.
        String unlockCode = unlockCode(code, SERIAL);
        Activity unlock = launch();
        type(unlock, R.id.ucEditText, unlockCode);
        shadowOf(unlock).clickMenuItem(R.string.menu_item_id_unlock);
        Activity shown = next(unlock);
        assertTrue(shown instanceof DisplayOTPActivity);
        assertEquals(8, text(shown, R.id.otpTextView).length());
        assertFalse(core().g);
    }

    @Test
    public void screenResumedAMinuteAfterTheAppWasLeftAsksForThePin() throws Exception {
        activate(PIN_CODE);
        Activity screen = launch();
        Intent shown = shadowOf(enterPin(screen, PIN)).getNextStartedActivity();
        ActivityController<DisplayOTPActivity> controller = Robolectric.buildActivity(DisplayOTPActivity.class, shown).setup();
        controller.pause().stop();
        // the app was left 61 s ago
        core().C -= 61 * 1000;
        // The restart comes more than a minute after the stop, so PIN entry must open over the
        // code screen.
        controller.restart().start().resume();
        assertTrue(next(controller.get()) instanceof EnterPinActivity);

        // a closed screen no longer opens PIN entry
        int observers = c.a().countObservers();
        // The count is taken before destroy, and exactly one observer must go away.
        controller.pause().stop().destroy();
        assertEquals(observers - 1, c.a().countObservers());
    }

    @Test
    public void exitItemAndBackKeyCloseTheScreen() throws Exception {
        activate(PIN_CODE);
        Activity screen = launch();
        // Unlike activation step 1, PIN entry closes on the back key at once, without an alert.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());

        screen = launch();
        shadowOf(screen).clickMenuItem(R.string.menu_item_id_exit);
        assertTrue(screen.isFinishing());
    }
}
