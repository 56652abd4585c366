package com.fennevio.ia.token.generic.activity;

/**
 * Runnable that runs the verification check of the Activation screen.
 */
final class Activation2VerifyRunnable implements Runnable {

	/** The Activity. */
	final Activation2Activity activity;

	/** The object whose check method is invoked. */
	final Object target;

	/** The first argument of the check. */
	final String text;

	/**
	 * Construct a Runnable.
	 *
	 * @param activity the activity.
	 * @param target the object whose check method is invoked.
	 * @param text the first argument of the check.
	 */
	Activation2VerifyRunnable(final Activation2Activity activity, final Object target, final String text) {

		this.activity = activity;
		this.target = target;
		this.text = text;
	}

	@Override
	public final void run() {

		try {
			boolean activated = false;
			try {
				// Argument order matters: the entered text first, then the accumulated typing
				// timestamps.
				activated = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", String.class, String.class).invoke(this.target, this.text, Activation2Activity.typingTimestamps);
			} catch (final Throwable e) {
				// Unwraps the check's own exception.
				throw e.getCause();
			}
			// The flag is reset before the result is acted on, whether the check passed or failed.
			if (Activation2Activity.inProgress) {
				Activation2Activity.setInProgress(false);
			}

			if (activated) {
				// Cleared only on success; after a failure the next check also includes this
				// attempt's timestamps.
				Activation2Activity.typingTimestamps = "";

				Activation2Activity.openNextStep(this.activity);
			} else {
				// Hand the failure code to the activity on the UI thread
				this.activity.runOnUiThread(new Activation2ResultRunnable(this));
			}
		} catch (final Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {

		throw (T) thrown;
	}
}
