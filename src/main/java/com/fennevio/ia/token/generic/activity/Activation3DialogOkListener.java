package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog confirmation listener for the Activation screen.
 */
final class Activation3DialogOkListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation3Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation3DialogOkListener(final Activation3Activity activity) {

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
