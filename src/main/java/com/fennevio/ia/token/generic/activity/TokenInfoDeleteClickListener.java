package com.fennevio.ia.token.generic.activity;

import android.view.View;

import java.util.Observer;

/**
 * Click listener in the Token Info screen that stops the activity observing the shared observable
 * before calling back into it.
 */
final class TokenInfoDeleteClickListener implements View.OnClickListener {

	/** The Activity. */
	final TokenInfoActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	TokenInfoDeleteClickListener(final TokenInfoActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		try {
			final Object observable;
			try {
				// The instance is looked up on each click; a null parameter list means the
				// no-argument static a().
				observable = Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("a", (Class<?>[]) null).invoke(null, (Object[]) null);
			} catch (final Throwable e) {
				// Unwraps the invoked method's own exception.
				throw e.getCause();
			}
			try {
				final Object[] args = {this.activity};
				// Unregister before the callback so the activity gets no further updates from this
				// observable while it is handled.
				Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("deleteObserver", Observer.class).invoke(observable, args);
			} catch (final Throwable e) {
				throw e.getCause();
			}

			TokenInfoActivity.access$100(this.activity, true);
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
