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

/**
 * Shows the version, serial number, registration code and clock or counter values. As an Observer
 * it leaves for EnterPinActivity whenever notified.
 */
public class TokenInfoActivity extends GlobalActivity implements Observer {
    /**
     * Static, so it outlives the activity instance. Each onCreate with an intent overwrites it,
     * with null when the "code" extra is absent.
     */
    private static String code;

    private TextView clockCounterLabelView;
    private TextView clockCounterView;
    private TextView rcView;
    private ViewGroup rcLayout;
    private TextView serialNumberView;

    /**
     * Set through access$100 and cleared by the next onResume, which then stores the current time
     * in field C.
     */
    boolean shouldRefresh;

    private View.OnClickListener okClickListener = new TokenInfoRefreshClickListener(this);

    /**
     * Same path as the OK menu item. It opens OptionsActivity and finishes this screen so it does
     * not stay on the back stack.
     */
    static void access$000(TokenInfoActivity activity) {
        activity.startActivity(new Intent(activity, OptionsActivity.class));
        activity.finish();
    }

    // Flags the activity so that the next resume records the current time.
    static boolean access$100(TokenInfoActivity activity, boolean value) {
        // The value parameter is ignored. The flag is always set to true and true is returned.
        activity.shouldRefresh = true;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.fennevio.ia.token.generic.GlobalActivity#onCreate(android.os.Bundle )
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Checked throwables from reflection are rethrown unchecked through sneakyThrow, so any
        // failure aborts onCreate.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.token_info);

            // Receive the supplied input.
            final Intent intent = getIntent();
            if (intent != null) {
                code = intent.getStringExtra("code");
            }

            Object tokenDb = null;
            Boolean isdeprecated = false;
            // Reflective calls wrap the target's exception, and getCause unwraps it. When the
            // cause is null, as for a lookup failure, throw null raises NullPointerException
            // instead.
            try {
                isdeprecated = (Boolean) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("b").invoke(null);
            } catch (final Throwable e) {
                throw e.getCause();
            }

            // Unboxing the Boolean: a null result from b() would throw NullPointerException here.
            if (isdeprecated) {
                try {
                    // Only this branch passes the activity as the Context. Every other call to
                    // a(Context) in these files passes null.
                    tokenDb = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", new Class[] {Context.class}).invoke(null,
                            new Object[] {this});
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                try {
                    // These steps run on the instance from the previous call, in this order: a(),
                    // then field h, then r().
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a").invoke(tokenDb);
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                // Store the code.
                if (code != null) {
                    // Field h receives a StringBuffer, not a String. Field.set rejects a value
                    // whose type does not fit the field. When code is null, h is left unchanged.
                    final StringBuffer codeBuffer = new StringBuffer(code);
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("h").set(tokenDb, codeBuffer);
                }

                try {
                    Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("r").invoke(tokenDb);
                } catch (final Throwable e) {
                    throw e.getCause();
                }
            } else {

                try {
                    tokenDb = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", new Class[] {Context.class}).invoke(null,
                            new Object[] {null});
                } catch (final Throwable e) {
                    throw e.getCause();
                }
            }

            // Set the typefaces.
            final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            // The title uses field G; every other text view on this screen uses field I. A
            // non-Typeface value throws ClassCastException.
            titleTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("G").get(tokenDb));

            final TextView versionLabelTextView = (TextView) findViewById(R.id.versionLabelTextView);
            versionLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            final TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
            versionTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));
            // The version text is fixed here, not read from the package.
            versionTextView.setText("4.3.0.4035");

            // Set the typefaces.
            final TextView snLabelTextView = (TextView) findViewById(R.id.snLabelTextView);
            snLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            serialNumberView = (TextView) findViewById(R.id.snTextView);
            serialNumberView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            // Set the typefaces.
            rcLayout = (ViewGroup) findViewById(R.id.rcLayout);

            final TextView rcLabelTextView = (TextView) findViewById(R.id.rcLabelTextView);
            rcLabelTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            rcView = (TextView) findViewById(R.id.rcTextView);
            rcView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            // Set the typefaces.
            clockCounterLabelView = (TextView) findViewById(R.id.clockCounterLabelTextView);
            clockCounterLabelView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            clockCounterView = (TextView) findViewById(R.id.clockCounterTextView);
            clockCounterView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            // Set the typefaces.
            final TextView websiteLinkTextView = (TextView) findViewById(R.id.websiteLinkTextView);
            websiteLinkTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            // Set the HTML link manually.
            final String link = "<a href=\"http://www.vendor.example/main/identity-assurance.html\">" + getString(R.string.token_info_more_info) + "</a>";
            websiteLinkTextView.setText(Html.fromHtml(link));
            // Without LinkMovementMethod the anchor renders as text but a tap does not open it.
            websiteLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            websiteLinkTextView.setOnClickListener(new TokenInfoDeleteClickListener(this));

            // Set the typefaces.
            final TextView eulaLinkTextView = (TextView) findViewById(R.id.eulaLinkTextView);
            eulaLinkTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("I").get(tokenDb));

            // Set the HTML link manually.
            final String eulaLink = "<a href=\"http://www.vendor.example/eula\">" + getString(R.string.token_info_eula) + "</a>";
            eulaLinkTextView.setText(Html.fromHtml(eulaLink));
            eulaLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            eulaLinkTextView.setOnClickListener(new TokenInfoRemoveClickListener(this));

            // Set the on click listener for the OK button.
            final Button okButton = (Button) findViewById(R.id.okButton);
            // The same listener instance is kept in a field and handed to the button.
            okButton.setOnClickListener(okClickListener);
        } catch (final Throwable thrown) {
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

            Object tokenDb;

            if (shouldRefresh) {
                // Clear the refresh flag.
                shouldRefresh = false;

                try {
                    tokenDb = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", new Class[] {Context.class}).invoke(null,
                            new Object[] {null});
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                // Milliseconds since the epoch, boxed as Long for Field.set.
                final Long sittingTime = System.currentTimeMillis();
                Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("C").set(tokenDb, sittingTime);
            }

            // Register this activity as an observer.
            Object lockListener;
            try {
                // The result of c.a() is the receiver for addObserver. Once registered, a
                // notification calls update(), which replaces this screen with EnterPinActivity.
                lockListener = Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("a").invoke(null);
            } catch (final Throwable e) {
                throw e.getCause();
            }
            try {
                Class.forName("com.telrinia.softtoken.ezid.http.e.c").getMethod("addObserver", new Class[] {Observer.class}).invoke(lockListener,
                        new Object[] {this});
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
                // Get the token database instance.
                Object tokenDb;
                try {
                    tokenDb = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("a", new Class[] {Context.class}).invoke(null,
                            new Object[] {null});
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                CharSequence serialsNumber;
                try {
                    serialsNumber = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("p").invoke(tokenDb);
                } catch (final Throwable e) {
                    throw e.getCause();
                }
                serialNumberView.setText(serialsNumber);

                // Output the registration code.
                CharSequence registrationCode;
                try {
                    registrationCode = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("l").invoke(tokenDb);
                } catch (final Throwable e) {
                    throw e.getCause();
                }

                // The text is set before visibility is decided. rcLayout then hides it when flag s
                // is false or the code is empty.
                rcView.setText(registrationCode);

                // Determine whether or not the registration code should be shown.
                boolean isRegistrationCode = Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("s").getBoolean(tokenDb);
                if (isRegistrationCode == true) {
                    try {
                        // l() is called again, and visibility depends on this second result, not
                        // on the text already shown.
                        registrationCode = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("l").invoke(tokenDb);
                    } catch (final Throwable e) {
                        throw e.getCause();
                    }
                    // TextUtils.isEmpty treats null and "" alike, so both hide the area.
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
                if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(tokenDb) != null
                        && ((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(tokenDb)).length() > 0) {
                    // Handle the suite type.
                    if (((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(tokenDb)).equalsIgnoreCase("HOTP")) {
                        // Set the label.
                        clockCounterLabelView.setText(R.string.token_info_counter);

                        // Set the counter value.
                        long counter;
                        try {
                            // Unboxing into long: a null result throws NullPointerException.
                            counter = (Long) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("n").invoke(tokenDb);
                        } catch (final Throwable e) {
                            throw e.getCause();
                        }
                        clockCounterView.setText(Long.toString(counter));
                    } else if (((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("u").get(tokenDb)).equalsIgnoreCase("TOTP")) {
                        // Set the label.
                        clockCounterLabelView.setText(R.string.token_info_clock);

                        // Set the clock value.
                        CharSequence clock;
                        try {
                            clock = (CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d").getMethod("m").invoke(tokenDb);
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
     * Reacts to any notification, whatever o and arg are.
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
        throw (T) thrown;
    }
}
