package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the button on the Activation screen.
 */
final class Activation3ButtonListener implements View.OnClickListener {

	/** The Activity. */
	final Activation3Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation3ButtonListener(final Activation3Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Forwards every click unfiltered; repeated taps call openPreviousStep once per tap.
		Activation3Activity.openPreviousStep(this.activity);
	}
}
