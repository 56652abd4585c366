package com.fennevio.ia.token.generic.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes only the clicked position to the activity. The view and row id are ignored, so positions
 * must match the list order.
 */
final class OtpMenuItemClickListener implements AdapterView.OnItemClickListener {
    /** The activity. */
    final OTPMenuActivity activity;

    /**
     * Instantiates a new otp menu item click listener.
     *
     * @param activity
     *            the activity
     */
    OtpMenuItemClickListener(final OTPMenuActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Handle the selected item.
        OTPMenuActivity.onMenuItemSelected(activity, position);
    }
}
