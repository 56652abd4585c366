package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog listener for the Display OTP screen that dismisses the dialog.
 */
final class DisplayOTPDialogCancelListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final DisplayOTPActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	DisplayOTPDialogCancelListener(final DisplayOTPActivity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; cancel() rather than dismiss() also runs any OnCancelListener set on
	 * it.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();
	}
}
