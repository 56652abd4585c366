package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the retry button on the Activation screen.
 */
final class Activation3RetryListener implements View.OnClickListener {

	/** The Activity. */
	final Activation3Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation3RetryListener(final Activation3Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Each retry tap calls showSelfServiceDialog directly; this listener keeps no retry count.
		Activation3Activity.showSelfServiceDialog(this.activity);
	}
}
