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
			final Object events;
			try {
				// The instance is looked up on each click; no parameter types select the
				// no-argument static a().
				events = Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("a").invoke(null);
			} catch (final Throwable e) {
				// Unwraps the invoked method's own exception.
				throw e.getCause();
			}
			try {
				// Unregister before the callback so the activity gets no further updates from this
				// observable while it is handled.
				Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("deleteObserver", Observer.class).invoke(events, this.activity);
			} catch (final Throwable e) {
				throw e.getCause();
			}

			TokenInfoActivity.requestRefresh(this.activity, true);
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
