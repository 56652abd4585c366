/*
 * Checks what OtpProcessor refuses. The constructor takes a config string and an int; requestToken
 * takes a serial, an activation code, a seed and a flag. Wrong check digits, AES and an empty seed
 * give InvalidFormatException, while SHA-256 gives ServerException.
 */
package unnamed;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

import com.telrinia.softtoken.ezid.http.c.InvalidFormatException;
import com.telrinia.softtoken.ezid.http.c.ServerException;

/**
 * OtpProcessor refuses what it cannot turn into a token.
 */
public class OtpProcessorTest
{
	private static final String HOTP = "ALGO-HOTP:PIN-1:SHA-1:OTPLEN-8:MODE-1:ENC-3DES:PBKD-0:RC-OFF";

	@Test
	public void refusesWrongCheckDigits() throws Exception
	{
		// valid: serial 200000012342, activation code 12341207
		final OtpProcessor processor = new OtpProcessor(HOTP, 0);
		// The serial and then the activation code each differ from the valid pair only in their
		// last digit.
		assertThrows(InvalidFormatException.class, () -> processor.requestToken("200000012343", "12341207", "seed", true));
		assertThrows(InvalidFormatException.class, () -> processor.requestToken("200000012342", "12341208", "seed", true));
	}

	@Test
	public void refusesAesAndSha256()
	{
		assertThrows(InvalidFormatException.class, () -> new OtpProcessor("ALGO-HOTP:PIN-1:SHA-1:OTPLEN-8:MODE-1:ENC-AES:PBKD-0:RC-OFF", 0));
		// Both strings name AES, yet with SHA-256 the exception changes, so the hash field is
		// refused before the cipher is looked at.
		assertThrows(ServerException.class, () -> new OtpProcessor("ALGO-HOTP:PIN-1:SHA-256:OTPLEN-8:MODE-1:ENC-AES:PBKD-0:RC-OFF", 0));
	}

	@Test
	public void refusesEmptySeed() throws Exception
	{
		final OtpProcessor processor = new OtpProcessor(HOTP, 0);
		// Only the seed is wrong here; the serial and activation code are the valid pair.
		assertThrows(InvalidFormatException.class, () -> processor.requestToken("200000012342", "12341207", "", true));
	}
}
