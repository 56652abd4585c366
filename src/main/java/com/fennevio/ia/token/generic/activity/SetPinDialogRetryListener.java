package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog listener for the Set PIN screen that dismisses the dialog and calls back into the activity.
 */
final class SetPinDialogRetryListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SetPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SetPinDialogRetryListener(final SetPinActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();

		// Cancelled first, so the dialog is already closed when onDialogConfirmed runs, even if
		// that call throws.
		this.activity.onDialogConfirmed();
	}
}
