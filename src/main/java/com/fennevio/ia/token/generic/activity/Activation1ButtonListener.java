package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the button on the Activation screen.
 */
final class Activation1ButtonListener implements View.OnClickListener {

	/** The Activity. */
	final Activation1Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation1ButtonListener(final Activation1Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Forwards every click unfiltered; repeated taps call submitSerial once per tap.
		Activation1Activity.submitSerial(this.activity);
	}
}
