package com.telrinia.softtoken.ezid.http.a;

/**
 * Holds the PBKDF2 iteration count used for the next key derivation.
 */
public final class Timeouts {
	
	/**
	 * PBKDF2 iteration count.
	 */
	public static int iterationCount = 5 * 1000;
}
