package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Cancel listener for the Unlock screen.
 */
final class UnlockDialogCancelListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final UnlockActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	UnlockDialogCancelListener(final UnlockActivity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; cancel() also fires any OnCancelListener, which dismiss() alone
	 * would not.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss the dialog
		dialog.cancel();
	}
}
