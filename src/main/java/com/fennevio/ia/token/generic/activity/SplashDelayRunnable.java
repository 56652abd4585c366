package com.fennevio.ia.token.generic.activity;

/**
 * Runnable posted by the Splash screen.
 */
final class SplashDelayRunnable implements Runnable {

	/** The Activity. */
	final SplashActivity activity;

	/**
	 * Construct a Runnable.
	 *
	 * @param activity the activity.
	 */
	SplashDelayRunnable(final SplashActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		// Holds no delay of its own; timing depends entirely on how it is posted.
		this.activity.openNextScreen();
	}
}
