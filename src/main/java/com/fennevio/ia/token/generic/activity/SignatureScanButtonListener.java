package com.fennevio.ia.token.generic.activity;

import android.content.Intent;
import android.view.View;

/**
 * Click listener for the QR scanner button in the Signature screen.
 */
final class SignatureScanButtonListener implements View.OnClickListener {

	/** The Activity. */
	final SignatureActivity activity;

	/**
	 * Construct a listener.
	 *
	 * @param activity the activity.
	 */
	SignatureScanButtonListener(final SignatureActivity activity) {

		this.activity = activity;
	}

	/**
	 * 212 is the request code; the scanner's result returns to onActivityResult with this same
	 * code, so both must agree.
	 */
	@Override
	public final void onClick(final View v) {

		// Open QR Code scanner
		this.activity.startActivityForResult(new Intent(this.activity, SignatureQRScannerActivity.class),
				212);
	}
}
