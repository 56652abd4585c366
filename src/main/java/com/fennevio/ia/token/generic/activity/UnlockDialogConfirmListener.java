package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog confirmation listener for the Unlock screen.
 */
final class UnlockDialogConfirmListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final UnlockActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	UnlockDialogConfirmListener(final UnlockActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();

		// Runs after cancel(), so the dialog is closed before the activity acts, even if this call
		// throws.
		UnlockActivity.startReactivation(this.activity);
	}
}
