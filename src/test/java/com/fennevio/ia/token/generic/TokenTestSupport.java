/*
 * Static helpers shared by the screen tests. newProcess resets static state so that each launch
 * acts as a cold start. launch and next build the screens the app opens, based on the intents it
 * started. type, click, press and alert drive views and dialogs, and clicks are followed by idling
 * the main looper. activate and unlockCode prepare stored token state and the matching unlock
 * code.
 */
package com.fennevio.ia.token.generic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.fennevio.ia.token.generic.activity.SplashActivity;
import com.telrinia.softtoken.ezid.http.a.Device;
import com.telrinia.softtoken.ezid.http.b.Base64;
import com.telrinia.softtoken.ezid.http.d.TokenConfig;
import com.telrinia.softtoken.ezid.http.e.a;
import com.telrinia.softtoken.ezid.http.e.c;
import com.telrinia.softtoken.ezid.http.e.d;

import unnamed.OcraGenerator;
import unnamed.StringSplitter;

/**
 * Builds serial numbers and activation codes with valid check digits, activates tokens through
 * the core, and drives the screens from the launcher.
 */
public final class TokenTestSupport {

    /** A 12-digit serial; its leading 2 keeps the key derivation short. */
    public static final String SERIAL = withCheckDigit("20000001234");

    public static final String PIN = "2468";

    private TokenTestSupport() {
    }

    /** The UPC-A check digit of TokenCodes appended. */
    public static String withCheckDigit(String digits) {
        // Counting positions from 1, odd digits weigh 3 and even digits weigh 1. For example,
        // 20000001234 sums to 3*8+4=28, so the check digit is 2 and SERIAL becomes 200000012342.
        int odd = 0;
        int even = 0;
        for (int i = 1; i <= digits.length(); i++) {
            int digit = digits.charAt(i - 1) - '0';
            if (i % 2 == 0) {
                even += digit;
            } else {
                odd += digit;
            }
        }
        int rest = (3 * odd + even) % 10;
        return digits + (rest == 0 ? 0 : 10 - rest);
    }

    /** An activation code for 8-digit codes with the given settings. */
    public static String activationCode(boolean totp, boolean pin, int mode, boolean rc, int pbkd) {
        // Appends three setting digits to 1234, then the check digit. Each sum must stay below 10,
        // or the code grows a digit. For example, totp false, pin true, mode 1, rc false and pbkd
        // 0 give 1234120, plus 7, which makes 12341207.
        return withCheckDigit("1234" + ((pin ? 1 : 0) + 2 * (mode - 1)) + ((totp ? 4 : 0) + 2) + (pbkd + (rc ? 2 : 0)));
    }

    /** A new process: no core instance, no observers, the splash armed. */
    public static void newProcess() throws Exception {
        // These statics are cleared by reflection so that one test's instance, observers and
        // splash flag cannot reach the next test.
        Field instance = d.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        c.a().deleteObservers();
        Field firstLaunch = SplashActivity.class.getDeclaredField("firstLaunch");
        firstLaunch.setAccessible(true);
        firstLaunch.setBoolean(null, true);
    }

    /** The core's one instance, as the screens see it. */
    public static d core() {
        return d.a((Context) null);
    }

    /** Activates and stores a token through the core, sealed with PIN when it has one. */
    public static d activate(String code) throws Exception {
        d core = d.a(RuntimeEnvironment.getApplication());
        core.e = SERIAL;
        // Whichever call p selects must also return true, or the test fails here.
        assertTrue(core.a(code, "1765800000000"));
        assertTrue(core.p ? core.o(a.a(PIN.getBytes())) : core.h());
        return core;
    }

    /** Starts the app from the launcher and returns the screen the splash opened. */
    public static Activity launch() throws Exception {
        // newProcess runs first, so the routing can depend only on what survives outside the
        // cleared statics.
        newProcess();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing two seconds of virtual time lets the splash's delayed routing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(splash);
    }

    /** Builds the screen that the activity started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // Taking the intent consumes it, so a second next for the same start fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        try {
            // The cast is unchecked and T comes from the caller's assignment, so a wrong type
            // fails only where the result is used.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The latest alert, which must be showing. */
    public static AlertDialog alert() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no alert", dialog);
        assertTrue("the alert is not showing", dialog.isShowing());
        return dialog;
    }

    public static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /** Presses a button of the latest alert. */
    public static void press(int which) {
        alert().getButton(which).performClick();
        // Idling runs whatever the click posted, such as a new start or another alert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events and without idling.
     */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The unlock code that the issuer would give for the stored token's unlock request code. */
    public static String unlockCode(String code, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The token is read from the token preferences, and restoreStateWithPin must return 0 for
        // the given password.
        byte[] stored = Base64.decode(context.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", ""));
        Device token = new Device();
        assertTrue(token.restoreStateWithPin(stored, password, new TokenConfig(code).describe()) == 0);
        Field key = Device.class.getDeclaredField("deviceKey");
        key.setAccessible(true);
        // Uses counter 0 and core().f as the question. An 8-character f becomes 16 hex digits,
        // padded to 256, and the answer has 8 digits.
        return OcraGenerator.generateOcra("OCRA-1:HOTP-SHA1-8:C-QA08", StringSplitter.bytesToHex((byte[]) key.get(token)),
                "0", core().f, "", "", "");
    }
}
