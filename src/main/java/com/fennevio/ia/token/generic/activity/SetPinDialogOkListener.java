package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog listener for the Set PIN screen that dismisses the dialog.
 */
final class SetPinDialogOkListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SetPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SetPinDialogOkListener(final SetPinActivity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; cancel() also fires any OnCancelListener, which dismiss() alone
	 * would not.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();
	}
}
