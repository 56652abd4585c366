package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the submit button on the Activation screen.
 */
final class Activation2SubmitListener implements View.OnClickListener {

	/** The Activity. */
	final Activation2Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation2SubmitListener(final Activation2Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Does no checks of its own; every submit click goes straight to onSubmit.
		this.activity.onSubmit();
	}
}
