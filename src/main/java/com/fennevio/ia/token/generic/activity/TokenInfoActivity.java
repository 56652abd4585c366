package com.fennevio.ia.token.generic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

import java.util.Observable;
import java.util.Observer;

public class TokenInfoActivity extends GlobalActivity implements Observer {
    /**
     * Static, so it is shared by every instance and keeps its value after this activity finishes.
     */
    private static String code;

    /**
     * Kept as fields because onWindowFocusChanged rewrites them after onCreate has looked them up;
     * views that are only styled once stay local.
     */
    private TextView clockCounterLabelView;
    private TextView clockCounterView;
    private TextView rcView;
    private ViewGroup rcLayout;
    private TextView serialNumberView;

    /**
     * Set through requestRefresh and cleared by the next onResume, which then stores the current time
     * in field C.
     */
    boolean shouldRefresh;

    /**
     * Created once per activity instance and attached to the OK button at the end of onCreate.
     */
    private View.OnClickListener okClickListener = new TokenInfoRefreshClickListener(this);

    /**
     * Takes the same two steps as the OK branch of onOptionsItemSelected.
     */
    static void openOptions(TokenInfoActivity activity) {
        activity.startActivity(new Intent(activity, OptionsActivity.class));
        activity.finish();
    }

    // Flags the activity so that the next resume records the current time.
    static boolean requestRefresh(TokenInfoActivity activity, boolean value) {
        activity.shouldRefresh = true;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.fennevio.ia.token.generic.GlobalActivity#onCreate(android.os.Bundle )
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Checked exceptions raised in here, including those unwrapped from reflective calls, are
        // passed on by sneakyThrow without wrapping.
        try {
            super.onCreate(savedInstanceState);

            // The layout must be set before the findViewById calls below, or each lookup returns
            // null and the setTypeface calls fail.
            setContentView(R.layout.token_info);

            // Receive the supplied input.
            final Intent intent = getIntent();
            // A null intent keeps the static code from an earlier launch, while an intent without
            // the extra sets it to null.
            if (intent != null) {
                code = intent.getStringExtra("code");
            }

            Object core = null;
            Boolean restarted = false;
            try {
                // The Boolean from static d.b() chooses how the instance is obtained below; a null
                // result would throw NullPointerException when unboxed at the if.
                restarted = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("b").invoke(null);
            } catch (final Throwable e) {
                // For an InvocationTargetException, getCause() is the exception the invoked method
                // threw, so callers see that exception instead of the reflection wrapper; every
                // reflective call in this class follows this pattern.
                throw e.getCause();
            }

            if (restarted) {
                try {
                    // Only this branch passes the activity itself to a(Context); every other call
                    // in this file passes null.
                    core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null, this);
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                try {
                    // The no-argument a(), the optional h assignment and r() all run on the same
                    // instance in this order, so h is already set when r() is called.
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a").invoke(core);
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                // Store the code.
                if (code != null) {
                    // The code is stored as a StringBuffer, so field h must accept that type or
                    // Field.set throws IllegalArgumentException; with no code the assignment is
                    // skipped.
                    final StringBuffer codeBuffer = new StringBuffer(code);
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("h").set(core, codeBuffer);
                }

                try {
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("r").invoke(core);
                } catch (final Throwable e) {
                    throw e.getCause();
                }
            } else {

                try {
                    // Without the flag the instance is fetched with a null Context and nothing is
                    // stored, so a code read above stays only in the static field.
                    core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null,
                            new Object[] {null});
                } catch (final Throwable e) {
                    throw e.getCause();
                }
            }

            // Set the typefaces.
            final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            // Only the title uses field G; every other text view on this screen uses field I.
            titleTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(core));

            final TextView versionLabelTextView = (TextView) findViewById(R.id.versionLabelTextView);
            versionLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            final TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
            versionTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));
            // The version shown is a fixed string in the code, not a value read from the instance.
            versionTextView.setText("4.3.0.4035");

            // Set the typefaces.
            final TextView snLabelTextView = (TextView) findViewById(R.id.snLabelTextView);
            snLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            serialNumberView = (TextView) findViewById(R.id.snTextView);
            serialNumberView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the typefaces.
            rcLayout = (ViewGroup) findViewById(R.id.rcLayout);

            final TextView rcLabelTextView = (TextView) findViewById(R.id.rcLabelTextView);
            rcLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            rcView = (TextView) findViewById(R.id.rcTextView);
            rcView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the typefaces.
            clockCounterLabelView = (TextView) findViewById(R.id.clockCounterLabelTextView);
            clockCounterLabelView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            clockCounterView = (TextView) findViewById(R.id.clockCounterTextView);
            clockCounterView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the typefaces.
            final TextView websiteLinkTextView = (TextView) findViewById(R.id.websiteLinkTextView);
            websiteLinkTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the HTML link manually.
            final String link = "<a href=\"http://www.vendor.example/main/identity-assurance.html\">" + getString(R.string.token_info_more_info) + "</a>";
            // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod is what lets
            // a touch on that span open it; the view also gets a click listener.
            websiteLinkTextView.setText(Html.fromHtml(link));
            websiteLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            websiteLinkTextView.setOnClickListener(new TokenInfoDeleteClickListener(this));

            // Set the typefaces.
            final TextView eulaLinkTextView = (TextView) findViewById(R.id.eulaLinkTextView);
            eulaLinkTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(core));

            // Set the HTML link manually.
            final String eulaLink = "<a href=\"http://www.vendor.example/eula\">" + getString(R.string.token_info_eula) + "</a>";
            eulaLinkTextView.setText(Html.fromHtml(eulaLink));
            eulaLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            eulaLinkTextView.setOnClickListener(new TokenInfoRemoveClickListener(this));

            // Set the on click listener for the OK button.
            final Button okButton = (Button) findViewById(R.id.okButton);
            okButton.setOnClickListener(okClickListener);
        } catch (final Throwable thrown) {
            // Rethrows the original throwable unchanged; as a throw statement it lets the compiler
            // treat the catch block as ending the method.
            throw sneakyThrow(thrown);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.fennevio.ia.token.generic.GlobalActivity# onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_token_info, menu);

        // Remove any prior menu items; this supports the multiple invocations of
        // onCreateOptionsMenu().
        menu.removeItem(R.string.menu_item_id_ok);
        menu.removeItem(R.string.menu_item_id_exit);

        // Add the menu items.
        menu.add(0, R.string.menu_item_id_ok, 0, R.string.menu_item_label_ok);
        menu.add(0, R.string.menu_item_id_exit, 0, R.string.menu_item_label_exit);

        // Returning true lets the menu be displayed.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Determine which menu item was selected.
        switch (item.getItemId()) {
            case R.string.menu_item_id_ok:

                final Intent intent = new Intent(this, OptionsActivity.class);
                startActivity(intent);

                finish();

                // We consumed the event.
                return true;

            case R.string.menu_item_id_exit:

                // Exit the application.
                exitApplication();

                return true;

            default:
                // Any other id falls back to GlobalActivity's handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.fennevio.ia.token.generic.GlobalActivity# onResume()
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();

            Object core;

            // The flag is cleared before the instance is fetched, so a failure below does not
            // leave it set for the next resume.
            if (shouldRefresh) {
                // Clear the refresh flag.
                shouldRefresh = false;

                try {
                    core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null,
                            new Object[] {null});
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                // The time is boxed to a Long; Field.set unboxes it if C is a primitive long and
                // assigns it directly if C is a Long.
                final Long now = System.currentTimeMillis();
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("C").set(core, now);
            }

            // Register this activity as an observer.
            Object events;
            try {
                // Registration runs on every resume, not only after a refresh request; addObserver
                // is looked up by name with an Observer parameter and called with this activity.
                events = Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("a").invoke(null);
            } catch (final Throwable e) {
                throw e.getCause();
            }
            try {
                Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("addObserver", Observer.class).invoke(events, this);
            } catch (final Throwable e) {
                throw e.getCause();
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);

            // Determine if this window is getting the focus.
            if (hasFocus) {
                // Get the core instance.
                Object core;
                // The values are read again each time focus is gained, so changes made while
                // another window was on top appear when this one returns.
                try {
                    core = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", Context.class).invoke(null,
                            new Object[] {null});
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                CharSequence serialNumber;
                try {
                    // p() must return a CharSequence or null, or the cast throws
                    // ClassCastException.
                    serialNumber = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("p").invoke(core);
                } catch (final Throwable e) {
                    throw e.getCause();
                }
                serialNumberView.setText(serialNumber);

                // Output the registration code.
                CharSequence registrationCode;
                try {
                    registrationCode = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("l").invoke(core);
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                // The code is written to the view even when the area around it ends up hidden
                // below.
                rcView.setText(registrationCode);

                // Determine whether or not the registration code should be shown.
                boolean rcEnabled = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("s").getBoolean(core);
                // With field s true, l() is called a second time and only a non-empty result shows
                // the area; for example, s true with l() returning "" gives GONE, and so does s
                // false with any code.
                if (rcEnabled) {
                    try {
                        registrationCode = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("l").invoke(core);
                    } catch (final Throwable e) {
                        throw e.getCause();
                    }
                    // TextUtils.isEmpty treats null and a zero-length value alike, so either one
                    // hides the area.
                    if (!TextUtils.isEmpty(registrationCode)) {
                        // Show the registration code.
                        rcLayout.setVisibility(View.VISIBLE);

                    } else {
                        // Hide the registration code area.
                        rcLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Hide the registration code area.
                    rcLayout.setVisibility(View.GONE);
                }

                // Ensure the OTP parameters are available first.
                if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(core) != null
                        && ((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(core)).length() > 0) {
                    // Handle the suite type.
                    if (((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(core)).equalsIgnoreCase("HOTP")) {
                        // Set the label.
                        clockCounterLabelView.setText(R.string.token_info_counter);

                        // Set the counter value.
                        long counter;
                        // Field u is compared ignoring case, so a value of "hotp" also takes this
                        // branch; a null, empty or unmatched u leaves the label and value views
                        // unchanged. n() must return a non-null Long for the cast and unboxing to
                        // succeed.
                        try {
                            counter = (Long) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("n").invoke(core);
                        } catch (final Throwable e) {
                            throw e.getCause();
                        }
                        clockCounterView.setText(Long.toString(counter));
                    } else if (((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(core)).equalsIgnoreCase("TOTP")) {
                        // Set the label.
                        clockCounterLabelView.setText(R.string.token_info_clock);

                        // Set the clock value.
                        CharSequence clock;
                        try {
                            // m() must return a CharSequence; a u of "totp" reaches this branch
                            // too.
                            clock = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("m").invoke(core);
                        } catch (final Throwable e) {
                            throw e.getCause();
                        }
                        clockCounterView.setText(clock);
                    }
                }
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every notification, whatever its source or argument, opens EnterPinActivity, and finish
     * takes this screen off the back stack.
     */
    @Override
    public void update(final Observable o, final Object arg) {

        // Go to the EnterPinActivity.
        final Intent intent = new Intent(this, EnterPinActivity.class);
        startActivity(intent);

        finish();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked throwables pass the
        // compiler; the cast is erased at run time and the original object is thrown.
        throw (T) thrown;
    }
}
