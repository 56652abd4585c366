package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Prompts user to enter a challenge from the site he/she is authenticating with.
 * Provides an options menu to get the response, return to the menu or exit.
 *
 */
public class ChallengeActivity extends GlobalActivity implements Observer {

    /**
     * Disabled while a submission is in progress. It is re-enabled in showEmptyEntryDialog and
     * onResume.
     */
    private Button okButton;

    /**
     * EditText displaying the entered challenge.
     */
    private EditText challengeEditText;

    /**
     * Dialog id for empty challenge entry.
     */
    private final int emptyEntryDialogId = 601;

    /**
     * Saved instance state key for the challenge entered by the user.
     */
    private final String challengeTextKey = "challenge_edit_text_value";

    /**
     * Listener for the okButton button click. Calls {@link #submitResponse()
     * submitResponse} when the button is clicked.
     */
    private View.OnClickListener okListener = new ChallengeSubmitListener(this);
    

    /**
     * Displays a popup indicating the challenge entry is empty.
     * 
     * @param dialogId
     *            id of the alert to build.
     *            
     * @see ChallengeDialogCancelListener#onClick(android.content.DialogInterface,
     *      int)
     */
    private void showEmptyEntryDialog(int dialogId) {
        // Re-enabled first because submitResponse disabled it before finding the entry empty.
        okButton.setEnabled(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_challenge_entry_empty_title)
                .setMessage(R.string.alert_challenge_entry_empty_msg).setCancelable(false)
                .setPositiveButton(R.string.button_ok, new ChallengeDialogCancelListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * If the virtual keypad is currently displayed, hide it.
     */
    private void hideKeyboard() {
        // Each check covers a case with nothing to hide: no input method service, an inactive one,
        // or no focused view whose window token could be passed.
        InputMethodManager keyboardMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if ((keyboardMgr != null) && (keyboardMgr.isActive()) && (view != null)) {
            keyboardMgr.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * If the challenge has been entered, start generation of the response and
     * switch to the OTP display activity. Else, display a challenge input is
     * empty dialog.
     */
    final void submitResponse() {
        try {
            // Disabled before any work so a second tap cannot submit twice. It stays disabled on
            // success, since the activity then finishes.
            okButton.setEnabled(false);
            hideKeyboard();
            // Trimmed, so input made only of whitespace counts as empty.
            String input = challengeEditText.getText().toString().trim();

            if (input.length() > 0) {
                Object core;
                try {
                    // This is a static call with one Context parameter. Wrapping null in an array
                    // passes a single null argument, not an empty argument list.
                    core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                            .getMethod("a", Context.class).invoke(null, new Object[] {null});
                } catch (Throwable invocationError) {
                    // Unwraps the InvocationTargetException so the exception raised inside the
                    // invoked method propagates instead of the reflection wrapper.
                    throw invocationError.getCause();
                }

                // not empty, so submit to start generation
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("D")
                        .set(core, input);
                // The trimmed challenge is already in D. w is written next, and both come before j
                // is invoked. DisplayOTPActivity starts only if j returns without throwing.
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("w")
                        .setInt(core, 901);
                try {
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                            .getMethod("j").invoke(core);
                } catch (Throwable invocationError) {
                    throw invocationError.getCause();
                }

                // switch to response activity
                startActivity(new Intent(this, DisplayOTPActivity.class));
                finish();
            } else { // challenge edittext was empty so display a popup to the user
                // Clears any leftover whitespace so the field is really empty when the dialog
                // appears.
                challengeEditText.setText("");
                showEmptyEntryDialog(emptyEntryDialogId);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }


    /**
     * Loads the provided layout resource for this activity, sets the fonts,
     * registers the button listener and registers with the core for updates.
     * 
     * @param savedInstanceState
     *            <code>Bundle</code> object containing data from a previous
     *            execution of this class. Will be null if there was no previous
     *            state available.
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.challenge_response);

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

            // challenge label
            textView = (TextView) findViewById(R.id.enterChallengeTextView);
            textView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("I").get(core));

            // challenge value
            challengeEditText = (EditText) findViewById(R.id.challengeEditText);
            challengeEditText.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
                    .getField("I").get(core));

            // button
            okButton = (Button) findViewById(R.id.okButton);
            okButton.setOnClickListener(okListener);

            // register with the core for updates
            Object events;
            try {
                // The object returned by c.a() gets this activity as an observer. update() then
                // runs for every notification it sends.
                events = Class.forName("com.telrinia.softtoken.ezid.http.e.c")
                        .getMethod("a").invoke(null);
            } catch (Throwable invocationError) {
                // Unwraps the InvocationTargetException so the exception raised inside the invoked
                // method propagates.
                throw invocationError.getCause();
            }
            try {
                Class.forName("com.telrinia.softtoken.ezid.http.e.c")
                        .getMethod("addObserver", Observer.class).invoke(events, this);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }


    /**
     * Inflates the menu defined by the XML file
     * 
     * @return <code>boolean</code>
     *             always true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.menu_challenge, menu);

        // remove the existing items to allow labels for these items to be updated
        menu.removeItem(R.string.menu_item_id_get_response);
        menu.removeItem(R.string.menu_item_id_menu);
        menu.removeItem(R.string.menu_item_id_exit);
        
        // add the items
        menu.add(Menu.NONE, R.string.menu_item_id_get_response, Menu.NONE,
                R.string.menu_item_label_get_response);
        menu.add(Menu.NONE, R.string.menu_item_id_menu, Menu.NONE, R.string.menu_item_label_menu);
        menu.add(Menu.NONE, R.string.menu_item_id_exit, Menu.NONE, R.string.menu_item_label_exit);
        return true;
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
        case R.string.menu_item_id_get_response:
            submitResponse();
            result = true;
            break;
        case R.string.menu_item_id_menu:
            startActivity(new Intent(this, OTPMenuActivity.class));
            finish();
            result = true;
            break;
        case R.string.menu_item_id_exit:
            // Uses handleExitRequest inherited from GlobalActivity; this class does not override
            // it.
            handleExitRequest();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }


    /**
     * Restores the challenge entered by the user after the screen orientation
     * change.
     * 
     * @param savedInstanceState
     *            <code>Bundle</code> object containing data from a previous
     *            execution of this class. Will be null if there was no previous
     *            state available.
     * 
     * @see #challengeTextKey challengeTextKey for keys used in bundle
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so challengeEditText is already bound and the saved text
        // replaces its contents.
        if (savedInstanceState != null) {
            // extract and set the challenge text
            String challenge = savedInstanceState.getString(challengeTextKey);
            challengeEditText.setText(challenge);
        }
    }


    /**
     * Re-enables the okButton button when returning to this activity.
     * 
     * @see #submitResponse()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Undoes the disable from submitResponse when the user comes back to this screen.
        okButton.setEnabled(true);
    }


    /**
     * Saves the challenge entered by the user.
     * To handle screen orientation changes.
     * 
     * @param outState
     *            <code>Bundle</code> object to place the saved state
     *            
     * @see #challengeTextKey challengeTextKey for keys used in bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Keyed by challengeTextKey, which onRestoreInstanceState reads back.
            outState.putString(challengeTextKey, challengeEditText.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Core notifies its state change events through this interface; any
     * update switches to the PIN entry screen.
     * 
     * @param o
     *            <code>Observable</code> object from which the update was
     *            received
     * @param arg
     *            additional information about the change that occurred
     */
    @Override
    public void update(Observable o, Object arg) {
        // Code to display the PIN entry Screen.
        startActivity(new Intent(this, EnterPinActivity.class));
        // Any notification, whatever o and arg hold, leaves this screen for EnterPinActivity. The
        // typed challenge is not carried over.
        finish();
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
