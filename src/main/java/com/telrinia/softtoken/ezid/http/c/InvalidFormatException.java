/*
 * Checked exception with an optional message; TokenConfig's parsers throw it when a configuration
 * string or field is malformed.
 */
package com.telrinia.softtoken.ezid.http.c;

/**
 * InvalidFormatException
 */
public final class InvalidFormatException extends Exception {

	public InvalidFormatException() { 
		super(); 
	}
	
	/**
	 * 
	 * @param _msg
	 */
    public InvalidFormatException(String _msg) { 
    	super(_msg); 
    }
}
