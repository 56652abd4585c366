package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the button on the Activation screen.
 */
final class Activation2ButtonListener implements View.OnClickListener {

	/** The Activity. */
	final Activation2Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation2ButtonListener(final Activation2Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Forwards every click unfiltered; repeated taps call openPreviousStep once per tap.
		Activation2Activity.openPreviousStep(this.activity);
	}
}
