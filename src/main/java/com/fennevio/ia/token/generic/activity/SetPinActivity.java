/*
 * Sets the token's PIN. The two entries must be non-empty and equal; the PIN is then hashed by e.a
 * into a password, and the core's o seals the token with it. Success and failure each show an
 * alert whose listener decides what follows. startSession then stamps the session start and opens
 * either the OTP menu or a fresh security code, depending on the token's modes. The exit
 * confirmation and the options menu follow the same pattern as the activation screens.
 */
package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

/**
 * Takes a new PIN twice and seals the token with it: after activation, after an unlock, or to
 * change the PIN.
 */
public class SetPinActivity extends GlobalActivity {

    private EditText newPinEditText;

    private EditText confirmPinEditText;

    /**
     * Shows an alert whose button runs the listener.
     */
    private void showAlert(int titleId, int messageId, DialogInterface.OnClickListener listener) {
        // The alert cannot be cancelled, so the only way on is its button and that button's
        // listener.
        new AlertDialog.Builder(this).setTitle(titleId).setMessage(messageId).setCancelable(false)
                .setPositiveButton(R.string.button_ok, listener).create().show();
    }

    /**
     * Checks the two entries and seals the token with the PIN.
     */
    final void onSubmit() {
        String pin = newPinEditText.getText().toString().trim();
        String confirmation = confirmPinEditText.getText().toString().trim();
        // An empty entry is checked before the comparison, so two empty fields are never taken as
        // a matching PIN.
        if (pin.length() == 0 || confirmation.length() == 0) {
            showAlert(R.string.alert_pin_set_entry_empty_title, R.string.alert_pin_set_entry_empty_msg,
                    new SetPinDialogOkListener(this));
            return;
        }
        if (!pin.equals(confirmation)) {
            // Both fields are cleared on a mismatch, so the PIN must be typed twice again.
            newPinEditText.setText("");
            confirmPinEditText.setText("");
            showAlert(R.string.alert_pin_set_mismatch_title, R.string.alert_pin_set_mismatch_msg,
                    new SetPinDialogDismissListener(this));
            return;
        }
        boolean sealed;
        try {
            Object core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getMethod("a", Context.class).invoke(null, new Object[] {null});
            // The core never gets the raw PIN: e.a turns its bytes, in the platform default
            // charset, into the hex of their SHA-1, and that string is the sealing password.
            String password = (String) Class.forName("com.telrinia.softtoken.ezid.http.e.a")
                    .getMethod("a", byte[].class).invoke(null, new Object[] {pin.getBytes()});
            // o picks the token to seal: the one just activated, the one just unlocked, or the
            // session's. It returns false when there is none or sealing fails.
            sealed = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getMethod("o", String.class).invoke(core, password);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
        if (sealed) {
            showAlert(R.string.alert_pin_set_success_title, R.string.alert_pin_set_success_msg,
                    new SetPinDialogConfirmListener(this));
        } else {
            showAlert(R.string.alert_pin_set_failed_title, R.string.alert_pin_set_failed_msg,
                    new SetPinDialogCancelListener(this));
        }
    }

    /**
     * The PIN is set: a session starts on the menu or a security code.
     */
    static void startSession(SetPinActivity activity) {
        try {
            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
            Object core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            // c stamps the session start into C, which GlobalActivity's onPause refreshes and
            // onResume compares against the lock delay.
            coreClass.getMethod("c").invoke(core);
            // When q or r is set the token also offers response or signature codes, so the menu
            // opens to choose one; otherwise a security code is made at once.
            if (coreClass.getField("q").getBoolean(core) || coreClass.getField("r").getBoolean(core)) {
                activity.startActivity(new Intent(activity, OTPMenuActivity.class));
            } else {
                // w is set before i runs; i makes the code and keeps it in the core's k, with its
                // time in x.
                coreClass.getField("w").setInt(core, 900);
                coreClass.getMethod("i").invoke(core);
                activity.startActivity(new Intent(activity, DisplayOTPActivity.class));
            }
            activity.finish();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Shows the exit confirmation dialog.
     *
     * @return always <code>true</code>
     */
    @Override
    protected boolean handleExitRequest() {
        new AlertDialog.Builder(this).setTitle(R.string.alert_confirm_exit_activation_title)
                .setMessage(R.string.alert_confirm_exit_activation_msg).setCancelable(false)
                .setPositiveButton(R.string.button_exit, new SetPinDialogRetryListener(this))
                .setNeutralButton(R.string.button_back, new SetPinDialogCloseListener(this))
                .create().show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.set_pin);

            Object core;
            try {
                // A null context relies on an earlier screen having created the core.
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                        .getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }
            Typeface title = (Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core);
            Typeface text = (Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core);
            ((TextView) findViewById(R.id.titleTextView)).setTypeface(title);
            ((TextView) findViewById(R.id.descTextView)).setTypeface(text);
            ((TextView) findViewById(R.id.newPinLabelTextView)).setTypeface(text);
            ((TextView) findViewById(R.id.confirmPinLabelTextView)).setTypeface(text);
            newPinEditText = (EditText) findViewById(R.id.newPinEditText);
            confirmPinEditText = (EditText) findViewById(R.id.confirmPinEditText);
            ((Button) findViewById(R.id.okButton)).setOnClickListener(new SetPinSubmitClickListener(this));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_enter_pin, menu);
        // Removing and re-adding gives exactly OK then Exit, whatever the inflated menu held.
        menu.removeItem(R.string.menu_item_id_ok);
        menu.removeItem(R.string.menu_item_id_exit);
        menu.add(Menu.NONE, R.string.menu_item_id_ok, Menu.NONE, R.string.menu_item_label_ok);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.string.menu_item_id_ok:
            onSubmit();
            return true;
        case R.string.menu_item_id_exit:
            return handleExitRequest();
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Same rethrow pattern as in the activation screens.
        throw (T) thrown;
    }
}
