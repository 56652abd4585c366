package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog cancellation listener for the Challenge screen.
 */
final class ChallengeDialogCancelListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final ChallengeActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	ChallengeDialogCancelListener(final ChallengeActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Only closes the dialog; cancel() rather than dismiss() also runs any OnCancelListener
		// set on it.
		dialog.cancel();
	}
}
