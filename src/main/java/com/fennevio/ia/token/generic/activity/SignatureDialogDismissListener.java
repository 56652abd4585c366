package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog dismiss listener for the Signature screen.
 */
final class SignatureDialogDismissListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureDialogDismissListener(final SignatureActivity activity) {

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
