/*
 * Checked exception with an optional message, one of three that ServerClient.requestToken
 * declares.
 */
package com.telrinia.softtoken.ezid.http.c;

/**
 * Generic connection exception.
 */
public final class ConnectionException extends Exception {

	public ConnectionException() { 
		super(); 
	}
	
	/**
	 * 
	 * @param _msg
	 */
    public ConnectionException(String _msg) { 
    	super(_msg); 
    }
}
