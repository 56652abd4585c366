/*
 * Feeds the 20-byte ASCII secret "12345678901234567890" into ChecksumOtpGenerator, Pbkdf2Generator
 * and OcraGenerator and compares the results with fixed known answers. The OCRA key is passed
 * hex-encoded through StringSplitter.bytesToHex. The PBKDF2 output is cut to 20 bytes by first20.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Known answers of the RFCs the engine implements.
 */
public class RfcKnownAnswersTest
{
	private static final byte[] SECRET = "12345678901234567890".getBytes();

	@Test
	public void hotpMatchesRfc4226() throws Exception
	{
		String[] expected = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
		for (int count = 0; count < expected.length; count++)
		{
			// Six digits for counters 0 to 9, with the same false and -1 that DeviceTest passes
			// for the device's own codes.
			assertEquals(expected[count], ChecksumOtpGenerator.generateOtp(SECRET, count, 6, false, -1));
		}
	}

	@Test
	public void pbkdf2MatchesRfc6070()
	{
		// the first argument is the HMAC key (P), the second the salt (S)
		assertEquals("0C8F3569888F28555F1932429C21D7EF468CC74C", first20(new Pbkdf2Generator("password".getBytes(), "salt".getBytes(), 1)));
		// The third argument is the iteration count; only 1 and 2 rounds are checked.
		assertEquals("EA2AE9D11CA3B1BD03FC1E171440BBAFDAC4A33C", first20(new Pbkdf2Generator("password".getBytes(), "salt".getBytes(), 2)));
	}

	@Test
	public void ocraMatchesRfc6287OneWayChallengeResponse()
	{
		String[] questions = {"00000000", "11111111", "22222222", "44444444", "99999999"};
		String[] expected = {"237653", "243178", "653583", "608993", "294470"};
		for (int i = 0; i < questions.length; i++)
		{
			// The suite asks for six digits from an eight-digit numeric question with no counter,
			// so the counter argument is the empty string.
			assertEquals(expected[i], OcraGenerator.generateOcra("OCRA-1:HOTP-SHA1-6:QN08", StringSplitter.bytesToHex(SECRET), "", questions[i], "", "", ""));
		}
	}

	private static String first20(Pbkdf2Generator generator)
	{
		byte[] key = new byte[20];
		// Only the first 20 bytes are compared, matching the 40 hex characters of each expected
		// answer.
		System.arraycopy(generator.generateDerivedKey(), 0, key, 0, key.length);
		return StringSplitter.bytesToHex(key);
	}
}
