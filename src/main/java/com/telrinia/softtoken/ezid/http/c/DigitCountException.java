/*
 * Checked exception carrying an optional detail message, built with or without text.
 */
package com.telrinia.softtoken.ezid.http.c;

/**
 * DigitCountException
 */
public final class DigitCountException extends Exception {

	public DigitCountException() { 
		super(); 
	}
	
	/**
	 * 
	 * @param _msg
	 */
    public DigitCountException(String _msg) { 
    	super(_msg); 
    }
}
