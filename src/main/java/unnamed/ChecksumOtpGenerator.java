/*
 * Produces a numeric one-time password by writing the counter as eight big-endian bytes and taking
 * an HMac of them through computeHmac. It then reads four bytes at an offset taken from the HMAC's
 * last byte, or from a forced offset the caller supplies, and reduces that 31-bit value modulo a
 * power of ten. A Luhn check digit is appended when requested, and the result is left-padded with
 * zeros. Any failure in the HMAC step surfaces as ConnectionException.
 */
package unnamed;

import com.telrinia.softtoken.ezid.http.c.ConnectionException;

/**
 * Luhn(Checksum) 알고리즘을 이용한 OTP 생성기
 * 
 */
public final class ChecksumOtpGenerator
{
	/**
	 * Luhn doubling table: index d holds the digit sum of 2*d, e.g. 7 doubles to 14, which gives
	 * 1+4 = 5.
	 */
	private static final int[] luhnDoubling = {0,2,4,6,8,1,3,5,7,9,10};
	/**
	 * powersOfTen[n] is 10^n, so digits must lie in 0..10 or the lookup throws.
	 */
	private static final long[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L};

	/**
	 * OTP 생성 메소드
	 * @param key 생성에 필요한 암호 키
	 * @param counter 이동 요소(HOTP) 또는 시간 간격(TOTP)
	 * @param digits OTP 길이(최대 10자리)
	 * @param checkDigit OTP 뒤에 Luhn 체크 숫자를 붙일지 여부
	 * @param forcedOffset 0 이상 (HMAC 길이 - 4) 미만의 오프셋. 특별히 설정할 필요가 없는 경우 -1 사용
	 * @return 10진수 형태의 OTP
	 *  
	 * @throws ConnectionException HMAC 계산 중 예외가 발생한 경우
	 */
	public static String generateOtp(byte[] key, long counter, int digits, boolean checkDigit, int forcedOffset) throws ConnectionException
	{
		// The padded length counts the check digit, e.g. 6 digits with a check digit give a
		// 7-character OTP.
		int length = checkDigit ? digits+1 : digits;
		byte[] interval = new byte[8];
		// Fills from index 7 down, so counter 1 becomes seven zero bytes followed by 0x01.
		for (int idx = 7; idx >= 0; --idx)
		{
			interval[idx] = (byte)(counter & 0xff);
			counter >>= 8;
		}
		
		byte[] truncation = computeHmac(key, interval);
		// The low nibble of the last HMAC byte gives a dynamic offset in 0..15.
		int numOfBytesToShift = truncation[truncation.length-1] & 0x0f;
		// Only an offset that leaves four bytes in the HMAC replaces the dynamic one; -1 or any
		// out-of-range value keeps the nibble offset.
		if (forcedOffset >= 0 && forcedOffset < truncation.length-4)
		{
			numOfBytesToShift = forcedOffset;
		}
		
		// Masking the first byte with 0x7f clears the sign bit, so the value is non-negative
		// before the modulus; e.g. bytes 50 ef 7f 19 give 1357872921, which is 872921 for 6
		// digits.
		long value = (((truncation[numOfBytesToShift] & 0x7f) << 24)
					| ((truncation[numOfBytesToShift + 1] & 0xff) << 16)
					| ((truncation[numOfBytesToShift + 2] & 0xff) << 8)
					| (truncation[numOfBytesToShift + 3] & 0xff)) % powersOfTen[digits];
		
		if (checkDigit)
		{
			int checkSum = 0;
			long newValue = value;
			// value moves one decimal place left to make room for the check digit, while newValue
			// keeps the digits still to be scanned.
			value *= 10;
			// The scan starts at the rightmost payload digit and doubles it and every second digit
			// after it, because the check digit will sit to its right.
			boolean doubleDigit = true;
			// The loop runs exactly digits times, so leading zeros are counted and add 0 to the
			// sum.
			while (digits-- > 0)
			{
				int digit = (int)(newValue % 10);
				newValue /= 10;
				if (doubleDigit)
				{
					digit = luhnDoubling[digit];
				}
				checkSum += digit;
				doubleDigit = !doubleDigit;
			}
			// The check digit brings the total to a multiple of ten: a sum of 27 gives 3, and a
			// sum of 30 gives 0.
			int mod = checkSum % 10;
			if (mod > 0)
			{
				mod = 10 - mod;
			}
			value += mod;
		}
		
		String otp = Long.toString(value);
		// Long.toString drops leading zeros, so 42 with a length of 6 must be padded back to
		// "000042".
		while (otp.length() < length)
		{
			otp = new StringBuffer("0").append(otp).toString();
		}
		return otp;
	}

	/**
	 * Only the first 8 bytes of content are hashed, and any exception is rethrown as
	 * ConnectionException carrying just its message.
	 */
	private static byte[] computeHmac(byte[] key, byte[] content) throws ConnectionException
	{
		try
		{
			HMac mac = new HMac();
			KeyParameter keyParameter = new KeyParameter(key, key.length, "RAW");
			mac.init(keyParameter);		
			mac.update(content, 8);		
			return mac.doFinal();
		}
		catch(Exception e)
		{
			throw new ConnectionException(e.getMessage());
		}
	}

}
