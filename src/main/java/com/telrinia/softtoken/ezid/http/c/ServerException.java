/*
 * Checked exception with an optional message, declared by ServerClient.requestToken alongside two
 * others.
 */
package com.telrinia.softtoken.ezid.http.c;

/**
 * ServerException
 */
public final class ServerException extends Exception {
	
	public ServerException() { 
		super(); 
	}
	
	/**
	 * 
	 * @param _msg
	 */
    public ServerException(String _msg) { 
    	super(_msg); 
    }
}
