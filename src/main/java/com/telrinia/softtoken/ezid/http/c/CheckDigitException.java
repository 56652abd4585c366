/*
 * Checked exception with an optional message, named in TokenConfig's constructor signature.
 */
package com.telrinia.softtoken.ezid.http.c;

public final class CheckDigitException extends Exception {

	public CheckDigitException() { 
		super(); 
	}

	/**
	 * 
	 * @param _msg
	 */
    public CheckDigitException(String _msg) { 
    	super(_msg); 
    }
}
