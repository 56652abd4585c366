/*
 * Collects the token serial as the first activation step and hands it to the core singleton before
 * opening step 2. onCreate fetches the core with a real context, so the core is created here if it
 * does not exist yet and later calls on this path may pass null. The same method applies the
 * core's typefaces and wires the next button. The next button, the Next menu item and the exit
 * confirmation all lead into submitSerial or handleExitRequest.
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
 * Activation step 1 of 3: takes the serial number of the token.
 */
public class Activation1Activity extends GlobalActivity {

    /**
     * Field for the serial number
     */
    private EditText serialEditText;

    /**
     * Keeps the serial in the core and opens step 2; an empty serial shows an alert.
     */
    static void submitSerial(Activation1Activity activity) {
        // The text is trimmed, so a serial of only spaces counts as empty and gets the alert.
        String serial = activity.serialEditText.getText().toString().trim();
        if (serial.length() == 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.alert_serial_entry_empty_title)
                    .setMessage(R.string.alert_serial_entry_empty_msg).setCancelable(false)
                    .setPositiveButton(R.string.button_ok, new Activation1DialogCancelListener(activity))
                    .create().show();
            return;
        }
        try {
            Object core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getMethod("a", Context.class).invoke(null, new Object[] {null});
            // The serial goes into core field e, which the later activation call reads as the
            // token's serial.
            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("e").set(core, serial);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
        // Step 1 finishes after opening step 2, so only one activation screen stays open.
        activity.startActivity(new Intent(activity, Activation2Activity.class));
        activity.finish();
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
                .setPositiveButton(R.string.button_exit, new Activation1DialogConfirmListener(this))
                .setNeutralButton(R.string.button_back, new Activation1DialogCancelListener(this))
                .create().show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activation1);

            Object core;
            try {
                // This screen passes itself, so the core is created here from the application
                // context when it does not yet exist.
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                        .getMethod("a", Context.class).invoke(null, this);
            } catch (Throwable invocationError) {
                // Reflection wraps failures of the called method, so the cause is rethrown and the
                // real error reaches the outer handler.
                throw invocationError.getCause();
            }
            Typeface title = (Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core);
            Typeface text = (Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core);
            ((TextView) findViewById(R.id.titleTextView)).setTypeface(title);
            ((TextView) findViewById(R.id.stepLabelTextView)).setTypeface(text);
            ((TextView) findViewById(R.id.descTextView)).setTypeface(text);
            serialEditText = (EditText) findViewById(R.id.serialEditText);
            serialEditText.setTypeface(text);
            ((Button) findViewById(R.id.nextButton)).setOnClickListener(new Activation1ButtonListener(this));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        // Removing before adding leaves exactly one Next and one Exit item, in this order,
        // whatever the inflated menu held. Removing an id that is absent does nothing.
        menu.removeItem(R.string.menu_item_id_next);
        menu.removeItem(R.string.menu_item_id_exit);
        menu.add(Menu.NONE, R.string.menu_item_id_next, Menu.NONE, R.string.menu_item_label_next);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Item ids are string resource ids, so these cases match the ids given to menu.add above.
        case R.string.menu_item_id_next:
            submitSerial(this);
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
        // Follows the same pattern as the base class: the throw at each call site marks that path
        // as ended, because this method never returns.
        throw (T) thrown;
    }
}
