package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog confirmation listener for the Activation screen.
 */
final class Activation2DialogConfirmListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation2Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation2DialogConfirmListener(final Activation2Activity activity) {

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
