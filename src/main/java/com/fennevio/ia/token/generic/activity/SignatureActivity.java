/*
 * Lets the user fill a list of text rows, each an inflated signature_param row, and passes their
 * trimmed values to the object that the static method a of class e.d returns, then opens
 * DisplayOTPActivity. Each handler fetches that object again. This code reads its int field F as
 * the index of the last row, so rows are tagged parameter_view_0 through parameter_view_F and
 * every loop runs from 0 to F inclusive. Adding, removing and scanning change F and the row tags
 * together, and saving, restoring and submitting rely on them matching. This activity also
 * observes the object from e.c's a, and any notification sends it to EnterPinActivity.
 */
package com.fennevio.ia.token.generic.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that onCreate can register it with the e.c object and update can react to
 * notifications.
 */
public class SignatureActivity extends GlobalActivity implements Observer {

    /**
     * Holds the row views. Rows are looked up by tag, not by child index, so the tag is what links
     * a row to its position.
     */
    LinearLayout parameterListLayout;
    /**
     * Shows the prompt formatted with F + 1, which is the number of rows.
     */
    TextView signatureParameterTextView;

    /**
     * Local codes that only choose which dialog showAlert builds.
     */
    private final int ENTRY_EMPTY_CODE = 701;
    private final int OVER_MAX_CODE = 702;

    /**
     * Bundle keys are this prefix plus the row index, for example signature_edit_text_value2 for
     * row 2.
     */
    private final String SIGNATURE_VALUE_KEY = "signature_edit_text_value";
    /**
     * Row i carries the tag parameter_view_i, and removeClickListener parses i back out of it.
     */
    private final String VIEWTAG_PREFIX = "parameter_view_";
    /**
     * Set on each row's text field and button so they can be found inside their row by tag.
     */
    private final String EDITTEXT_TAG = "parameter_edit_text";
    private final String ADD_BUTTON_TAG = "add_parameter_button";

    private Button okButton, scanQrButton;


    /**
     * OK is enabled again first, because submitSignature disables it and returns through here when
     * a row is blank. Both dialogs can only be closed with their button, and any other code shows
     * nothing but still enables OK.
     */
    private void showAlert(int alertCode) {
        okButton.setEnabled(true);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        switch (alertCode) {
            case ENTRY_EMPTY_CODE: {
                alertBuilder.setTitle(R.string.alert_parameter_entry_empty_title).setMessage(R.string.alert_parameter_entry_empty_msg).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the dialog closes itself
                    }
                });

                final AlertDialog dialog = alertBuilder.create();
                dialog.show();
                break;
            }

            case OVER_MAX_CODE: {
                // The message is formatted with 20, the cap that addParameter enforces.
                alertBuilder.setMessage(getString(R.string.alert_parameter_count_over_max_msg, 20)).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the dialog closes itself
                    }
                });

                final AlertDialog dialog = alertBuilder.create();
                dialog.show();
                break;
            }
        }
    }


    /**
     * Appends one row, but only if the cap is not reached and no current row is blank. A non-blank
     * value prefills the new field, and null leaves it empty.
     */
    void addParameter(String value) {
        try {
            Object core = null;
            try {
                // a is invoked statically with a null Context here, while SplashActivity.onCreate
                // passes itself. Exceptions thrown inside a arrive wrapped in
                // InvocationTargetException, so the cause is rethrown.
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }

            // F at 19 means rows 0 to 19 exist, which is 20 rows, so nothing more is added.
            if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core) >= 19) {
                SignatureActivity.this.hideKeyboard();
                showAlert(OVER_MAX_CODE);
                return;
            }
            int parameterCount = 0;
            try {
                parameterCount = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            // Adding is refused while any row, the last one included, is blank after trimming.
            // That row is emptied and focused.
            for (int i = 0; i <= parameterCount; i++) {
                EditText parameterEditText = ((EditText) ((LinearLayout) parameterListLayout.findViewWithTag(VIEWTAG_PREFIX + i)).findViewWithTag(EDITTEXT_TAG));
                String parameterText = parameterEditText.getText().toString().trim();
                if (parameterText.length() == 0) {
                    parameterEditText.setText("");
                    parameterEditText.requestFocus();
                    showAlert(ENTRY_EMPTY_CODE);
                    return;
                }
            }

            // The new row's index is F + 1, and F is stored before the row is built so the tag and
            // prompt agree. For example, F 2 gives tag parameter_view_3 and a prompt with 4.
            final int newPosition = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core) + 1;

            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").setInt(core, newPosition);
            signatureParameterTextView.setText(getString(R.string.signature_enter_signature_parameter, newPosition + 1));

            LinearLayout linearAddedParentView = (LinearLayout) getLayoutInflater().inflate(R.layout.signature_param, null);

            linearAddedParentView.setTag(VIEWTAG_PREFIX + newPosition);
            parameterListLayout.addView(linearAddedParentView);

            EditText addedParamEditText = (EditText) linearAddedParentView.findViewById(R.id.parameterEditText);

            // Text made only of spaces is not copied, so the field stays empty.
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                addedParamEditText.setText(value);
            }

            addedParamEditText.setTag(EDITTEXT_TAG);
            addedParamEditText.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));
            addedParamEditText.setOnEditorActionListener(editorActionListener);
            ImageButton addedButton = (ImageButton) linearAddedParentView.findViewById(R.id.addParameterButton);
            addedButton.setTag(ADD_BUTTON_TAG);
            // Rows added here always get the remove icon and listener. Only row 0 from onCreate
            // carries the add button.
            addedButton.setImageResource(R.drawable.btn_remove);
            addedButton.setOnClickListener(removeClickListener);
            addedParamEditText.requestFocus();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Does nothing when no view has focus or the input method is not active.
     */
    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if ((imm != null) && imm.isActive() && (view != null)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Refills list E with each row's trimmed text in row order, writes 902 to w, calls k, and then
     * opens DisplayOTPActivity. OK is disabled first so a second tap cannot submit twice.
     */
    final void submitSignature() {
        SignatureActivity.this.okButton.setEnabled(false);
        Object core = null;
        try {
            core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }

        int parameterCount = 0;
        try {
            parameterCount = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core);
            ((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("E").get(core)).clear();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // Checking and collecting happen in one pass, so a blank row found midway returns with E
        // holding only the rows before it. For example, with rows a, blank and c, E holds just a.
        for (int i = 0; i <= parameterCount; i++) {
            EditText parameterEditText = ((EditText) ((LinearLayout) parameterListLayout.findViewWithTag(VIEWTAG_PREFIX + i)).findViewWithTag(EDITTEXT_TAG));
            try {
                String parameterText = parameterEditText.getText().toString().trim();
                if (parameterText.length() == 0) {
                    parameterEditText.setText("");
                    parameterEditText.requestFocus();
                    showAlert(ENTRY_EMPTY_CODE);
                    return;
                }

                ((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("E").get(core)).add(parameterText);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        hideKeyboard();
        try {
            // w is written before k is invoked, the same order openOtpScreen uses.
            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("w").setInt(core, 902);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        try {
            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("k").invoke(core);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        // finish removes this screen, so back does not return to the filled rows.
        startActivity(new Intent(SignatureActivity.this, DisplayOTPActivity.class));
        SignatureActivity.this.finish();
    }

    /**
     * Same ending as submitSignature but reads no rows. It is used by the scan path, where
     * onActivityResult has already filled E.
     */
    private void openOtpScreen() {
        hideKeyboard();

        Object core = null;
        try {
            core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        try {
            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("w").setInt(core, 902);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        try {
            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("k").invoke(core);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        startActivity(new Intent(SignatureActivity.this, DisplayOTPActivity.class));
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 212 is the request code the scan button passes to startActivityForResult. Canceled scans
        // and other requests are ignored.
        if ((requestCode == 212) && (resultCode == Activity.RESULT_OK)) {
            Object core = null;
            try {
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }
            try {
                // F goes back to 0 and the scanned text is appended to E as it is. Unlike
                // submitSignature, this path does not clear E.
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").setInt(core, 0);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            try {
                ((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("E").get(core)).add(data.getStringExtra("qr_data"));
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            openOtpScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds F + 1 rows from the current F, so the row count follows F across recreation. Row
        // 0 gets the add button and the others get remove.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.signature);

        Object core = null;
        try {
            core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        try {
            ((TextView) this.findViewById(R.id.titleTextView)).setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        this.signatureParameterTextView = (TextView) this.findViewById(R.id.enterSignatureParameterTextView);
        try {
            this.signatureParameterTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        this.parameterListLayout = (LinearLayout) this.findViewById(R.id.paramListLinearLayout);

        this.okButton = (Button) this.findViewById(R.id.okButton);
        okButton.setOnClickListener(okClickListener);


        scanQrButton = (Button) findViewById(R.id.scanQRButton);

        scanQrButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignatureActivity.this, SignatureQRScannerActivity.class);
                startActivityForResult(i, 212);
            }
        });
        // Hidden once its listener is set, so it takes no taps until it is shown again.
        scanQrButton.setVisibility(View.GONE);

        int parameterCount = 0;
        try {
            parameterCount = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // For example, F 2 builds rows parameter_view_0, parameter_view_1 and parameter_view_2.
        for (int i = 0; i <= parameterCount; i++) {
            LinearLayout linearParentView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.signature_param, null);

            linearParentView.setTag(VIEWTAG_PREFIX + i);
            this.parameterListLayout.addView(linearParentView);

            EditText initialParamEditText = (EditText) linearParentView.findViewById(R.id.parameterEditText);
            initialParamEditText.setTag(EDITTEXT_TAG);
            try {
                initialParamEditText.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            initialParamEditText.setOnEditorActionListener(editorActionListener);

            ImageButton initialButton = (ImageButton) linearParentView.findViewById(R.id.addParameterButton);
            initialButton.setTag(ADD_BUTTON_TAG);

            if (i == 0) {
                initialButton.setImageResource(R.drawable.btn_add);
                initialButton.setOnClickListener(addClickListener);
            } else {
                initialButton.setImageResource(R.drawable.btn_remove);
                initialButton.setOnClickListener(removeClickListener);
            }
        }
        // Registers this activity with the object that e.c's static a returns. From then on,
        // update runs on each notification.
        Object events = null;
        try {
            events = Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("a").invoke(null);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        try {
            Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("addObserver", Observer.class).invoke(events, this);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }

        try {
            signatureParameterTextView.setText(getString(R.string.signature_enter_signature_parameter, Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core) + 1));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Returns false even for Done, so the field's default Done handling still runs after the
     * keyboard is hidden.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                SignatureActivity.this.hideKeyboard();
            }
            return false;
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            addParameter(null);
        }
    };

    /**
     * Removes the tapped row and moves each later row's tag down by one, so the tags stay 0..F
     * without gaps.
     */
    View.OnClickListener removeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LinearLayout linearClickedParent = (LinearLayout) ((ImageButton) v).getParent();
            // The index comes from the row tag, for example parameter_view_3 gives 3.
            int removedPosition = Integer.parseInt(((String) linearClickedParent.getTag()).replaceFirst(VIEWTAG_PREFIX, ""));
            Object core = null;
            try {
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }
            try {
                int viewCount = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core);
                // Row 0 is never removed, and an index above F is ignored.
                if (removedPosition > 0 && removedPosition <= viewCount) {
                    parameterListLayout.removeView(linearClickedParent);
                    // renumber the tags of the views that followed the removed one
                    for (int currentViewPosition = removedPosition + 1; currentViewPosition <= viewCount; currentViewPosition++) {
                        ((LinearLayout) parameterListLayout.findViewWithTag(VIEWTAG_PREFIX + currentViewPosition)).setTag(VIEWTAG_PREFIX + (currentViewPosition - 1));
                    }
                    // F drops by one to match the rows left. For example, removing row 1 of rows
                    // 0..3 leaves F 2 and a prompt with 3.
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").setInt(core, Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core) - 1);
                    signatureParameterTextView.setText(getString(R.string.signature_enter_signature_parameter, Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core) + 1));
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    };
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            submitSignature();
        }
    };

    /**
     * Each item is removed by id before it is added, so the menu never holds duplicates. The add
     * order makes index 1 the add parameter item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        menu.removeItem(R.string.menu_item_id_get_signature);
        menu.removeItem(R.string.menu_item_id_add_parameter);
        menu.removeItem(R.string.menu_item_id_menu);
        menu.removeItem(R.string.menu_item_id_exit);
        menu.add(0, R.string.menu_item_id_get_signature, 0, R.string.menu_item_label_get_signature);
        menu.add(0, R.string.menu_item_id_add_parameter, 0, R.string.menu_item_label_add_parameter);
        menu.add(0, R.string.menu_item_id_menu, 0, R.string.menu_item_label_menu);
        menu.add(0, R.string.menu_item_id_exit, 0, R.string.menu_item_label_exit);
        menu.getItem(1).setEnabled(true);
        menu.getItem(1).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add and get signature call the same methods as the buttons, so the cap and blank checks
        // apply here too.
        switch (item.getItemId()) {
            case R.string.menu_item_id_exit:
                exitApplication();
                return true;
            case R.string.menu_item_id_add_parameter:
                addParameter(null);
                return true;
            case R.string.menu_item_id_get_signature:
                submitSignature();
                return true;
            // The menu screen replaces this one, and its rows are not kept.
            case R.string.menu_item_id_menu:
                startActivity(new Intent(SignatureActivity.this, OTPMenuActivity.class));
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Enables and shows add parameter, at index 1, each time the menu is prepared.
        menu.getItem(1).setEnabled(true);
        menu.getItem(1).setVisible(true);

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which already built F + 1 rows from the shared F, so each saved
        // index i has a row to fill.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Object core = null;
            try {
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }
            int parameterCount = 0;
            try {
                parameterCount = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            for (int i = 0; i <= parameterCount; i++) {
                EditText parameterEditText = ((EditText) ((LinearLayout) this.parameterListLayout.findViewWithTag(VIEWTAG_PREFIX + i)).findViewWithTag(EDITTEXT_TAG));
                parameterEditText.setText(savedInstanceState.getString(SIGNATURE_VALUE_KEY + i));
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // OK may still be disabled by submitSignature, so it is enabled each time the screen comes
        // back to the foreground.
        okButton.setEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            Object core = null;
            try {
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause());
            }
            int parameterCount = 0;
            try {
                parameterCount = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("F").getInt(core);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            // Saves the raw, untrimmed text under the key prefix plus the index, one key per row
            // from 0 to F.
            for (int i = 0; i <= parameterCount; i++) {
                EditText parameterEditText = ((EditText) ((LinearLayout) this.parameterListLayout.findViewWithTag(VIEWTAG_PREFIX + i)).findViewWithTag(EDITTEXT_TAG));
                outState.putString(SIGNATURE_VALUE_KEY + i, parameterEditText.getText().toString());
            }
        }
        // Called after the rows are stored, so the superclass saves the same bundle that holds
        // them.
        super.onSaveInstanceState(outState);

    }


    @Override
    public void update(Observable observable, Object data) {
        // Any notification, whatever its data, replaces this screen with EnterPinActivity.
        startActivity(new Intent(SignatureActivity.this, EnterPinActivity.class));
        finish();
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
