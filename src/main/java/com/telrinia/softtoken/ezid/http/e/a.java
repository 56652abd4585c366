/*
 * Hashes the PIN bytes with SHA-1 and returns the digest as hex, the string the token is sealed
 * with instead of the raw PIN.
 */
package com.telrinia.softtoken.ezid.http.e;

import unnamed.Sha1Digest;
import unnamed.StringSplitter;

/**
 * Turns an entered PIN into the password that seals the token.
 */
public final class a {

    private a() {
    }

    /**
     * @param pin the PIN as entered
     * @return the hex of the PIN's SHA-1
     */
    public static String a(byte[] pin) {
        Sha1Digest digest = new Sha1Digest();
        digest.update(pin, 0, pin.length);
        return StringSplitter.bytesToHex(digest.digest());
    }
}
