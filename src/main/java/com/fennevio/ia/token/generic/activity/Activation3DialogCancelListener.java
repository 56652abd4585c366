package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog cancellation listener for the Activation screen.
 */
final class Activation3DialogCancelListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation3Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation3DialogCancelListener(final Activation3Activity activity) {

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
