package com.fennevio.ia.token.generic.activity;

import android.content.Context;
import android.content.DialogInterface;

/**
 * On confirmation, closes the dialog, calls q() on the instance from d.a, then hands control back
 * to the activity through startReactivation.
 */
final class OptionsResetListener implements DialogInterface.OnClickListener {
    /** The activity. */
    final OptionsActivity activity;

    /**
     * Instantiates a new options reset listener.
     *
     * @param activity
     *            the activity
     */
    OptionsResetListener(final OptionsActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        try {
            // Cancel the dialog box.
            dialog.cancel();

            // Get the core instance.
            Object core;
            try {
                core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null,
                        new Object[] {null});
            } catch (final Throwable e) {
                // getCause unwraps the target's exception. A lookup failure has no cause, and
                // throw null then raises NullPointerException.
                throw e.getCause();
            }

            try {
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("q").invoke(core);
            } catch (final Throwable e) {
                throw e.getCause();
            }

            // Reached only after q() returned without throwing.
            OptionsActivity.startReactivation(activity);
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
