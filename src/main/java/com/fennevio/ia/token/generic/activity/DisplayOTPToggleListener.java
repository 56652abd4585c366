package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the toggle button on the Display OTP screen.
 */
final class DisplayOTPToggleListener implements View.OnClickListener {

	/** The Activity. */
	final DisplayOTPActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	DisplayOTPToggleListener(final DisplayOTPActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Forwards every click unfiltered; repeated taps call openOtherFunctions once per tap.
		this.activity.openOtherFunctions();
	}
}
