package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the clear button in the Signature screen.
 */
final class SignatureClearListener implements View.OnClickListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureClearListener(final SignatureActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Passes null, so the added row starts empty; the view click listener instead passes the
		// clicked view.
		this.activity.addParameter(null);
	}
}
