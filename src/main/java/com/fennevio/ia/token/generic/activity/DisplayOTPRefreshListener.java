package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the refresh button on the Display OTP screen.
 */
final class DisplayOTPRefreshListener implements View.OnClickListener {

	/** The Activity. */
	final DisplayOTPActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	DisplayOTPRefreshListener(final DisplayOTPActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		// Every tap goes straight to refreshOtp; repeated taps are not filtered here.
		this.activity.refreshOtp();
	}
}
