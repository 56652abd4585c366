package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog confirmation listener for the Activation screen.
 */
final class Activation3DialogConfirmListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation3Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation3DialogConfirmListener(final Activation3Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();

		// Runs after cancel(), so the dialog is closed before the activity acts, even if this call
		// throws.
		Activation3Activity.completeActivation(this.activity);
	}
}
