package com.fennevio.ia.token.generic.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor listener for the text in the Signature screen.
 */
final class SignatureEditorActionListener implements TextView.OnEditorActionListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureEditorActionListener(final SignatureActivity activity) {

		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {

		if (actionId == EditorInfo.IME_ACTION_DONE) {

			this.activity.hideKeyboard();

			// Consumes only the Done action, so the TextView skips its own default handling for
			// it.
			return true;
		}

		// Any other action is left to the TextView's default handling.
		return false;
	}
}
