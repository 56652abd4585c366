package com.fennevio.ia.token.generic.activity;

import android.content.DialogInterface;

/**
 * Dialog listener for the Splash screen.
 */
final class SplashExitDialogListener implements DialogInterface.OnClickListener {

	/** The Activity. */
	final SplashActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SplashExitDialogListener(final SplashActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// Dismiss dialog
		dialog.cancel();

		// Set before onDialogConfirmed runs, so the callback already sees the static value as
		// true.
		SplashActivity.firstLaunch = true;

		this.activity.onDialogConfirmed();
	}
}
