package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

public class UnlockActivity extends GlobalActivity {
    /**
     * Final int fields with constant initializers are compile-time constants, which is what allows
     * showAlert to use them as case labels.
     */
    private final int emptyEntryAlertId = 801;
    private final int invalidEntryAlertId = 802;
    private final int reactivateAlertId = 803;
    /**
     * ucEditTextKey stores ucEditText's text, and ucrTextKey stores ucrTextView's text. Their
     * string values are the keys in saved state, so they keep their crossed names.
     */
    private final String ucEditTextKey = "ucr_edit_text_value";
    private final String ucrTextKey = "uc_text_value";
    private EditText ucEditText;
    private TextView ucrTextView;

    /**
     * Show alert.
     *
     * @param alertId
     *            the alert id
     */
    @SuppressWarnings("deprecation")
    private void showAlert(final int alertId) {
        // Every case calls setCancelable(false), so the back key does not close the dialog and
        // only its buttons do; an id that matches no case creates and shows nothing.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (alertId) {
            // The empty-entry and invalid-entry dialogs look alike but use different listeners for
            // OK: UnlockDialogDismissListener here, UnlockDialogCancelListener for an invalid
            // entry.
            case emptyEntryAlertId:
                builder.setTitle(R.string.alert_ucr_entry_empty_title).setMessage(R.string.alert_ucr_entry_empty_msg).setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new UnlockDialogDismissListener(this));

                builder.create().show();
                break;

            case invalidEntryAlertId:
                builder.setTitle(R.string.alert_ucr_entry_invalid_title).setMessage(R.string.alert_ucr_entry_invalid_msg).setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new UnlockDialogCancelListener(this));

                builder.create().show();
                break;

            case reactivateAlertId:
                // Yes goes to UnlockDialogConfirmListener, and No is set as the neutral button
                // with UnlockDialogCloseListener.
                builder.setTitle(R.string.alert_reactivate_token_title).setMessage(R.string.alert_reactivate_token_msg).setCancelable(false)
                        .setPositiveButton(R.string.button_yes, new UnlockDialogConfirmListener(this))
                        .setNeutralButton(R.string.button_no, new UnlockDialogCloseListener(this));

                builder.create().show();
                break;
        }
    }

    /**
     * Opens Activation1Activity and finishes this screen so it does not stay on the back stack.
     */
    static void startReactivation(UnlockActivity activity) {
        activity.startActivity(new Intent(activity, Activation1Activity.class));
        activity.finish();
    }

    /*
     * (non-Javadoc)
     * @see com.fennevio.ia.token.generic.GlobalActivity#onCreate(android.os.Bundle )
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The layout must be set first so the findViewById lookups below find their views.
            setContentView(R.layout.unlock);

            Object core;


            try {
                // The instance is fetched with a null Context, and each reflective failure is
                // unwrapped to its cause and rethrown through sneakyThrow.
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null,
                        new Object[] {null});
            } catch (final Throwable e) {
                throw e.getCause();
            }

            // Set the typefaces.
            final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            titleTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core));

            final TextView ucrLabelTextView = (TextView) findViewById(R.id.ucrLabelTextView);
            ucrLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            ucrTextView = (TextView) findViewById(R.id.ucrTextView);
            ucrTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the typeface.
            final TextView descTextView = (TextView) findViewById(R.id.descTextView);
            descTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the typefaces.
            final TextView ucLabelTextView = (TextView) findViewById(R.id.ucLabelTextView);
            ucLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            ucEditText = (EditText) findViewById(R.id.ucEditText);
            ucEditText.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Field f must hold a CharSequence or null; when saved state exists,
            // onRestoreInstanceState runs after onCreate and replaces this text.
            ucrTextView.setText((CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("f").get(core));
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.fennevio.ia.token.generic.GlobalActivity# onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_unlock, menu);

        // Remove any prior menu items; this supports the multiple invocations of onCreateOptionsMenu().
        menu.removeItem(R.string.menu_item_id_reactivate);
        menu.removeItem(R.string.menu_item_id_unlock);
        menu.removeItem(R.string.menu_item_id_exit);

        // Add the menu items.
        menu.add(0, R.string.menu_item_id_reactivate, 0, R.string.menu_item_label_reactivate);
        menu.add(0, R.string.menu_item_id_unlock, 0, R.string.menu_item_label_unlock);

        menu.add(0, R.string.menu_item_id_exit, 0, R.string.menu_item_label_exit);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            Object core;

            // Determine which menu item was selected.
            switch (item.getItemId()) {
                case R.string.menu_item_id_unlock:

                    // The entry is trimmed first, so input of only spaces counts as empty: "   "
                    // becomes "" with length 0 and shows the empty-entry alert, while " 1234 " is
                    // checked as "1234".
                    final String uc = ucEditText.getText().toString().trim();

                    // Ensure something was entered.
                    if (uc.length() == 0) {
                        // Inform the user.
                        showAlert(emptyEntryAlertId);
                    } else {
                        // Get the core instance.

                        try {
                            // Fetched again instead of being kept from onCreate, using the same
                            // static a with a null Context.
                            core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null,
                                    new Object[] {null});
                        } catch (final Throwable e) {
                            throw e.getCause();
                        }

                        // 사용자가 UC를 제대로 입력했는지 확인
                        boolean isValidatedUC = false;
                        try {
                            // The instance method a is found by its String parameter, which keeps
                            // it apart from the static a(Context); its result must be a non-null
                            // Boolean to unbox.
                            isValidatedUC = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", String.class)
                                    .invoke(core, uc);
                        } catch (final Throwable e) {
                            throw e.getCause();
                        }
                        // UC가 제대로 확인된 경우,
                        if (isValidatedUC) {
                            // Field p picks the path: true opens SetPinActivity without calling b,
                            // and false runs the second check through b(uc).
                            if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("p").getBoolean(core)) {
                                // 입력받은 uc를 core.f에 set하고 core.v 값은 0으로 재설정

                                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("f").set(core, uc);
                                // setInt needs v to be an int field or a type an int widens to,
                                // such as long; any other type makes it throw
                                // IllegalArgumentException.
                                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("v").setInt(core, 0);

                                // 그리고 다음 intent로 setPinActivity.class를 취하고, 다시 현재 Activity를 종료한다.
                                final Intent intent = new Intent(this, SetPinActivity.class);
                                startActivity(intent);

                                finish();

                            }

                            else {
                                // 그 이외의 경우라면, uc에 대한 유효성을 한번더 검증하고
                                boolean isUnlocked = false;
                                try {
                                    // A false result from b shows the same invalid-entry alert as
                                    // a failed first check.
                                    isUnlocked = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("b", String.class)
                                            .invoke(core, uc);
                                } catch (final Throwable e) {
                                    throw e.getCause();
                                }
                                if (isUnlocked) {
                                    try {
                                        // c() runs before fields q and r are read, so those fields
                                        // are read after that call.
                                        Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("c").invoke(core);
                                    } catch (final Throwable e) {
                                        throw e.getCause();
                                    }

                                    boolean isChallengeResponse = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("q").getBoolean(core);
                                    boolean isSignature = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r").getBoolean(core);
                                    // Either flag being true opens OTPMenuActivity; i() is called
                                    // only when both are false.
                                    if (isChallengeResponse || isSignature) {
                                        // 해당 OTPMenuActivity로 전환
                                        final Intent intent = new Intent(this, OTPMenuActivity.class);
                                        startActivity(intent);

                                        finish();
                                    }
                                    else {

                                        Object otp;
                                        try {
                                            otp = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("i").invoke(core);
                                        } catch (final Throwable e) {
                                            throw e.getCause();
                                        }

                                        // A null result from i() starts no activity and shows no
                                        // alert, so the screen stays as it is with the entry still
                                        // in place.
                                        if (otp != null) {
                                            final Intent intent = new Intent(this, DisplayOTPActivity.class);
                                            startActivity(intent);

                                            finish();
                                        }
                                    }
                                } else {
                                    // Inform the user.
                                    showAlert(invalidEntryAlertId);
                                }
                            }
                        } else {
                            // Inform the user.
                            showAlert(invalidEntryAlertId);
                        }
                    }
                    // Every unlock outcome, alerts included, reports the event as consumed.
                    return true;

                case R.string.menu_item_id_reactivate:

                    // Inform the user.
                    showAlert(reactivateAlertId);

                    return true;

                case R.string.menu_item_id_exit:

                    // Exit the application.
                    exitApplication();

                    return true;

                default:
                    // Any other id falls back to GlobalActivity's handling.
                    return super.onOptionsItemSelected(item);
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     * ucEditText, ucrTextView를 복원한다.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Android calls this after onCreate, so both views are already assigned; a missing key
        // gives null from getString, and setText(null) leaves the view empty.
        super.onRestoreInstanceState(savedInstanceState);

        // If saved state is found, restore the entered data.
        if (savedInstanceState != null) {
            ucEditText.setText(savedInstanceState.getString(ucEditTextKey));
            ucrTextView.setText(savedInstanceState.getString(ucrTextKey));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     * ucEditText의 string과 ucrTextView의 string을 보존한다.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // If the bundle exists, store the entered data.
        if (savedInstanceState != null) {
            // getText().toString() stores plain strings, so any styling spans on the text are not
            // kept.
            savedInstanceState.putString(ucEditTextKey, ucEditText.getText().toString());
            savedInstanceState.putString(ucrTextKey, ucrTextView.getText().toString());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked throwables pass the
        // compiler, and the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
