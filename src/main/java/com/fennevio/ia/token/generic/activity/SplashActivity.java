/*
 * Shows the splash layout, waits two seconds and then picks the next screen from the state of the
 * object that e.d's static a returns. In onCreate, a gets this activity as its Context. The static
 * firstLaunch flag keeps at most one routing post pending: onCreate posts only when the flag is
 * set and clears it first, openNextScreen sets it again, and onDestroy cancels the post and
 * restores the flag on a configuration change. The route goes to Activation1Activity when e is
 * empty, v returns false or g returns false, and otherwise to UnlockActivity, EnterPinActivity,
 * DisplayOTPActivity or OTPMenuActivity by the checks in openNextScreen.
 */
package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

public class SplashActivity extends GlobalActivity {

    /**
     * Static so it outlives a single instance, which lets a recreated splash tell whether routing
     * is already pending.
     */
    static boolean firstLaunch = true;
    private final int splashDelayMillis = 2 * 1000;
    /**
     * Created with the activity on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * When true, openNextScreen only shows a dialog with a Close button and routes nowhere.
     */
    boolean rooted = false;

    /**
     * Each route finishes this activity so back does not return to the splash. Only the rooted
     * dialog leaves it open.
     */
    void openNextScreen() {
        if (rooted) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("Rooted device detected")
                    .setMessage("It has been detected that your device is rooted.\nThis application will only work on devices that are not rooted.")
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting firstLaunch lets a later onCreate post the routing again.
                            firstLaunch = true;
                        }
                    });
            alertBuilder.create().show();
            return;
        }
        View contentView = getWindow().findViewById(android.R.id.content);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // part of the screen height not covered by the content view
        int uncoveredHeight = metrics.heightPixels - contentView.getHeight();
        try {
            // b is set statically with a null instance. For example, 1920 screen pixels minus a
            // 1794 pixel content view stores 126.
            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("b").setInt(null, uncoveredHeight);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // Set again here so that a later onCreate of this activity schedules routing.
        firstLaunch = true;

        Object core = null;
        try {
            core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, new Object[] {null});
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        try {
            // e counts as set only when it is non-null and non-empty. Otherwise every check is
            // skipped and the route falls through to Activation1Activity.
            if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("e").get(core) != null
                    && ((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("e").get(core)).length() > 0) {
                boolean activationValid;
                try {
                    activationValid = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("v").invoke(core);
                } catch (Throwable e) {
                    throw sneakyThrow(e.getCause());
                }
                // q is invoked before going back to activation when v returns false.
                if (!activationValid) {
                    try {
                        Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("q").invoke(core);
                    } catch (Throwable e) {
                        throw sneakyThrow(e.getCause());
                    }
                    startActivity(new Intent(SplashActivity.this, Activation1Activity.class));
                    SplashActivity.this.finish();
                    return;
                }
                // g is checked before p, so UnlockActivity wins when both are true.
                if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("g").getBoolean(core)) {
                    startActivity(new Intent(SplashActivity.this, UnlockActivity.class));
                    SplashActivity.this.finish();
                    return;
                }
                if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("p").getBoolean(core)) {
                    // The field v is set to 0 before the PIN screen opens.
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("v").setInt(core, 0);
                    startActivity(new Intent(SplashActivity.this, EnterPinActivity.class));
                    SplashActivity.this.finish();
                    return;
                }
                boolean tokenAvailable;
                try {
                    tokenAvailable = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("g").invoke(core);
                } catch (Throwable e) {
                    throw sneakyThrow(e.getCause());
                }
                // c runs before q and r are read, so the flags are read after c.
                if (tokenAvailable) {
                    try {
                        Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("c").invoke(core);
                    } catch (Throwable e) {
                        throw sneakyThrow(e.getCause());
                    }
                    // i runs and the OTP display opens only when both q and r are false. Otherwise
                    // the route goes to OTPMenuActivity.
                    if (!Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("q").getBoolean(core)
                            && !Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r").getBoolean(core)) {
                        try {
                            Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("i").invoke(core);
                        } catch (Throwable e) {
                            throw sneakyThrow(e.getCause());
                        }
                        startActivity(new Intent(SplashActivity.this, DisplayOTPActivity.class));
                        SplashActivity.this.finish();
                        return;
                    }
                    startActivity(new Intent(SplashActivity.this, OTPMenuActivity.class));
                    SplashActivity.this.finish();
                    return;
                }
            }
            // Reached when e is empty or g returned false.
            startActivity(new Intent(SplashActivity.this, Activation1Activity.class));
            SplashActivity.this.finish();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);

        Object core = null;
        try {
            core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, SplashActivity.this);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
        try {
            ((TextView) this.findViewById(R.id.titleTextView)).setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        rooted = false;

        System.out.println("========= isRooted returned " + rooted);

        // Clearing the flag before posting makes a second onCreate skip posting until
        // openNextScreen or onDestroy sets it again.
        if (firstLaunch) {

            firstLaunch = false;
            // The Handler is created with the activity on the main thread, so openNextScreen runs
            // on the UI thread after 2000 ms.
            handler.postDelayed(new Runnable() {
                public void run() {
                    openNextScreen();
                }
            }, splashDelayMillis);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recreated before the routing ran: the new splash routes instead of this one.
        if (isChangingConfigurations() && !firstLaunch) {
            handler.removeCallbacksAndMessages(null);
            firstLaunch = true;
        }
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
