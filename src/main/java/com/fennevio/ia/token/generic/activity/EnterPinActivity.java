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
            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");

            Object core = null;
            try
            {
                // Unlike the later calls to a, this one passes this activity, not null, as the
                // Context.
                core = coreClass.getMethod("a", Context.class).invoke(null, this);
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);

            titleTextView.setTypeface((Typeface)coreClass.getField("G").get(core));

            TextView enterPinLabelTextView = (TextView)findViewById(R.id.enterPinLabelTextView);

            enterPinLabelTextView.setTypeface((Typeface)coreClass.getField("I").get(core));

            pinEditText = (EditText)findViewById(R.id.pinEditText);

            pinEditText.setTypeface((Typeface)coreClass.getField("I").get(core));

            pinEditText.setOnEditorActionListener(editorActionListener);

            // Buttons
            this.okButton = (Button)findViewById(R.id.okButton);
            okButton.setOnClickListener(okClickListener);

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
                eventsClass.getMethod("addObserver", Observer.class).invoke(events, EnterPinActivity.this);
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            // Check if this is a regular Enter PIN activity
            // or the entry of the current PIN
            // v == 1 selects the current-PIN label. After a correct PIN, submitPin sends v == 1 on
            // to SetPinActivity.
            int purpose = coreClass.getField("v").getInt(core);

            if (purpose == 1)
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

                String version = null;
                try
                {
                    version = (String) coreClass.getMethod("u").invoke(core);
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
                    try
                    {
                        pin = (String)Class.forName("com.telrinia.softtoken.ezid.http.e.a").getMethod("a", byte[].class).invoke(null, new Object[] {plainPin});
                    }
                    catch (Throwable th)
                    {
                        // Rethrow only the exception that the method itself threw
                        throw th.getCause();
                    }
                }

                Boolean pinAccepted = null;
                try
                {
                    pinAccepted = (Boolean) coreClass.getMethod("d", String.class).invoke(core, pin);
                }
                catch (Throwable th)
                {
                    // Rethrow only the exception that the method itself threw
                    throw th.getCause();
                }

                // pinAccepted is unboxed, so d must return a non-null Boolean. On success, s runs
                // before v is read.
                if (pinAccepted)
                {
                    try
                    {
                        coreClass.getMethod("s").invoke(core);
                    }
                    catch (Throwable th)
                    {
                        // Rethrow only the exception that the method itself threw
                        throw th.getCause();
                    }

                    int purpose = coreClass.getField("v").getInt(core);
                    if (purpose == 1){
                        // display activity that requires entry of new PIN
                        Intent newIntent = new Intent(this, SetPinActivity.class);
                        startActivity(newIntent);
                        finish();
                    } else
                    {
                        if (purpose == 2){
                            int codeKind = coreClass.getField("w").getInt(core);
                            if (codeKind == 901) {
                                // Display Challenge/Response activity
                                Intent newIntent = new Intent(this, ChallengeActivity.class);
                                startActivity(newIntent);
                                finish();
                            } else if (codeKind == 902)
                            {
                                // get Signature Code
                                // The list in E is cleared in place, not replaced, and must not be
                                // null. F is reset to 0 before the signature screen opens.
                                // prepare array list for new data
                                ((ArrayList) coreClass.getField("E").get(core)).clear();

                                coreClass.getField("F").setInt(core, 0);

                                // Display Unique Signature activity
                                Intent newIntent = new Intent(this, SignatureActivity.class);
                                startActivity(newIntent);
                                finish();
                            } else
                            {
                                if (codeKind == 900){

                                    try
                                    {
                                        coreClass.getMethod("i").invoke(core);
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
                            try
                            {
                                coreClass.getMethod("c").invoke(core);
                            }
                            catch (Throwable th)
                            {
                                // Rethrow only the exception that the method itself threw
                                throw th.getCause();
                            }

                            // If q or r is true, the main menu opens. Otherwise w is set to 900
                            // and i runs before the OTP screen, the same order as
                            // DisplayOTPActivity.showOtpCode.
                            if (coreClass.getField("q").getBoolean(core) || coreClass.getField("r").getBoolean(core))
                            {
                                // Display main menu
                                Intent intent = new Intent(this, OTPMenuActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                // Set state back to OTP
                                coreClass.getField("w").setInt(core, 900);

                                try
                                {
                                    coreClass.getMethod("i").invoke(core);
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

            try
            {
                coreClass.getMethod("t").invoke(core);
            }
            catch (Throwable th)
            {
                // Rethrow only the exception that the method itself threw
                throw th.getCause();
            }

            if (coreClass.getField("n").getInt(core) == 0)
            {
                try
                {
                    coreClass.getMethod("q").invoke(core);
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

            Object core;

            switch (errorCodeId)
            {
                case emptyPinCode:
                    builder.setTitle(R.string.alert_pin_entry_empty_title)
                        .setMessage(R.string.alert_pin_entry_empty_msg).setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new EnterPinCancelListener(this));
                    break;
                case authFailedCode:
                {
                    Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
                    try
                    {
                        core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
                    }
                    catch (Throwable th)
                    {
                        // Rethrow only the exception that the method itself threw
                        throw th.getCause();
                    }
                    int failCount = coreClass.getField("n").getInt(core);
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
            // Nothing is hidden when no view has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
