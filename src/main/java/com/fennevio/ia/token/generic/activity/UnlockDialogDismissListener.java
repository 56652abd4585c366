package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog dismissal listener for the Unlock screen.
 */
final class UnlockDialogDismissListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final UnlockActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	UnlockDialogDismissListener(final UnlockActivity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; cancel() rather than dismiss() also runs any OnCancelListener set on
	 * it.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog.
		dialog.cancel();
	}
}
