package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog listener for the Set PIN screen that dismisses the dialog.
 */
final class SetPinDialogCloseListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SetPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SetPinDialogCloseListener(final SetPinActivity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; using cancel() means any OnCancelListener on it runs as well.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog.
		dialog.cancel();
	}
}
