package com.fennevio.ia.token.generic.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher for the text in the Activation screen.
 */
final class Activation2TextWatcher implements TextWatcher {

	/** The Activity. */
	final Activation2Activity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	Activation2TextWatcher(final Activation2Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(final Editable s) {

	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

		// Runs on every change, before this change's time is appended.
		Activation2Activity.onCodeChanged(this.activity);

		// Append the time of each change
		final long t = System.currentTimeMillis();
		// Static and unseparated: changes at 1000 and 1250 ms append "10001250"; it grows until
		// cleared.
		Activation2Activity.typingTimestamps += Long.toString(t);
	}
}
