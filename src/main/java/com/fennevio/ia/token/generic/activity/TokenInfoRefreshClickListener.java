package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the refresh button in the Token Info screen.
 */
final class TokenInfoRefreshClickListener implements View.OnClickListener {

	/** The Activity. */
	final TokenInfoActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	TokenInfoRefreshClickListener(final TokenInfoActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Forwards every tap straight to openOptions; this listener keeps no state of its own.
		TokenInfoActivity.openOptions(this.activity);
	}
}
