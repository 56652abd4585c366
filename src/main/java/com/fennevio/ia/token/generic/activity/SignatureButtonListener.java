package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the sign button in the Signature screen.
 */
final class SignatureButtonListener implements View.OnClickListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureButtonListener(final SignatureActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Every click goes straight to submitSignature; repeated taps are not filtered here.
		this.activity.submitSignature();
	}
}
