package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Forwards every view click to the activity's submitPin, so this listener holds no logic of its
 * own.
 */
final class EnterPinClickListener implements View.OnClickListener {
    /** The activity. */
    final EnterPinActivity activity;

    /**
     * Instantiates a new enter pin click listener.
     *
     * @param activity
     *            the activity
     */
    EnterPinClickListener(final EnterPinActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View view) {
        // Let the activity handle the click.
        activity.submitPin();
    }
}
