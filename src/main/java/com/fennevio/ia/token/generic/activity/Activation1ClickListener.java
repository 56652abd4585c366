package com.fennevio.ia.token.generic.activity;

import android.view.View;

/**
 * Forwards every view click to the activity's submitSerial, so this listener holds no logic of its
 * own.
 */
final class Activation1ClickListener implements View.OnClickListener {
    /** The activity. */
    final Activation1Activity activity;

    /**
     * Instantiates a new activation1 click listener.
     *
     * @param activity
     *            the activity
     */
    Activation1ClickListener(final Activation1Activity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View view) {
        // Let the activity handle the click.
        Activation1Activity.submitSerial(activity);
    }
}
