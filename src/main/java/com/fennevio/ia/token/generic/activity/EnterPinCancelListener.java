package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Closes the dialog through cancel, which also fires any cancel listener set on the dialog, unlike
 * dismiss. The button id is ignored.
 */
final class EnterPinCancelListener implements DialogInterface.OnClickListener {
    /** The activity. */
    final EnterPinActivity activity;

    /**
     * Instantiates a new enter pin cancel listener.
     *
     * @param activity
     *            the activity
     */
    EnterPinCancelListener(final EnterPinActivity activity) {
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
    }
}
