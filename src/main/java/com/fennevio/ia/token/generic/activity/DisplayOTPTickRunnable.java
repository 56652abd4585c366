package com.fennevio.ia.token.generic.activity;

/**
 * Runnable that runs the Display OTP screen's periodic update and reposts itself every second.
 */
final class DisplayOTPTickRunnable implements Runnable {

	/** The Activity. */
	final DisplayOTPActivity activity;

	/**
	 * Construct a Runnable.
	 *
	 * @param activity the activity.
	 */
	DisplayOTPTickRunnable(final DisplayOTPActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		this.activity.updateCountdown();

		// Reposted after the update, so each period is 1000 ms plus its run time; removing this
		// instance stops it.
		this.activity.refreshHandler.postDelayed(this, 1000);
	}
}
