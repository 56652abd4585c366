package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog confirmation listener for the Activation screen.
 */
final class Activation1DialogConfirmListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation1Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation1DialogConfirmListener(final Activation1Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		dialog.cancel();

		// Cancelled first, so the dialog is already closed when onDialogConfirmed runs, even if it
		// throws.
		this.activity.onDialogConfirmed();
	}
}
