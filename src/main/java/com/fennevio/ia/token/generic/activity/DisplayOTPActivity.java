package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows a code, copies it to the clipboard and counts down the 60 seconds it stays on screen.
 * onCreate registers this activity as an observer, and any notification sends the user back to PIN
 * entry.
 */
public class DisplayOTPActivity extends GlobalActivity implements Observer
{
    private TextView titleTextView;
    private TextView scLabelTextView;
    TextView timeTextView;
    TextView otpTextView;
    private TextView warnTextView;
    private Button nextOtpButton;
    /**
     * Created in onCreate; onPause, stopRefresh and the leave paths use it without a null check. A
     * null refreshTask means no tick is scheduled, and onResume then builds a new one.
     */
    Handler refreshHandler;
    Runnable refreshTask;

    /** Id passed to the time delay dialog */
    private final int errorCode = 801;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.display_otp);

            // Set typefaces
            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object core = null;
            // invoke wraps whatever the target throws in InvocationTargetException; getCause
            // unwraps it so the caller sees the target's own exception. Every reflective call
            // below uses the same pattern.
            try
            {
                core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            titleTextView = (TextView)findViewById(R.id.titleTextView);

            titleTextView.setTypeface((Typeface) coreClass.getField("G").get(core));

            scLabelTextView = (TextView)findViewById(R.id.scLabelTextView);

            scLabelTextView.setTypeface((Typeface) coreClass.getField("G").get(core));

            timeTextView = (TextView)findViewById(R.id.timeTextView);

            timeTextView.setTypeface((Typeface) coreClass.getField("I").get(core));

            otpTextView = (TextView)findViewById(R.id.otpTextView);

            otpTextView.setTypeface((Typeface) coreClass.getField("I").get(core));

            warnTextView = (TextView)findViewById(R.id.warnTextView);

            warnTextView.setTypeface((Typeface) coreClass.getField("I").get(core));

            // Show refresh OTP button
            nextOtpButton = (Button)findViewById(R.id.nextOTPButton);
            nextOtpButton.setOnClickListener(nextOtpListener);

            Button otherFunctionsButton = (Button)findViewById(R.id.otherFunctionsButton);
            otherFunctionsButton.setOnClickListener(otherFunctionsListener);

            Class<?> eventsClass = Class.forName("com.telrinia.softtoken.ezid.http.e.c");
            Object events = null;
            try
            {
                events = eventsClass.getMethod("a").invoke(null);
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            try
            {
                eventsClass.getMethod("addObserver", Observer.class).invoke(events, DisplayOTPActivity.this);
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // Bound to the looper of the thread running onCreate, which is the main thread, so
            // posted ticks may touch views.
            refreshHandler = new Handler();

            // set title depending on type - Signature or Challenge/Response OTP
            int value = coreClass.getField("w").getInt(core);

            // Only 900, 901 and 902 change the three texts; any other value keeps the texts from
            // the layout.
            if (value == 900) {
                this.titleTextView.setText(R.string.display_otp_security_code);
                this.scLabelTextView.setText(R.string.display_otp_security_code);
                this.warnTextView.setText(R.string.display_otp_clipboard_otp);
            } else if (value == 901) {
                this.titleTextView.setText(R.string.display_otp_response_code);
                this.scLabelTextView.setText(R.string.display_otp_response_code);
                this.warnTextView.setText(R.string.display_otp_clipboard_response);
            } else if (value == 902) {
                this.titleTextView.setText(R.string.display_otp_signature_code);
                this.scLabelTextView.setText(R.string.display_otp_signature_code);
                this.warnTextView.setText(R.string.display_otp_clipboard_signature);
            }

            // Show OTP - challenge/response or signature
            // The same value from k is shown here and copied below. The cast means k must hold a
            // CharSequence or null.
            this.otpTextView.setText((CharSequence)coreClass.getField("k").get(core));

            // Add to clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // Legacy android.text clipboard API; setText replaces whatever the clipboard held.
            clipboard.setText((CharSequence)coreClass.getField("k").get(core));
        }
        catch (Throwable undeclared)
        {
            // Rethrows the caught object unchanged. Writing it as throw lets the compiler treat
            // this path as ending.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Called when the activity is paused and not visible to the user.
     */
    @Override
    public void onPause()
    {
        // Stops the ticks while hidden. Clearing refreshTask makes onResume build a fresh one.
        refreshHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        super.onPause();
    }

    /**
     * Stops the refresh task before the base class handling.
     */
    @Override
    protected final void stopRefresh()
    {
        refreshHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        super.stopRefresh();
    }

    /**
     * Initialize the contents of the options menu [onCreate]
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_display_otp, menu);

        // remove the menu items just in case they already exist (paranoia)
        menu.removeItem(R.string.menu_item_id_new_security_code);
        menu.removeItem(R.string.menu_item_id_other_functions);
        menu.removeItem(R.string.menu_item_id_exit);

        // Item ids are string resource ids. onOptionsItemSelected matches on the same ids, so the
        // two methods must stay in step.
        menu.add(Menu.NONE, R.string.menu_item_id_new_security_code, Menu.NONE, R.string.menu_item_label_new_security_code);
        menu.add(Menu.NONE, R.string.menu_item_id_other_functions, Menu.NONE, R.string.menu_item_label_other_functions);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.string.menu_item_id_new_security_code:
            {
                refreshOtp();
                return true;
            }
            case R.string.menu_item_id_other_functions:
            {
                // Cancels the ticks before leaving so no tick runs against a finishing activity.
                refreshHandler.removeCallbacks(refreshTask);
                refreshTask = null;

                Intent i = new Intent(this, OptionsActivity.class);
                startActivity(i);
                finish();
                return true;
            }
            case R.string.menu_item_id_exit:
            {
                // Close Token
                exitApplication();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private View.OnClickListener nextOtpListener = new DisplayOTPRefreshListener(this);

    /**
     * Should activate the OTP refresh; but if it is not time yet, show a warning dialog
     */
    final void refreshOtp()
    {
        // The button stays disabled when a new code is shown or the activity leaves. Only the
        // delay dialog and onResume enable it again. In mode 900 with u neither HOTP nor TOTP, no
        // code is made and no dialog is shown.
        try
        {
            // Disable the refresh OTP button
            nextOtpButton.setEnabled(false);

            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
            Object core = null;

            try
            {
                core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // Mode = 900 OTP
            // Mode = 901 Response Code
            // Mode = 902 Signature

            int value = coreClass.getField("w").getInt(core);

            // Any mode other than OTP gets a new code right away
            boolean isOTPCodeGenerated = value != 900;

            // u is checked for null and empty before the string compares, so the casts and
            // equalsIgnoreCase never run on null. Matching ignores case, so "hotp" also counts as
            // HOTP.
            if (value == 900 &&
               (coreClass.getField("u").get(core) != null) &&
               (((String)coreClass.getField("u").get(core)).length() > 0))
            {
                if (((String)coreClass.getField("u").get(core)).equalsIgnoreCase("HOTP"))
                {
                    // user can always tap Next OTP button for HOTP
                    isOTPCodeGenerated = true;
                }
                else if (((String)coreClass.getField("u").get(core)).equalsIgnoreCase("TOTP"))
                {
                    // Make sure 30 seconds have passed between OTP generations
                    // Whole seconds since x, truncated. After 29.9 s this gives 29, which is still
                    // too early; after 30.0 s it gives 30, which allows a new code.
                    int timeDiff = (int)((System.currentTimeMillis() - coreClass.getField("x").getLong(core)) / 1000);

                    // user can tap Next OTP button only after 30 seconds
                    if (timeDiff >= 30)
                    {
                        isOTPCodeGenerated = true;
                    }
                    else
                    {
                        // If less than 30 seconds have passed, give a warning to the user.
                        showTimeDelayDialog(errorCode);
                    }
                }
            }

            if (isOTPCodeGenerated)
            {
                // Check whether the PIN has to be entered again
                if (coreClass.getField("p").getBoolean(core))
                {
                    // make sure state is set back to regular OTP activity
                    // w and v are set before switching. After a correct PIN, EnterPinActivity then
                    // takes its v == 2, w == 900 branch, invokes i and reopens this screen.
                    coreClass.getField("w").setInt(core, 900);

                    coreClass.getField("v").setInt(core, 2);

                    Intent newIntent = new Intent(this, EnterPinActivity.class);
                    startActivity(newIntent);
                    finish();
                    // Returns so showOtpCode never runs for a finishing activity.
                    return;
                }

                // else just show the OTP code.
                showOtpCode();
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Shows how many seconds are left before a new OTP can be generated
     */
    private void showTimeDelayDialog(int timerId)
    {
        try
        {
            // Enable the refresh OTP button
            nextOtpButton.setEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = null;
            String message = null;

            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object core = null;

            try
            {
                core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            int timeDiff = (int) ((System.currentTimeMillis() - coreClass.getField("x").getLong(core)) / 1000);
            // Example: 12 seconds passed gives timeLeft 18. refreshOtp calls this only below 30
            // seconds, so the value is at least 1 unless a second passes between the two reads.
            int timeLeft = 30 - timeDiff;
            message = getString(R.string.alert_otp_time_delay_msg, timeLeft);

            // add the new alert message
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.button_ok, new DisplayOTPDialogCancelListener(this));
            // title stays null, so the dialog has no title. Because it is not cancelable, only OK
            // closes it.
            builder.create().show();
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Updates the remaining time; after 60 seconds the code is cleared
     */
    final void updateCountdown()
    {
        // Runs once per tick. The code is shown for 60 seconds after x: at 45 seconds the label
        // reads 15. From 60 on, the label is emptied and k is set to null.
        try
        {
            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object core = null;
            try
            {
                core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            int timeDiff = (int) ((System.currentTimeMillis() - coreClass.getField("x").getLong(core)) / 1000);
            if (timeDiff < 60)
            {
                String timeLeft = Integer.toString(60 - timeDiff);
                timeTextView.setText(timeLeft);
                return;
            }

            timeTextView.setText("");

            // clear the expired code
            // k is cleared in the object returned by a, not only on screen, so later reads also
            // get null. setText(null) shows an empty field.
            coreClass.getField("k").set(core, null);
            otpTextView.setText((CharSequence)coreClass.getField("k").get(core));
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Same steps as the other-functions menu item: stop ticks, open options, finish.
     */
    final void openOtherFunctions()
    {
        refreshHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        startActivity(new Intent(this, OptionsActivity.class));
        finish();
    }

    /**
     * Called when the activity is restored after a change in its visibility
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the application becomes "active" (either when it transitions from "paused", or when the application is started)
     */
    @Override
    public void onResume()
    {
        // onPause, onSaveInstanceState and stopRefresh set refreshTask to null, so a resume after
        // any of them builds a new tick.
        if (refreshTask == null)
        {
            refreshTask = new DisplayOTPTickRunnable(this);
        }
        // Posting runs the first tick right away, so the countdown is current as soon as the
        // screen shows.
        refreshHandler.post(refreshTask);
        super.onResume();

        // Enable the refresh OTP button
        nextOtpButton.setEnabled(true);
    }

    /**
     * Called when the application is stopped to give it a chance to save state before being killed
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Ticks stop when state is saved; onResume starts them again.
        refreshHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returns true without calling super, so the menu built in onCreateOptionsMenu is always
        // shown.
        return true;
    }

    /**
     * Any notification, whatever its arguments, leaves this screen for PIN entry.
     */
    @Override
    public void update(Observable arg0, Object arg1)
    {
        // Go back to PIN entry
        Intent i = new Intent(this, EnterPinActivity.class);
        startActivity(i);
        finish();
    }

    private View.OnClickListener otherFunctionsListener = new DisplayOTPToggleListener(this);

    private void showOtpCode()
    {
        try
        {
            // Texts are reset to the OTP wording because this can follow a screen opened in
            // response or signature mode.
            this.titleTextView.setText(R.string.display_otp_security_code);
            this.scLabelTextView.setText(R.string.display_otp_security_code);
            this.warnTextView.setText(R.string.display_otp_clipboard_otp);

            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object core = null;

            try
            {
                core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // set state to OTP
            coreClass.getField("w").setInt(core, 900);

            // w is set to 900 before i is invoked, and k is read only after i returns. The order
            // must stay the same.
            try
            {
                coreClass.getMethod("i").invoke(core);
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            this.otpTextView.setText((CharSequence)coreClass.getField("k").get(core));

            // 60 matches the window that updateCountdown counts down from.
            String timeLeft = Integer.toString(60);
            timeTextView.setText(timeLeft);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText((CharSequence)coreClass.getField("k").get(core));
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    // Lets checked exceptions from reflective calls pass through unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call, so checked exceptions pass the compiler.
        // The cast is erased, so the original object is thrown. This method never returns
        // normally.
        throw (T) thrown;
    }
}
