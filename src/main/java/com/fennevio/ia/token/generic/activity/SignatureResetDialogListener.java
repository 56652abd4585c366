package com.fennevio.ia.token.generic.activity;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Reset dialog listener for the Signature screen.
 */
final class SignatureResetDialogListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureResetDialogListener(final SignatureActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		try {
			// Dismiss dialog
			dialog.cancel();

			// Clear the list held by the shared instance
			final Object core;
			try {
				// One-element array: passes a single null Context; a bare null would mean no
				// arguments.
				core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", Context.class).invoke(null, new Object[] {null});
			} catch (final Throwable e) {
				// Unwraps the reflection wrapper so the invoked method's own exception propagates.
				throw e.getCause();
			}
			((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("E").get(core)).clear();
		} catch (final Throwable undeclared) {
			// rethrow never returns; its return type only lets this compile as a throw statement.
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
