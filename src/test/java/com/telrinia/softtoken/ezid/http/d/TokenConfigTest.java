/*
 * Pins down TokenConfig. The constructor checks the last digit of an activation code and
 * describe() turns the code into a colon-separated string of KEY-VALUE fields. Each static parser
 * reads one field from such a string. A parser throws InvalidFormatException when its field has a
 * value it does not know, or when the field is missing.
 */
package com.telrinia.softtoken.ezid.http.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import com.telrinia.softtoken.ezid.http.c.CheckDigitException;
import com.telrinia.softtoken.ezid.http.c.InvalidFormatException;

/**
 * The configuration encoded in an activation code, and its parsers.
 */
public class TokenConfigTest
{
	@Test
	public void describesTheExampleOfItsComment() throws Exception
	{
		// digits 5, 6, 3 and the check digit 0
		assertEquals("ALGO-TOTP:PIN-1:SHA-1:OTPLEN-8:MODE-3:ENC-3DES:PBKD-1:TIMESTEP-30:RC-ON", new TokenConfig("5630").describe());
	}

	@Test
	public void eachParserRefusesAMalformedConfiguration()
	{
		// Only the check digit differs from the example above, and that alone makes the
		// constructor throw.
		assertThrows(CheckDigitException.class, () -> new TokenConfig("5631"));
		// Each string below breaks exactly one field, the one its parser reads, and leaves the
		// others valid.
		assertThrows(InvalidFormatException.class, () -> TokenConfig.getAlgorithm("ALGO-XOTP:PIN-1:SHA-1:OTPLEN-8:MODE-1:ENC-3DES:PBKD-0"));
		assertThrows(InvalidFormatException.class, () -> TokenConfig.isPinEnabled("ALGO-HOTP:PIN-2:SHA-1:OTPLEN-8:MODE-1:ENC-3DES:PBKD-0"));
		assertThrows(InvalidFormatException.class, () -> TokenConfig.isModeTwoOrFour("ALGO-HOTP:PIN-1:SHA-1:OTPLEN-8:MODE-5:ENC-3DES:PBKD-0"));
		// MODE is present but has no value after it.
		assertThrows(InvalidFormatException.class, () -> TokenConfig.isModeThreeOrFour("ALGO-HOTP:PIN-1:SHA-1:OTPLEN-8:MODE:ENC-3DES:PBKD-0"));
		// The string simply ends before any PBKD field.
		assertThrows(InvalidFormatException.class, () -> TokenConfig.getPbkd("ALGO-HOTP:PIN-1:SHA-1:OTPLEN-8:MODE-1:ENC-3DES"));
		// RC comes last and reads MAYBE, a value the parser refuses even though every field before
		// it is valid.
		assertThrows(InvalidFormatException.class, () -> TokenConfig.isRcEnabled("ALGO-HOTP:PIN-1:SHA-1:OTPLEN-8:MODE-1:ENC-3DES:PBKD-0:RC-MAYBE"));
	}
}
