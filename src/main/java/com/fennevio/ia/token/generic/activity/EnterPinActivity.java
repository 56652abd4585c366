package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Takes the PIN, checks it with d and opens the next screen based on v and w. Like
 * DisplayOTPActivity, it registers as an observer in onCreate; a notification restarts this
 * screen.
 */
public class EnterPinActivity extends GlobalActivity implements Observer
{
    EditText pinEditText;
    private Button okButton;

    /** Dialog ids for an empty PIN and a failed PIN check */
    private final int emptyPinCode = 401;
    /**
     * Both ids must stay final with constant initializers, because showPinError uses them as case
     * labels.
     */
    private final int authFailedCode = 403;
    /**
     * Save and restore must use this same key.
     */
    private final String pinTextKey = "pin_edit_text_value";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.enter_pin);

            // Set typefaces
            Class<?> c_Reflection_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Method c_d_a = null;
            Object c_d = null;
            try
            {
                c_d_a = c_Reflection_ipx.getMethod("a", new Class[] {Context.class});
                // Unlike the later calls to a, this one passes this activity, not null, as the
                // Context.
                c_d = c_d_a.invoke(null, new Object[] {this});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);

            Field d_dcy = c_Reflection_ipx.getField("G");
            Object Typeface = d_dcy.get(c_d);
            titleTextView.setTypeface((Typeface)Typeface);

            TextView enterPinLabelTextView = (TextView)findViewById(R.id.enterPinLabelTextView);

            d_dcy = c_Reflection_ipx.getField("I");
            Typeface = d_dcy.get(c_d);
            enterPinLabelTextView.setTypeface((Typeface)Typeface);

            pinEditText = (EditText)findViewById(R.id.pinEditText);

            d_dcy = c_Reflection_ipx.getField("I");
            Typeface = d_dcy.get(c_d);
            pinEditText.setTypeface((Typeface)Typeface);

            pinEditText.setOnEditorActionListener(editorActionListener);

            // Buttons
            this.okButton = (Button)findViewById(R.id.okButton);
            okButton.setOnClickListener(okClickListener);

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
                c_addObserver.invoke(c, new Object[] {EnterPinActivity.this});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // Check if this is a regular Enter PIN activity
            // or the entry of the current PIN
            Field fly = c_Reflection_ipx.getField("v");
            // v == 1 selects the current-PIN label. After a correct PIN, submitPin sends v == 1 on
            // to SetPinActivity.
            int i = fly.getInt(c_d);

            if (i == 1)
            {
                enterPinLabelTextView.setText(R.string.enter_pin_enter_current_pin);
            }
            else
            {
                enterPinLabelTextView.setText(R.string.enter_pin_enter_pin);
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new EnterPinEditorActionListener(this);

    private View.OnClickListener okClickListener = new EnterPinClickListener(this);

    final void submitPin()
    {
        // OK is disabled first, and only showPinError and onResume enable it again. Paths that
        // open another activity leave it disabled. So does v == 2 with w outside 900–902, which
        // stays on this screen.
        try
        {
            // disallow PIN resubmission
            okButton.setEnabled(false);

            // Hide the soft keyboard
            hideKeyboard();

            // Trimmed, so a PIN of only spaces counts as empty and gets the empty-PIN dialog
            // without reaching d.
            String pin = pinEditText.getText().toString().trim();
            if (pin.length() == 0)
            {
                showPinError(emptyPinCode);
            }
            else
            {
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

                Method c_d_u = null;
                String version = null;
                try
                {
                    c_d_u = c_d_ipx.getMethod("u", new Class[] {});
                    version = (String) c_d_u.invoke(c_d, new Object[] {});
                }
                catch (Throwable th)
                {
                    // Rethrow only the exception that the method itself threw
                    throw th.getCause();
                }

                // version is dereferenced here, so u must return a non-null String.
                if (!version.equals("2.0.1.1"))
                {
                    // Transform the PIN unless the version is 2.0.1.1
                    byte[] plainPin = pin.getBytes();

                    // getBytes uses the platform default charset, UTF-8 on Android. The String
                    // returned by a replaces pin and is what d receives.
                    Class<?> a_a = Class.forName("com.telrinia.softtoken.ezid.http.e.a");

                    Method a_a_a = null;
                    try
                    {
                        a_a_a = a_a.getMethod("a", new Class[] {byte[].class});
                        pin = (String)a_a_a.invoke(null, new Object[] {plainPin});
                    }
                    catch (Throwable th)
                    {
                        // Rethrow only the exception that the method itself threw
                        throw th.getCause();
                    }
                }

                Method c_d_d = null;
                Boolean e = null;
                try
                {
                    c_d_d = c_d_ipx.getMethod("d", new Class[] {String.class});
                    e = (Boolean) c_d_d.invoke(c_d, new Object[] {pin});
                }
                catch (Throwable th)
                {
                    // Rethrow only the exception that the method itself threw
                    throw th.getCause();
                }

                // e is unboxed, so d must return a non-null Boolean. On success, s runs before v
                // is read.
                if (e)
                {
                    Method c_d_s = null;
                    try
                    {
                        c_d_s = c_d_ipx.getMethod("s", new Class[] {});
                        c_d_s.invoke(c_d, new Object[] {});
                    }
                    catch (Throwable th)
                    {
                        // Rethrow only the exception that the method itself threw
                        throw th.getCause();
                    }

                    Field d_v = c_d_ipx.getField("v");

                    int i = d_v.getInt(c_d);
                    if (i == 1){
                        // display activity that requires entry of new PIN
                        Intent newIntent = new Intent(this, SetPinActivity.class);
                        startActivity(newIntent);
                        finish();
                    } else
                    {
                        Field d_v2 = c_d_ipx.getField("v");

                        int i2 = d_v2.getInt(c_d);
                        if (i2 == 2){
                            Field d_w = c_d_ipx.getField("w");
                            int i3 = d_w.getInt(c_d);
                            if (i3 == 901) {
                                // Display Challenge/Response activity
                                Intent newIntent = new Intent(this, ChallengeActivity.class);
                                startActivity(newIntent);
                                finish();
                            } else if (i3 == 902)
                            {
                                // get Signature Code
                                Field d_E = c_d_ipx.getField("E");
                                // The list in E is cleared in place, not replaced, and must not be
                                // null. F is reset to 0 before the signature screen opens.
                                ArrayList arrayList = (ArrayList)d_E.get(c_d);
                                // prepare array list for new data
                                arrayList.clear();

                                Field d_F = c_d_ipx.getField("F");
                                int value = 0;
                                d_F.setInt(c_d, value);

                                // Display Unique Signature activity
                                Intent newIntent = new Intent(this, SignatureActivity.class);
                                startActivity(newIntent);
                                finish();
                            } else
                            {
                                Field d_w2 = c_d_ipx.getField("w");
                                int w = d_w2.getInt(c_d);

                                if (w == 900){

                                    Method c_d_i = null;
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

                                    // Display an OTP
                                    Intent newIntent = new Intent(this, DisplayOTPActivity.class);
                                    startActivity(newIntent);
                                    finish();
                                }
                            }

                        } else
                        {
                            // Any v other than 1 and 2: c runs before q and r are read.
                            Method c_d_c = null;
                            try
                            {
                                c_d_c = c_d_ipx.getMethod("c", new Class[] {});
                                c_d_c.invoke(c_d, new Object[] {});
                            }
                            catch (Throwable th)
                            {
                                // Rethrow only the exception that the method itself threw
                                throw th.getCause();
                            }

                            Field d_q = c_d_ipx.getField("q");

                            // If q or r is true, the main menu opens. Otherwise w is set to 900
                            // and i runs before the OTP screen, the same order as
                            // DisplayOTPActivity.showOtpCode.
                            if ((d_q.getBoolean(c_d)) || (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r").getBoolean(c_d)))
                            {
                                // Display main menu
                                Intent intent = new Intent(this, OTPMenuActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                // Set state back to OTP
                                Field d_w3 = c_d_ipx.getField("w");
                                d_w3.setInt(c_d, 900);

                                Method c_d_i2 = null;
                                try
                                {
                                    c_d_i2 = c_d_ipx.getMethod("i", new Class[] {});
                                    c_d_i2.invoke(c_d, new Object[] {});
                                }
                                catch (Throwable th)
                                {
                                    // Rethrow only the exception that the method itself threw
                                    throw th.getCause();
                                }

                                // Display an OTP
                                Intent newIntent = new Intent(this, DisplayOTPActivity.class);
                                startActivity(newIntent);
                                finish();
                            }
                        }
                    }
                } else
                {
                    // Clear the PIN
                    pinEditText.setText("");

                    // The field is cleared before checkActivation, so a rejected PIN never stays
                    // visible.
                    checkActivation();
                }
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * After a rejected PIN, t runs first and then n decides. n == 0 invokes q and opens
     * activation; any other value shows the failure dialog with n.
     */
    private void checkActivation()
    {
        try
        {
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

            Method c_d_t = null;
            try
            {
                c_d_t = c_d_ipx.getMethod("t", new Class[] {});
                c_d_t.invoke(c_d, new Object[] {});
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            Field d_n = c_d_ipx.getField("n");

            if (d_n.getInt(c_d) == 0)
            {
                Method c_d_q = null;
                try
                {
                    c_d_q = c_d_ipx.getMethod("q", new Class[] {});
                    c_d_q.invoke(c_d, new Object[] {});
                }
                catch (Throwable th)
                {
                    // Rethrow only the exception that the method itself threw
                    throw th.getCause();
                }
                // Counter reached zero: go to activation
                Intent newIntent = new Intent(this, Activation1Activity.class);
                startActivity(newIntent);
                finish();
            }
            else
            {
                showPinError(authFailedCode);
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    private void showPinError(int errorCodeId)
    {
        try
        {
            // Enable OK button
            this.okButton.setEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String message;

            Object c_d;

            Method c_d_a = null;

            switch (errorCodeId)
            {
                case emptyPinCode:
                    builder.setTitle(R.string.alert_pin_entry_empty_title)
                        .setMessage(R.string.alert_pin_entry_empty_msg).setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new EnterPinCancelListener(this));
                    break;
                case authFailedCode:
                {
                    Class<?> c_d_ipx = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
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
                    Field d_n = c_d_ipx.getField("n");
                    int failCount = d_n.getInt(c_d);
                    // A fixed 5 is passed with failCount to the message format. For example,
                    // failCount 3 gives the arguments 3 and 5.
                    int delayCount = 5;

                    message = getString(R.string.alert_pin_authentication_msg,
                        failCount, delayCount);

                    builder.setTitle(R.string.alert_pin_authentication_title).setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new EnterPinCancelShowKeyboardListener(this));
                    break;
                }
                // Unknown ids return without a dialog; the OK button has already been enabled
                // again.
                default:
                    return;
            }
            builder.create().show();
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (imm != null && imm.isActive() && view != null)
        {
            // 2 is InputMethodManager.HIDE_NOT_ALWAYS. Nothing is hidden when no view has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_enter_pin, menu);

        // remove the menu items just in case they already exist (paranoia)
        menu.removeItem(R.string.menu_item_id_ok);
        menu.removeItem(R.string.menu_item_id_exit);

        // Item ids are string resource ids, matched again in onOptionsItemSelected.
        menu.add(Menu.NONE, R.string.menu_item_id_ok, Menu.NONE, R.string.menu_item_label_ok);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Pass these events on to the on-screen handlers
            case R.string.menu_item_id_ok:
                // The menu OK runs the same path as the button, including the disable and
                // re-enable.
                submitPin();
                return true;
            case R.string.menu_item_id_exit:
                // Close Token
                exitApplication();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The typed PIN text goes into the saved-state Bundle under pinTextKey.
        if (outState != null)
        {
            // Save the state of the PIN EditText
            outState.putString(pinTextKey, pinEditText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // super runs first, so the saved text overrides whatever the view restored itself.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restore the state of the PIN EditText
            pinEditText.setText(savedInstanceState.getString(pinTextKey));
        }
    }

    /**
     * Starts a fresh instance and finishes this one, so the typed PIN is dropped.
     */
    @Override
    public void update(Observable arg0, Object arg1)
    {
        // Restart PIN entry
        Intent i = new Intent(this, EnterPinActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume()
    {
        // OK is enabled again after super, for returns after submitPin disabled it.
        super.onResume();

        // Re-enable OK button
        okButton.setEnabled(true);
    }

    // Lets checked exceptions from reflective calls pass through unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call; the erased cast throws the original
        // object unchanged.
        throw (T) thrown;
    }
}
