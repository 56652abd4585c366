package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog alert listener for the Activation screen.
 */
final class Activation2DialogCloseListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final Activation2Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation2DialogCloseListener(final Activation2Activity activity) {

		this.activity = activity;
	}

	/**
	 * Only closes the dialog; using cancel() means any OnCancelListener on it runs as well.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();
	}
}
