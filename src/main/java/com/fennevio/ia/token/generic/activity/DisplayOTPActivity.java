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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
            Class<?> c_Reflection_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Method c_d_a = null;
            Object c_d = null;
            // invoke wraps whatever the target throws in InvocationTargetException; getCause
            // unwraps it so the caller sees the target's own exception. Every reflective call
            // below uses the same pattern.
            try
            {
                c_d_a = c_Reflection_ipx.getMethod("a", new Class[] {Context.class});
                c_d = c_d_a.invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            titleTextView = (TextView)findViewById(R.id.titleTextView);

            Field d_dcy = c_Reflection_ipx.getField("G");
            Object Typeface = d_dcy.get(c_d);
            titleTextView.setTypeface((Typeface) Typeface);

            scLabelTextView = (TextView)findViewById(R.id.scLabelTextView);

            d_dcy = c_Reflection_ipx.getField("G");
            Typeface = d_dcy.get(c_d);
            scLabelTextView.setTypeface((Typeface) Typeface);

            timeTextView = (TextView)findViewById(R.id.timeTextView);

            d_dcy = c_Reflection_ipx.getField("I");
            Typeface = d_dcy.get(c_d);
            timeTextView.setTypeface((Typeface) Typeface);

            otpTextView = (TextView)findViewById(R.id.otpTextView);

            d_dcy = c_Reflection_ipx.getField("I");
            Typeface = d_dcy.get(c_d);
            otpTextView.setTypeface((Typeface) Typeface);

            warnTextView = (TextView)findViewById(R.id.warnTextView);

            d_dcy = c_Reflection_ipx.getField("I");
            Typeface = d_dcy.get(c_d);
            warnTextView.setTypeface((Typeface) Typeface);

            // Show refresh OTP button
            nextOtpButton = (Button)findViewById(R.id.nextOTPButton);
            nextOtpButton.setOnClickListener(nextOtpListener);

            Button b = (Button)findViewById(R.id.otherFunctionsButton);
            b.setOnClickListener(otherFunctionsListener);

            Class<?> b_c = Class.forName("com.telrinia.softtoken.ezid.http.e.c");
            Method b_c_a = null;
            Object c = null;
            try
            {
                b_c_a = b_c.getMethod("a", new Class[] {});
                c = b_c_a.invoke(null, new Object[] {});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            Method c_addObserver = null;
            try
            {
                c_addObserver = b_c.getMethod("addObserver", new Class[] {Observer.class});
                c_addObserver.invoke(c, new Object[] {DisplayOTPActivity.this});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // Bound to the looper of the thread running onCreate, which is the main thread, so
            // posted ticks may touch views.
            refreshHandler = new Handler();

            Method c_d_a2 = null;
            Object c_d2 = null;
            try
            {
                c_d_a2 = c_Reflection_ipx.getMethod("a", new Class[] {Context.class});
                c_d2 = c_d_a2.invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // set title depending on type - Signature or Challenge/Response OTP
            Field d_w = c_Reflection_ipx.getField("w");
            int value = d_w.getInt(c_d2);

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
            Field d_k = c_Reflection_ipx.getField("k");
            // The same value from k is shown here and copied below. The cast means k must hold a
            // CharSequence or null.
            this.otpTextView.setText((CharSequence)d_k.get(c_d2));

            // Add to clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            Field d_k2 = c_Reflection_ipx.getField("k");
            // Legacy android.text clipboard API; setText replaces whatever the clipboard held.
            clipboard.setText((CharSequence)d_k2.get(c_d2));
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

            Class<?> c_d_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
            Object c_d = null;
            Method c_d_a = null;

            Method c_d_a2 = null;
            Object c_d2 = null;

            try
            {
                c_d_a = c_d_ipx.getMethod("a", new Class[] {Context.class});
                c_d = c_d_a.invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            Field d_w = c_d_ipx.getField("w");

            // Mode = 900 OTP
            // Mode = 901 Response Code
            // Mode = 902 Signature

            int value = d_w.getInt(c_d);

            // Any mode other than OTP gets a new code right away
            boolean isOTPCodeGenerated = value != 900;

            // u is checked for null and empty before the string compares, so the casts and
            // equalsIgnoreCase never run on null. Matching ignores case, so "hotp" also counts as
            // HOTP.
            if (value == 900 &&
               (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(c_d) != null) &&
               (((String)Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(c_d)).length() > 0))
            {
                if (((String)Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(c_d)).equalsIgnoreCase("HOTP"))
                {
                    // user can always tap Next OTP button for HOTP
                    isOTPCodeGenerated = true;
                }
                else if (((String)Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(c_d)).equalsIgnoreCase("TOTP"))
                {
                    // Make sure 30 seconds have passed between OTP generations
                    try
                    {
                        c_d_a2 = c_d_ipx.getMethod("a", new Class[] {Context.class});
                        c_d2 = c_d_a2.invoke(null, new Object[] {null});
                    }
                    catch (Throwable th)
                    {
                        // Rethrow only the exception that the method itself threw
                        throw th.getCause();
                    }

                    // Whole seconds since x, truncated. After 29.9 s this gives 29, which is still
                    // too early; after 30.0 s it gives 30, which allows a new code.
                    int timeDiff = (int)((System.currentTimeMillis() - Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("x").getLong(c_d2)) / 1000);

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
                Field d_p = c_d_ipx.getField("p");

                if (d_p.getBoolean(c_d) == true)
                {
                    // make sure state is set back to regular OTP activity
                    Field d_w2 = c_d_ipx.getField("w");
                    // w and v are set before switching. After a correct PIN, EnterPinActivity then
                    // takes its v == 2, w == 900 branch, invokes i and reopens this screen.
                    d_w2.setInt(c_d, 900);

                    Field d_v2 = c_d_ipx.getField("v");
                    d_v2.setInt(c_d, 2);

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

            Class<?> c_d_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object c_d = null;
            Method c_d_a = null;

            try
            {
                c_d_a = c_d_ipx.getMethod("a", new Class[] {Context.class});
                c_d = c_d_a.invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            int timeDiff = (int) ((System.currentTimeMillis() - Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("x").getLong(c_d)) / 1000);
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
            Class<?> c_d_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object c_d = null;
            try
            {
                c_d = c_d_ipx.getMethod("a", new Class[] {Context.class}).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            int timeDiff = (int) ((System.currentTimeMillis() - c_d_ipx.getField("x").getLong(c_d)) / 1000);
            if (timeDiff < 60)
            {
                String timeLeft = Integer.toString(60 - timeDiff);
                timeTextView.setText(timeLeft);
                return;
            }

            timeTextView.setText("");

            Object c_d2 = null;
            try
            {
                c_d2 = c_d_ipx.getMethod("a", new Class[] {Context.class}).invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // clear the expired code
            Field d_k = c_d_ipx.getField("k");
            // k is cleared in the object returned by a, not only on screen, so later reads also
            // get null. setText(null) shows an empty field.
            d_k.set(c_d2, null);
            otpTextView.setText((CharSequence)d_k.get(c_d2));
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

            Class<?> c_d_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object c_d = null;
            Method c_d_a = null;

            try
            {
                c_d_a = c_d_ipx.getMethod("a", new Class[] {Context.class});
                c_d = c_d_a.invoke(null, new Object[] {null});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            Field d_w = c_d_ipx.getField("w");

            // set state to OTP
            d_w.setInt(c_d, 900);

            Method c_d_i = null;

            // w is set to 900 before i is invoked, and k is read only after i returns. The order
            // must stay the same.
            try
            {
                c_d_i = c_d_ipx.getMethod("i", new Class[] {});
                c_d_i.invoke(c_d, new Object[] {});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            Field d_k = c_d_ipx.getField("k");
            this.otpTextView.setText((CharSequence)d_k.get(c_d));

            // 60 matches the window that updateCountdown counts down from.
            String timeLeft = Integer.toString(60);
            timeTextView.setText(timeLeft);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            Field d_k2 = c_d_ipx.getField("k");
            clipboard.setText((CharSequence)d_k2.get(c_d));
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
