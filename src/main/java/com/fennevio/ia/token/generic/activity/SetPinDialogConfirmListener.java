package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Confirm dialog listener for the Set PIN screen.
 */
final class SetPinDialogConfirmListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SetPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SetPinDialogConfirmListener(final SetPinActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();

		// Runs after cancel(), so the dialog is closed before the activity acts, even if this call
		// throws.
		SetPinActivity.startSession(this.activity);
	}
}
