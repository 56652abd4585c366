package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog listener for the Activation screen that dismisses the dialog.
 */
final class Activation3DialogDismissListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation3Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation3DialogDismissListener(final Activation3Activity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; cancel() also fires any OnCancelListener, which dismiss() alone
	 * would not.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();
	}
}
