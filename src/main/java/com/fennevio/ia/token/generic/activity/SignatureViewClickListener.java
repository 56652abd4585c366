package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the Signature view.
 */
final class SignatureViewClickListener implements View.OnClickListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureViewClickListener(final SignatureActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Forwards the clicked view v itself, so the callee receives whichever view this listener
		// is set on.
		this.activity.removeClickListener.onClick(v);
	}
}
