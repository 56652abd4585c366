package com.fennevio.ia.token.generic.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor listener for the text in the PIN entry screen.
 */
final class EnterPinEditorActionListener implements TextView.OnEditorActionListener {

	/** The Activity. */
	final EnterPinActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	EnterPinEditorActionListener(final EnterPinActivity activity) {

		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {

		if (actionId == EditorInfo.IME_ACTION_DONE) {

			this.activity.submitPin();

			// Consumes only the Done action, so the TextView skips its own default handling for
			// it.
			return true;
		}

		// Any other action is left to the TextView's default handling.
		return false;
	}
}
