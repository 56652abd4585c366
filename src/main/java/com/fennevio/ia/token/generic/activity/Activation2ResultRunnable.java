package com.fennevio.ia.token.generic.activity;

/**
 * Result Runnable for the verification check in the Activation screen.
 */
final class Activation2ResultRunnable implements Runnable {

	/** The Runnable. */
	final Activation2VerifyRunnable runnable;

	/**
	 * Construct a Runnable.
	 *
	 * @param r the Runnable.
	 */
	Activation2ResultRunnable(final Activation2VerifyRunnable r) {

		this.runnable = r;
	}

	@Override
	public final void run() {

		// Always passes the same fixed code 1202; this runnable carries no result of its own.
		Activation2Activity.showActivationFailed(this.runnable.activity, 1202);
	}
}
