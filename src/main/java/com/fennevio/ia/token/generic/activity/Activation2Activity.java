/*
 * Second activation step: takes the activation code and runs the activation on a worker thread.
 * Submitting trims the code, disables the next button, sets the running flag and starts a thread
 * with the core and the code. Results come back through the static helpers: openNextStep on
 * success, showActivationFailed with a code on failure. Static fields hold the typing timestamps
 * and the running flag for the listener classes. A code change re-enables the next button.
 */
package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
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
 * Activation step 2 of 3: takes the activation code and activates the token.
 */
public class Activation2Activity extends GlobalActivity {

    /**
     * Times of the changes typed into the code field; they seed the activation.
     */
    static String typingTimestamps = "";

    /**
     * An activation is running.
     */
    static boolean inProgress;

    /**
     * Field for the activation code
     */
    private EditText codeEditText;

    /**
     * Next button, disabled while an activation runs
     */
    private Button nextButton;

    /**
     * Returns to step 1.
     */
    static void openPreviousStep(Activation2Activity activity) {
        // Going back recreates step 1 and finishes this screen; the serial already saved in the
        // core's e stays set.
        activity.startActivity(new Intent(activity, Activation1Activity.class));
        activity.finish();
    }

    /**
     * Shows that the activation failed, with its code.
     */
    static void showActivationFailed(Activation2Activity activity, int code) {
        // The failure code is formatted into the message string, so that resource takes one
        // integer placeholder.
        new AlertDialog.Builder(activity).setTitle(R.string.alert_activation_failed_title)
                .setMessage(activity.getString(R.string.alert_activation_failed_msg, code)).setCancelable(false)
                .setPositiveButton(R.string.button_ok, new Activation2DialogDismissListener(activity))
                .create().show();
        // Re-enabling next lets the user submit again after the alert, undoing the disable done in
        // onSubmit.
        activity.nextButton.setEnabled(true);
    }

    /**
     * Sets the running flag and returns the same value, so a caller can set and test it in one
     * expression.
     */
    static boolean setInProgress(boolean running) {
        inProgress = running;
        return running;
    }

    /**
     * The code changed: it may be submitted again.
     */
    static void onCodeChanged(Activation2Activity activity) {
        activity.nextButton.setEnabled(true);
    }

    /**
     * The token is activated: opens step 3.
     */
    static void openNextStep(final Activation2Activity activity) {
        // Called from the activation thread.
        activity.runOnUiThread(new Runnable() {
            // runOnUiThread posts the screen change to the main thread, so the worker thread never
            // starts or finishes activities itself.
            public void run() {
                activity.startActivity(new Intent(activity, Activation3Activity.class));
                activity.finish();
            }
        });
    }

    /**
     * Starts the activation with the entered code; an empty code shows an alert.
     */
    final void onSubmit() {
        // The code is trimmed first, so a code of only spaces counts as empty and no thread
        // starts.
        String code = codeEditText.getText().toString().trim();
        if (code.length() == 0) {
            new AlertDialog.Builder(this).setTitle(R.string.alert_activation_code_entry_empty_title)
                    .setMessage(R.string.alert_activation_code_entry_empty_msg).setCancelable(false)
                    .setPositiveButton(R.string.button_ok, new Activation2DialogCloseListener(this))
                    .create().show();
            return;
        }
        // The button stays disabled until a failure alert or a text change re-enables it, so
        // repeated taps on it cannot start parallel activations.
        nextButton.setEnabled(false);
        inProgress = true;
        try {
            // A null context suffices because step 1 already created the core with a real one.
            Object core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getMethod("a", Context.class).invoke(null, new Object[] {null});
            // The thread gets its own reference to the core and the trimmed code, so it does not
            // read the field after this method returns.
            new Thread(new Activation2VerifyRunnable(this, core, code)).start();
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
                .setPositiveButton(R.string.button_exit, new Activation2DialogConfirmListener(this))
                .setNeutralButton(R.string.button_back, new Activation2DialogCancelListener(this))
                .create().show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activation2);

            Object core;
            try {
                // With a null context this relies on step 1 having created the core.
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                        .getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }
            Typeface title = (Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core);
            Typeface text = (Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core);
            ((TextView) findViewById(R.id.titleTextView)).setTypeface(title);
            ((TextView) findViewById(R.id.stepLabelTextView)).setTypeface(text);
            ((TextView) findViewById(R.id.descTextView)).setTypeface(text);
            codeEditText = (EditText) findViewById(R.id.activationCodeEditText);
            codeEditText.setTypeface(text);
            codeEditText.addTextChangedListener(new Activation2TextWatcher(this));
            ((Button) findViewById(R.id.backButton)).setOnClickListener(new Activation2ButtonListener(this));
            nextButton = (Button) findViewById(R.id.nextButton);
            nextButton.setOnClickListener(new Activation2SubmitListener(this));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        menu.removeItem(R.string.menu_item_id_next);
        // Removing and re-adding gives exactly Next, Back and Exit, in that order, regardless of
        // the inflated menu.
        menu.removeItem(R.string.menu_item_id_back);
        menu.removeItem(R.string.menu_item_id_exit);
        menu.add(Menu.NONE, R.string.menu_item_id_next, Menu.NONE, R.string.menu_item_label_next);
        menu.add(Menu.NONE, R.string.menu_item_id_back, Menu.NONE, R.string.menu_item_label_back);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Next from the menu goes through the same empty-code check and button disabling as the
        // button.
        case R.string.menu_item_id_next:
            onSubmit();
            return true;
        case R.string.menu_item_id_back:
            openPreviousStep(this);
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
        // Same rethrow pattern as in the other screens.
        throw (T) thrown;
    }
}
