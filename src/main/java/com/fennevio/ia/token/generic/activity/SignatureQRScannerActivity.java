/*
 * Shows the signature_qr_scanner layout. SignatureActivity starts it for a result with request
 * code 212.
 */
package com.fennevio.ia.token.generic.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fennevio.ia.token.generic.R;

public class SignatureQRScannerActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_qr_scanner);
    }
}
