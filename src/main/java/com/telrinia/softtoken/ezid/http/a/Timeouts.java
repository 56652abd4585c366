package com.telrinia.softtoken.ezid.http.a;

/**
 * Holds the timeout setting.
 */
public final class Timeouts {
	
	/**
	 * Timeout in Milliseconds.
	 */
	public static int timeoutMillis = 5 * 1000;
}
