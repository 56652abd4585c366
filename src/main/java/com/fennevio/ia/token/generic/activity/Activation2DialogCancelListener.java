package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog cancellation listener for the Activation screen.
 */
final class Activation2DialogCancelListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation2Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation2DialogCancelListener(final Activation2Activity activity) {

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
