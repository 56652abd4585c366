package com.fennevio.ia.token.generic.activity;

import android.view.View;

final class SetPinClickListener implements View.OnClickListener {
    /** The activity. */
    final SetPinActivity activity;

    /**
     * Instantiates a new sets the pin click listener.
     *
     * @param activity
     *            the activity
     */
    SetPinClickListener(final SetPinActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View view) {
        // Let the activity handle the click.
        activity.onSubmit();
    }
}
