package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the OK button in the Challenge screen.
 */
final class ChallengeSubmitListener implements View.OnClickListener {

	/** The Activity. */
	final ChallengeActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	ChallengeSubmitListener(final ChallengeActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		 // Does no checks of its own; every click goes straight to submitResponse.
		 this.activity.submitResponse();
	}
}
