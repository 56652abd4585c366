package com.fennevio.ia.token.generic.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes only the clicked position to the activity. The view and row id are ignored, so positions
 * must match the list order.
 */
final class OptionsItemClickListener implements AdapterView.OnItemClickListener {
    /** The activity. */
    final OptionsActivity activity;

    /**
     * Instantiates a new options item click listener.
     *
     * @param activity
     *            the activity
     */
    OptionsItemClickListener(final OptionsActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        // Handle the selected item.
        OptionsActivity.onMenuItemSelected(activity, position);
    }
}
