/*
 * Exercises Device from activation to reopening. activate() turns an activation code into a config
 * string with TokenConfig and has OtpProcessor build a Device for the fixed serial. exportState
 * seals a Device under a PIN. A new Device reopens those bytes with restoreStateWithPin, or with
 * restoreState and an unlock code, returning 0 on success and 1 on refusal. The tests check that a
 * reopened copy goes on with the same codes the original makes after export.
 */
package com.telrinia.softtoken.ezid.http.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrinia.softtoken.ezid.http.d.TokenConfig;

import unnamed.ChecksumOtpGenerator;
import unnamed.OcraGenerator;
import unnamed.OtpProcessor;
import unnamed.StringSplitter;

/**
 * A token activated, sealed with a PIN and reopened with it or with an unlock code.
 * Serial 200000012342 (leading 2: 50 PBKDF2 rounds); activation codes end in the
 * config digits and a check digit: 12341207 HOTP PBKD-0, 12341214 HOTP PBKD-1, 12341603 TOTP.
 */
public class DeviceTest
{
	private static final String SERIAL = "200000012342";

	private static Device activate(String code) throws Exception
	{
		String config = new TokenConfig(code).describe();
		return new OtpProcessor(config, 0).requestToken(SERIAL, code, "seed", true);
	}

	@Test
	public void pinReopensTheTokenAndItsCodesGoOn() throws Exception
	{
		String config = new TokenConfig("12341207").describe();
		Device token = new Device();
		assertEquals(0, token.restoreStateWithPin(activate("12341207").exportState("1234"), "1234", config));
		// The state is exported before any code is made, so a copy reopened from it must repeat
		// the first and second codes exactly.
		byte[] state = token.exportState("1234");
		String first = token.generateOtp();
		String second = token.generateOtp();

		Device reopened = new Device();
		assertEquals(0, reopened.restoreStateWithPin(state, "1234", config));
		assertEquals(first, reopened.generateOtp());
		assertEquals(second, reopened.generateOtp());
		// For PBKD-0 the wrong PIN is refused with 1.
		assertEquals(1, new Device().restoreStateWithPin(state, "4321", config));
	}

	@Test
	public void withPbkdOneTheWrongPinIsNotChecked() throws Exception
	{
		byte[] state = activate("12341214").exportState("1234");
		// With PBKD-1 the wrong PIN still returns 0; the test fixes only that return value.
		assertEquals(0, new Device().restoreStateWithPin(state, "4321", new TokenConfig("12341214").describe()));
	}

	@Test
	public void storedTokenReadWithoutItsKeyKeepsItsFlags() throws Exception
	{
		Device stored = new Device();
		// loadFromBytes reads the sealed bytes with no PIN at all, yet lockState and extraFlag
		// both come back as 1.
		stored.loadFromBytes(activate("12341214").exportState("1234"));
		assertEquals(1, stored.lockState);
		assertEquals(1, stored.extraFlag);
	}

	@Test
	public void unlockCodeReopensTheToken() throws Exception
	{
		Device token = new Device();
		assertEquals(0, token.restoreStateWithPin(activate("12341207").exportState("1234"), "1234", new TokenConfig("12341207").describe()));
		token.creationTime = 1700000000000L; // a fixed request code, so the wrong code fails the same way every run
		byte[] state = token.exportState("1234");
		String requestCode = token.getCreationTimeSuffix();
		// The unlock code is OCRA over the device key with counter "0" and the request code as the
		// question, so it depends only on the key and creationTime.
		String unlockCode = OcraGenerator.generateOcra("OCRA-1:HOTP-SHA1-8:C-QA08", StringSplitter.bytesToHex(token.deviceKey), "0", requestCode, "", "", "");
		// This is the first code after the export, so the unlocked copy must produce it first.
		String next = token.generateOtp();

		Device unlocked = new Device();
		assertEquals(0, unlocked.restoreState(state, unlockCode));
		assertEquals(next, unlocked.generateOtp());
		// An unlock code of all zeros is refused with 1.
		assertEquals(1, new Device().restoreState(state, "00000000"));
	}

	@Test
	public void timeBasedTokenMakesCodesOfThirtySecondSteps() throws Exception
	{
		Device token = activate("12341603");
		token.deviceKey[0] = 0; // a key whose first byte is zero
		// The step counts whole 30-second intervals since initialCounter. If the clock crosses a
		// boundary before generateOtp reads it, the code belongs to the next step, so both are
		// accepted: 89,999 ms elapsed gives step 2, and one millisecond later gives step 3.
		long step = (System.currentTimeMillis() - token.initialCounter) / 30000;
		String code = token.generateOtp();
		assertEquals(8, code.length());
		assertTrue(code.equals(ChecksumOtpGenerator.generateOtp(token.deviceKey, step, 8, false, -1))
			|| code.equals(ChecksumOtpGenerator.generateOtp(token.deviceKey, step + 1, 8, false, -1)));
	}
}
