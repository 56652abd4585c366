package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

/**
 * Displays the RC, copies it to the clipboard, and prompts for selection of
 * self service.
 *
 */
public class Activation3Activity extends GlobalActivity {

    /**
     * Text view displaying the RC
     */
    private TextView rcText;
    
    /**
     * Saved instance state key for the displayed RC.
     */
    private final String rcTextKey = "rc_text_value";
    
    /**
     * Dialog id for self service dialog
     */
    private final int selfServiceDialogId = 201;
    
    /**
     * Dialog id for exit dialog
     */
    private final int exitDialogId = 202;


    /**
     * Listener for the back button click
     */
    private View.OnClickListener backListener = new Activation3ButtonListener(this);
    
    /**
     * Listener for the next button click
     */
    private View.OnClickListener nextListener = new Activation3RetryListener(this);
    

    /**
     * Builds and displays the confirmation dialog for the given dialog id.
     * 
     * @param dialogId
     *            Dialog id
     */
    final void showConfirmDialog(int dialogId) {
        // Each call builds a new dialog. Both dialogs are non-cancelable, so the back key or a tap
        // outside cannot dismiss them; only their two buttons close them.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (dialogId) {
            case selfServiceDialogId :
                // create the confirm self service dialog
                builder.setTitle(R.string.alert_confirm_self_service_title)
                    .setMessage(R.string.alert_confirm_self_service_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_yes, new Activation3DialogConfirmListener(this))
                    .setNeutralButton(R.string.button_no, new Activation3DialogCancelListener(this));
                
                // display the dialog
                builder.create().show();
                break;
            case exitDialogId :
                // create the exit confirm dialog
                builder.setTitle(R.string.alert_confirm_exit_activation_title)
                    .setMessage(R.string.alert_confirm_exit_activation_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_exit, new Activation3DialogOkListener(this))
                    .setNeutralButton(R.string.button_back, new Activation3DialogDismissListener(this));
                
                // display the dialog
                builder.create().show();
                break;
            // An unknown id builds nothing and shows no dialog, so callers must pass
            // selfServiceDialogId or exitDialogId.
            default :
                break;
        }
        
    }


    /**
     * Returns to the previous activation step.
     */
    static void openPreviousStep(Activation3Activity activity) {
        // Finishing after starting Activation2Activity removes this screen from the back stack, so
        // going back from the previous step does not return to the RC screen.
        activity.startActivity(new Intent(activity, Activation2Activity.class));
        activity.finish();
    }


    /**
     * Displays the self service confirmation dialog.
     */
    static void showSelfServiceDialog(Activation3Activity activity) {
        activity.showConfirmDialog(activity.selfServiceDialogId);
    }


    /**
     * Continues after activation: goes to PIN setup, the OTP menu or the OTP
     * display depending on the state of the core.
     */
    static void completeActivation(Activation3Activity activity) {
        // Every reflective failure, checked or not, leaves unchanged through rethrowUnchecked, so
        // this static method needs no throws clause.
        try {
            Object core;
            try {
                // This is a static call with one Context parameter. Wrapping null in an array
                // passes a single null argument, not an empty argument list.
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                        .getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable invocationError) {
                // Unwraps the InvocationTargetException so the exception raised inside the invoked
                // method propagates instead of the reflection wrapper.
                throw invocationError.getCause();
            }

            // This check comes first. When p is true the flow always goes to SetPinActivity, and
            // the h, q and r checks are never reached.
            if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("p")
                    .getBoolean(core)) {
                // a PIN has to be set first
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("v")
                        .setInt(core, 0);
                activity.startActivity(new Intent(activity, SetPinActivity.class));
                activity.finish();
                return;
            }

            boolean ready;
            try {
                ready = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                        .getMethod("h").invoke(core);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }

            // When h returns false no branch runs: no activity starts and this screen stays open.
            if (ready) {
                // Either q or r being true is enough. Then c is invoked and the OTP menu is shown
                // instead of the OTP display.
                if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("q")
                        .getBoolean(core)
                        || Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r")
                                .getBoolean(core)) {
                    try {
                        Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                                .getMethod("c").invoke(core);
                    } catch (Throwable invocationError) {
                        throw invocationError.getCause();
                    }
                    activity.startActivity(new Intent(activity, OTPMenuActivity.class));
                    activity.finish();
                    return;
                }

                // w is written before i is invoked, and both happen before DisplayOTPActivity
                // starts. An exception from i therefore leaves this screen in place.
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("w")
                        .setInt(core, 900);
                try {
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                            .getMethod("i").invoke(core);
                } catch (Throwable invocationError) {
                    throw invocationError.getCause();
                }
                activity.startActivity(new Intent(activity, DisplayOTPActivity.class));
                activity.finish();
            }
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler; rethrowUnchecked never returns
            // normally.
            throw rethrowUnchecked(thrown);
        }
    }


    /**
     * Shows the exit confirmation dialog.
     * 
     * @return always <code>true</code>
     * @see GlobalActivity#handleExitRequest()
     */
    @Override
    protected final boolean handleExitRequest() {
        // The activity is not finished here. What follows depends on the button the user picks in
        // the exit dialog.
        showConfirmDialog(exitDialogId);
        return true;
    }


    /**
     * Sets up the fonts and button listeners, displays the RC and copies it
     * to the clipboard.
     * 
     * @param savedInstanceState
     *            <code>Bundle</code> object containing data from a previous
     *            execution of this class. Will be null if there was no previous
     *            state available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activation3);

            // setup theme
            Object core;
            try {
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                        .getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }

            // title
            TextView textView = (TextView) findViewById(R.id.titleTextView);
            textView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("G").get(core));

            // step label
            textView = (TextView) findViewById(R.id.stepLabelTextView);
            textView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("I").get(core));
            
            // desc label
            textView = (TextView) findViewById(R.id.descTextView);
            textView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("I").get(core));
            
            // rc label
            textView = (TextView) findViewById(R.id.rcLabelTextView);
            textView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("I").get(core));
            
            // rc
            rcText = (TextView) findViewById(R.id.rcTextView);
            rcText.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("I").get(core));

            // back button
            Button button = (Button) findViewById(R.id.backButton);
            button.setOnClickListener(backListener);

            // next button
            button = (Button) findViewById(R.id.nextButton);
            button.setOnClickListener(nextListener);


            // set the rc
            rcText.setText((CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("j").get(null));

            // set the rc in the clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The static field j is read again here, not taken from rcText. When the activity is
            // recreated, onRestoreInstanceState may later replace the view text, but the clipboard
            // still holds j.
            clipboard.setText((CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("j").get(null));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }


    
    /**
     * Inflates the registration menu and re-adds its items.
     * 
     * @param menu
     *            <code>Menu</code> object for storing references to the
     *            <code> MenuItem</code>s of the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.menu_registration, menu);

        // remove the existing items to allow labels for these items to be updated
        menu.removeItem(R.string.menu_item_id_next);
        menu.removeItem(R.string.menu_item_id_back);
        menu.removeItem(R.string.menu_item_id_exit);
        
        // add the items
        menu.add(Menu.NONE, R.string.menu_item_id_next, Menu.NONE, R.string.menu_item_label_next);
        menu.add(Menu.NONE, R.string.menu_item_id_back, Menu.NONE, R.string.menu_item_label_back);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
    }


    /**
     * Clears the RC from the clipboard.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Overwrites the clipboard with an empty string so the RC does not stay there after this
        // screen goes away. onDestroy also runs when the activity is recreated, and the new
        // onCreate then copies the RC again.
        clipboard.setText("");
    }


    /**
     * Handler for menu item selection events.
     * 
     * @return <code>true</code> if a menu item has been acted on - otherwise
     *         return the super's handler's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.string.menu_item_id_next:
            // confirm self service
            showConfirmDialog(selfServiceDialogId);
            result = true;
            break;
        case R.string.menu_item_id_back:
            // go back to the previous step
            startActivity(new Intent(this, Activation2Activity.class));
            finish();
            result = true;
            break;
        case R.string.menu_item_id_exit:
            showConfirmDialog(exitDialogId);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }


    /**
     * Restores the displayed RC.
     * 
     * @see #rcTextKey for keys used in bundle
     * 
     * @param savedInstanceState
     *            <code>Bundle</code> object containing data from a previous
     *            execution of this class. Will be null if there was no previous
     *            state available.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so rcText is already bound and the saved text replaces the
        // value just read from j.
        if (savedInstanceState != null) {
            // extract and set the rc
            String rc = savedInstanceState.getString(rcTextKey);
            rcText.setText(rc);
        }
    }


    /**
     * Hook to provide a Bundle for persistent storage in case of application
     * cancellation by OS.
     * 
     * @see #rcTextKey for keys used in bundle
     * 
     * @param outState
     *            <code>Bundle</code> object to place the saved state in
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Keyed by rcTextKey, which onRestoreInstanceState reads back.
            outState.putString(rcTextKey, rcText.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original throwable is thrown unchanged,
        // checked or not. The declared RuntimeException is never returned.
        throw (T) thrown;
    }


}
