/*
 * Checks that TokenCodes accepts a number whose last digit brings the weighted sum to a multiple
 * of ten, and throws CheckDigitException rather than returning false when the digit is wrong.
 */
package com.telrinia.softtoken.ezid.http.d;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrinia.softtoken.ezid.http.c.CheckDigitException;

/**
 * Check digits: odd positions weigh 3, even positions 1.
 */
public class TokenCodesTest
{
	@Test
	public void acceptsTheUpcAExample() throws Exception
	{
		// Odd-position digits 0, 6, 0, 2, 1 and 5 sum to 14, which gives 42 after the weight of 3;
		// even-position digits sum to 16; 42 + 16 = 58, so the check digit 2 makes 60.
		assertTrue(TokenCodes.validateUpcA("036000291452"));
		assertTrue(TokenCodes.validateParameter("036000291452"));
	}

	@Test
	public void refusesAWrongDigit()
	{
		assertThrows(CheckDigitException.class, () -> TokenCodes.validateUpcA("036000291453"));
		// Each value differs from a valid one only in its last digit.
		assertThrows(CheckDigitException.class, () -> TokenCodes.validateParameter("12341208"));
	}
}
