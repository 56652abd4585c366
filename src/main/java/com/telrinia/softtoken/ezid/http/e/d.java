/*
 * Holds, in one lazily created instance, the token state and every operation on it; screens reach
 * its public fields and methods by reflection. State lives both in the public fields and in a
 * private SharedPreferences file. a() loads the fields from that file and r() re-derives the
 * settings from the activation code. A token activated in memory is stored by seal, opened into
 * the session token by d or g, makes codes through i, j and k, and ends in q, either locked
 * awaiting an unlock code or wiped.
 */
package com.telrinia.softtoken.ezid.http.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;

import com.fennevio.ia.token.generic.R;
import com.telrinia.softtoken.ezid.http.a.Device;
import com.telrinia.softtoken.ezid.http.b.Base64;
import com.telrinia.softtoken.ezid.http.d.TokenConfig;

import unnamed.OtpProcessor;

/**
 * The app's state and the whole life of its one token: activation, PIN, lock and unlock, codes
 * and storage. The screens reach it only by reflection, by these member names.
 */
public final class d {

    /** Screen height not covered by the content; written by the splash. */
    public static int b;

    /** The registration code made by the last activation. */
    public static String j;

    /** Serial number. */
    public String e;

    /** Unlock request code, then the entered unlock code. */
    public String f;

    /** The token is locked and waits for an unlock code. */
    public boolean g;

    /** Activation code; its last digits carry the configuration. */
    public StringBuffer h;

    /** The code shown, and when it was made. */
    public String k;
    public long x;

    /** PIN attempts left. */
    public int n = FULL_ATTEMPTS;

    /** Settings read from the activation code by r(). */
    public String u;
    /**
     * p: a PIN is used; q: response codes are offered; r: signature codes are offered; s: the
     * registration code is enabled; t: the getPbkd value, where 1 hides Change PIN and only 0 lets
     * q lock instead of wipe.
     */
    public boolean p;
    public boolean q;
    public boolean r;
    public boolean s;
    public int t;

    /** Why the PIN screen is open, and which kind of code is wanted. */
    public int v;
    public int w = 900;

    /** The lists of the options and the OTP menu. */
    public String[] y;
    public String[] z;

    /** Last menu screen, and the last time the app was seen in use during a PIN session. */
    public int B;
    /**
     * Zero means no session; GlobalActivity only refreshes and checks C while it is positive.
     */
    public long C;

    /** Challenge, signature values and the index of the last signature row. */
    public String D;
    public ArrayList E;
    public int F;

    /** Typefaces of titles and texts. */
    public Typeface G;
    public Typeface I;

    private static final int FULL_ATTEMPTS = 5;
    private static final String PREFERENCES = "token";
    private static final String SERIAL = "serial";
    private static final String CODE = "code";
    private static final String RC = "rc";
    private static final String TOKEN = "token";
    private static final String ATTEMPTS = "attempts";
    private static final String LOCKED = "locked";
    private static final String UCR = "ucr";

    private static d instance;

    /**
     * The application context, so the singleton never holds on to an activity.
     */
    private final Context context;

    /** Configuration described from h. */
    private String config;

    /** A token activated and not yet stored. */
    private Device activated;

    /** The session's token and the password it is stored with. */
    private Device device;
    /**
     * Kept so keep can export the session token again after each code.
     */
    private String password;

    private d(Context context) {
        this.context = context;
    }

    /**
     * @param context any context; only the first call needs one
     * @return the one instance
     */
    public static synchronized d a(Context context) {
        // Before the first creation a null context returns null, so callers passing null depend on
        // an earlier screen having created the instance. After creation the argument is ignored.
        if (instance == null && context != null) {
            instance = new d(context.getApplicationContext());
            instance.G = Typeface.DEFAULT_BOLD;
            instance.I = Typeface.DEFAULT;
            instance.E = new ArrayList();
            // Typefaces and E are set before loading, so a() and r() run on a complete instance.
            instance.a();
        }
        return instance;
    }

    /**
     * @return true while no instance exists
     */
    public static Boolean b() {
        return instance == null;
    }

    /**
     * Loads the stored state into the fields.
     */
    public void a() {
        SharedPreferences preferences = preferences();
        e = preferences.getString(SERIAL, null);
        String code = preferences.getString(CODE, null);
        // An absent code leaves h null, and r() below is then skipped.
        h = code == null ? null : new StringBuffer(code);
        n = preferences.getInt(ATTEMPTS, FULL_ATTEMPTS);
        g = preferences.getBoolean(LOCKED, false);
        f = preferences.getString(UCR, null);
        // j is static, so the registration code is reloaded here along with the instance.
        j = preferences.getString(RC, null);
        if (h != null && h.length() > 0) {
            r();
        }
    }

    /**
     * Reads the settings and the menu lists from the activation code in h.
     */
    public void r() {
        try {
            // Any failure describing the code returns before the lists are built, leaving the
            // earlier settings and lists in place.
            config = new TokenConfig(h.toString()).describe();
            u = TokenConfig.getAlgorithm(config);
            p = TokenConfig.isPinEnabled(config);
            q = TokenConfig.isModeThreeOrFour(config);
            r = TokenConfig.isModeTwoOrFour(config);
            s = TokenConfig.isRcEnabled(config);
            t = TokenConfig.getPbkd(config);
        } catch (Exception refused) {
            return;
        }
        ArrayList<String> options = new ArrayList<String>();
        ArrayList<String> menu = new ArrayList<String>();
        options.add(context.getString(R.string.menu_list_token_information));
        // Example: p true, t 0, q true and r false give options [information, change PIN,
        // security, response, reactivate] and menu [security, response]. With t equal to 1 the
        // change PIN entry is left out.
        if (p && t != 1) {
            options.add(context.getString(R.string.menu_list_change_pin));
        }
        menu.add(context.getString(R.string.menu_list_security_code));
        if (q) {
            menu.add(context.getString(R.string.menu_list_response_code));
        }
        if (r) {
            menu.add(context.getString(R.string.menu_list_signature));
        }
        options.addAll(menu);
        options.add(context.getString(R.string.menu_list_reactivate));
        y = options.toArray(new String[0]);
        z = menu.toArray(new String[0]);
    }

    /**
     * Activates a token from the serial in e, the activation code and the seed; kept in memory
     * until it is sealed.
     *
     * @return false, with nothing changed, when the input is refused
     */
    public Boolean a(String code, String seed) {
        String described;
        Device token;
        String rc;
        try {
            described = new TokenConfig(code).describe();
            // Everything is computed into locals first, so a refused input throws before any field
            // changes.
            token = new OtpProcessor(described, 0).requestToken(e, code, seed, true);
            String serial = token.getSerial();
            // The registration code uses the serial's first two and last two characters; for
            // serial AB1234CD these are AB and CD. A serial shorter than two characters throws, so
            // the method returns false.
            rc = Device.computeOtp(Device.tokenTypeOf(described), seed.getBytes(), serial.substring(0, 2),
                    serial.substring(serial.length() - 2));
        } catch (Exception refused) {
            return false;
        }
        j = rc;
        // The new token stays only in memory until h or o seals and stores it.
        activated = token;
        h = new StringBuffer(code);
        r();
        return true;
    }

    /**
     * Completes the activation of a token without PIN, sealed with the default password.
     */
    public Boolean h() {
        return seal(activated, e);
    }

    /**
     * Seals with a new PIN the token just activated, the token just unlocked, or the session's.
     */
    public Boolean o(String pin) {
        // Choice order: the freshly activated token; else, when locked, the stored token opened
        // with the unlock code in f; else the session token.
        Device token = activated;
        try {
            if (token == null && g) {
                token = new Device();
                if (token.restoreState(storedToken(), f) != 0) {
                    return false;
                }
            } else if (token == null) {
                token = device;
            }
            if (token == null) {
                return false;
            }
            // Each path clears the token's key before seal exports it again under the new PIN.
            token.clearKey();
        } catch (Exception refused) {
            return false;
        }
        return seal(token, pin);
    }

    /**
     * @return a stored token exists and can be read
     */
    public Boolean v() {
        try {
            storedDevice();
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * Opens the stored token of a token without PIN as the session's.
     */
    public Boolean g() {
        // A token without PIN is sealed with its serial as password, so opening it is d with e.
        return d(e);
    }

    /**
     * Opens the stored token with the password; on success it is the session's.
     */
    public Boolean d(String pin) {
        try {
            Device token = new Device();
            // restoreStateWithPin returns 0 on success; only then does this token become the
            // session's.
            if (token.restoreStateWithPin(storedToken(), pin, config) != 0) {
                return false;
            }
            device = token;
            password = pin;
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * A right PIN: the attempts are full again.
     */
    public void s() {
        n = FULL_ATTEMPTS;
        preferences().edit().putInt(ATTEMPTS, n).commit();
    }

    /**
     * A wrong PIN: one attempt less.
     */
    public void t() {
        // Floors at zero: from 1 it drops to 0, and it stays there on further wrong PINs.
        n = Math.max(0, n - 1);
        preferences().edit().putInt(ATTEMPTS, n).commit();
    }

    /**
     * Ends the token: locked when its attempts are used up and it can be unlocked, else deleted.
     */
    public void q() {
        // The session and any unstored token are dropped in both outcomes, and C is zeroed so no
        // lapse check fires.
        device = null;
        password = null;
        activated = null;
        C = 0;
        // Locking needs the attempts used up, t zero and a readable stored token. Anything else,
        // or a failure reading the creation suffix, falls through to a full wipe.
        if (n == 0 && t == 0 && v()) {
            try {
                // While locked, f holds the unlock request code; o and b later reopen the stored
                // token with the entered code.
                f = storedDevice().getCreationTimeSuffix();
                g = true;
                preferences().edit().putBoolean(LOCKED, true).putString(UCR, f).commit();
                return;
            } catch (Exception unreadable) {
                // deleted below
            }
        }
        // Clearing the file removes the stored token as well, so v() is false afterwards.
        preferences().edit().clear().commit();
        j = null;
        e = null;
        f = null;
        g = false;
        h = null;
        k = null;
        x = 0;
        n = FULL_ATTEMPTS;
        u = null;
        p = false;
        q = false;
        r = false;
        s = false;
        t = 0;
        y = null;
        z = null;
        D = null;
        E.clear();
        F = 0;
        config = null;
    }

    /**
     * @return the unlock code opens the stored token
     */
    public Boolean a(String uc) {
        try {
            // Only checks the code: nothing is kept and nothing is written.
            return new Device().restoreState(storedToken(), uc) == 0;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * Unlocks a token without PIN and seals it again with the default password.
     */
    public Boolean b(String uc) {
        try {
            Device token = new Device();
            if (token.restoreState(storedToken(), uc) != 0) {
                return false;
            }
            token.clearKey();
            // After the unlock, seal stores the token again under the serial, which also resets
            // the attempts and the locked flag.
            return seal(token, e);
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * A session starts.
     */
    public void c() {
        C = System.currentTimeMillis();
    }

    /**
     * Makes a security code.
     */
    public Object i() {
        try {
            // keep stores the token after each code; any failure, including having no session
            // token, gives null.
            return keep(device.generateOtp());
        } catch (Exception failed) {
            return null;
        }
    }

    /**
     * Makes a response code for the challenge D.
     */
    public void j() {
        try {
            // The code is only kept in k, where callers read it, since this method returns
            // nothing.
            keep(device.generateChallengeOtp(D));
        } catch (Exception failed) {
            // no code
        }
    }

    /**
     * Makes a signature code for the values in E.
     */
    public void k() {
        try {
            keep(device.generateOtpFromParts((String[]) E.toArray(new String[0])));
        } catch (Exception failed) {
            // no code
        }
    }

    /**
     * @return the registration code
     */
    public CharSequence l() {
        // Read from storage rather than from the static j, so it reflects what was last sealed.
        return preferences().getString(RC, null);
    }

    /**
     * @return the stored token's clock value
     */
    public CharSequence m() {
        try {
            return storedDevice().getSyncValue();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * @return the stored token's counter
     */
    public Long n() {
        try {
            return storedDevice().getCounter();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * @return the serial number
     */
    public CharSequence p() {
        return e;
    }

    /**
     * @return the stored token's version
     */
    public String u() {
        try {
            return Device.extractSerial(storedToken(), true);
        } catch (Exception unreadable) {
            return "";
        }
    }

    /**
     * Seals the token with the password, stores the token as it reads back and keeps it as the
     * session's.
     */
    private Boolean seal(Device token, String pin) {
        try {
            Device sealed = new Device();
            // The token is exported and restored first as a round trip with the same password, so
            // a token that would not reopen is never written.
            if (sealed.restoreStateWithPin(token.exportState(pin), pin, config) != 0) {
                return false;
            }
            // One commit writes the serial, code, registration code and token together, resets the
            // attempts, clears the lock and drops the unlock request.
            preferences().edit()
                    .putString(SERIAL, e)
                    .putString(CODE, h.toString())
                    .putString(RC, j)
                    .putString(TOKEN, new String(Base64.encode(sealed.exportState(pin))))
                    .putInt(ATTEMPTS, FULL_ATTEMPTS)
                    .putBoolean(LOCKED, false)
                    .remove(UCR)
                    .commit();
            // Only after the write does the sealed copy become the session token.
            activated = null;
            device = sealed;
            password = pin;
            g = false;
            n = FULL_ATTEMPTS;
            return true;
        } catch (Exception failed) {
            return false;
        }
    }

    /**
     * Keeps a new code and stores the token with its moved counter.
     */
    private String keep(String code) throws Exception {
        if (code == null) {
            return null;
        }
        k = code;
        x = System.currentTimeMillis();
        // The token is stored after every code because making a code moves its counter. It is
        // exported with the session password so d can reopen it.
        preferences().edit().putString(TOKEN, new String(Base64.encode(device.exportState(password)))).commit();
        return k;
    }

    private byte[] storedToken() {
        return Base64.decode(preferences().getString(TOKEN, ""));
    }

    /**
     * The stored token as read without its key, for what it shows.
     */
    private Device storedDevice() throws IOException {
        Device token = new Device();
        // Loaded without a password, so this copy serves only the read-only values shown, not code
        // making.
        token.loadFromBytes(storedToken());
        return token;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
