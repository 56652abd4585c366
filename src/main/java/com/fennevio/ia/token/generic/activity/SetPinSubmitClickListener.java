package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Click listener for the submit button on the Set PIN screen.
 */
final class SetPinSubmitClickListener implements View.OnClickListener {

	/** The Activity. */
	final SetPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SetPinSubmitClickListener(final SetPinActivity activity) {

		this.activity = activity;
	}

	/**
	 * Does no checks of its own; every submit click goes straight to onSubmit, including repeated
	 * taps.
	 */
	@Override
	public final void onClick(final View v) {

		this.activity.onSubmit();
	}
}
