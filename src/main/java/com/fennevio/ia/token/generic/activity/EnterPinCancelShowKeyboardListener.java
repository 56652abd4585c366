package com.fennevio.ia.token.generic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Closes the dialog, then brings the soft keyboard back so the user can type the PIN again.
 */
final class EnterPinCancelShowKeyboardListener implements DialogInterface.OnClickListener {
    /** The activity. */
    final EnterPinActivity activity;

    /**
     * Instantiates a new enter pin cancel show keyboard listener.
     *
     * @param activity
     *            the activity
     */
    EnterPinCancelShowKeyboardListener(final EnterPinActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Cancel the dialog box.
        dialog.cancel();

        // Show the keyboard.
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 makes a plain request. The keyboard may not appear if pinEditText cannot take
        // focus.
        imm.showSoftInput(activity.pinEditText, 0);
    }
}
