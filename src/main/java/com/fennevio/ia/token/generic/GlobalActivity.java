/*
 * Gives every screen the same back-key, exit and session-lapse behaviour. The back key calls
 * handleExitRequest, which subclasses override, and exiting runs stopRefresh before finish.
 * onPause and onResume share the core singleton's session time C. onPause refreshes C during a PIN
 * session. onResume compares C with the clock and, once the delay has passed, clears it and
 * notifies the observing screens. onDestroy detaches an observing screen from that notifier.
 */
package com.fennevio.ia.token.generic;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import java.util.Observer;

/**
 * Base of every screen: the back key, exit, and the auto-lock of a PIN session.
 */
public class GlobalActivity extends Activity {

    /** How long the app may be left before a PIN session needs the PIN again. */
    private static final long LOCK_DELAY_MILLIS = 60 * 1000;

    /**
     * Called by the back key.
     *
     * @return true when handled
     */
    protected boolean handleExitRequest() {
        exitApplication();
        return true;
    }

    /**
     * Closes this screen.
     */
    public void exitApplication() {
        // stopRefresh runs first so a screen's periodic work has ended before the activity
        // finishes.
        stopRefresh();
        finish();
    }

    /**
     * Stops a screen's periodic work before it closes.
     */
    protected void stopRefresh() {
    }

    /**
     * Exit in an exit confirmation.
     */
    public void onDialogConfirmed() {
        exitApplication();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleExitRequest();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
            // The one-element array hands the Context parameter a null. Before the core exists
            // that call returns null, which the check below handles.
            Object core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            // Only once the core exists, and only during a PIN session.
            if (core != null && coreClass.getField("C").getLong(core) > 0) {
                coreClass.getField("C").setLong(core, System.currentTimeMillis());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Class<?> coreClass = Class.forName("com.telrinia.softtoken.ezid.http.e.d");
            Object core = coreClass.getMethod("a", Context.class).invoke(null, new Object[] {null});
            // Example: C set to 1,000,000 at pause and a resume at 1,070,000 gives 70,000 ms, over
            // the 60,000 limit, so the session lapses. p false or C zero skips the check.
            if (core != null && coreClass.getField("p").getBoolean(core) && coreClass.getField("C").getLong(core) > 0
                    && System.currentTimeMillis() - coreClass.getField("C").getLong(core) > LOCK_DELAY_MILLIS) {
                // C is zeroed so the lapse fires once; onPause then leaves it at zero until a new
                // session sets it.
                coreClass.getField("C").setLong(core, 0);
                coreClass.getField("v").setInt(core, 0);
                // Each observing screen opens PIN entry.
                Object events = Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("a").invoke(null);
                events.getClass().getMethod("b").invoke(events);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this instanceof Observer) {
            try {
                Object events = Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("a").invoke(null);
                // The notifier is a static singleton, so without this it would keep a reference to
                // the destroyed screen.
                events.getClass().getMethod("deleteObserver", Observer.class).invoke(events, this);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site, so the cast passes the compiler's checks. The throw
        // written before each call marks that path as ended, since this method never returns.
        throw (T) thrown;
    }
}
