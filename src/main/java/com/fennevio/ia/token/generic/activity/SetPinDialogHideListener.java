package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog hide listener for the Set PIN screen.
 */
final class SetPinDialogHideListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SetPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SetPinDialogHideListener(final SetPinActivity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; using cancel() means any OnCancelListener on it runs as well.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();
	}
}
