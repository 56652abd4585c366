/*
 * Computes an HOTP from hexadecimal strings. The counter becomes eight big-endian bytes and the
 * key becomes raw bytes of its full written length. The HMac output then goes through dynamic
 * truncation and is reduced to the requested number of decimal digits, zero-padded on the left.
 */
package unnamed;

import java.math.BigInteger;

/**
 * HOTP 표준 문서에 기술된 생성기 구현
 * 
 */
public final class HotpGenerator
{
	private static final long[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L};

	/**
	 * HOTP 생성 메소드
	 * @param hexKey 생성에 필요한 16진수 형태의 암호 키
	 * @param hexContent 16진수 형태의 OTP 발생 주기 정보(흔히 카운터)
	 * @param strLength 10진수 형태의 OTP 길이
	 * @return 10진수 형태의 OTP
	 */
	public static String generateHotp(String hexKey, String hexContent, String strLength)
	{
		// strLength must parse to 0..10, otherwise the powersOfTen lookup throws.
		int digits = Integer.parseInt(strLength);
		byte[] interval = new byte[8];

		// An empty counter string leaves the interval as eight zero bytes.
		if (hexContent.length() > 0)
		{
			byte[] tempBytes;

			{
				BigInteger bigInt = new BigInteger(hexContent, 16);
				tempBytes = bigInt.toByteArray();
				// toByteArray adds a leading sign byte when the top bit is set, e.g.
				// "FFFFFFFFFFFFFFFF" gives 9 bytes, and the first is dropped.
				if (tempBytes.length == 9)
				{
					// Discard the leading byte of a 9 byte value
					for (int i=0; (i<8) && (i<tempBytes.length); i++)
					{
						interval[i] = tempBytes[i+1];
					}
				}
				else
				{
					// Shorter arrays are right-aligned, e.g. "1" gives one byte that lands in
					// interval[7].
					for (int i=0; (i<8) && (i<tempBytes.length); i++)
					{
						interval[(i+(8-tempBytes.length))] = tempBytes[i];
					}
				}				
			}
		}

		// Key data
		BigInteger bigInt = new BigInteger(hexKey, 16);
		byte[] tempBytes = bigInt.toByteArray();
		byte[] trKey = null;	// Truncated key
		byte[] truncation = null;

		// A leading sign byte is dropped, e.g. "80" gives [00, 80] and becomes [80].
		if (tempBytes[0] == 0x00)
		{
			// Discard the leading zero byte of the key
			trKey = new byte[tempBytes.length - 1];
			for (int i=0; i<trKey.length; i++)
			{
				trKey[i] = tempBytes[i+1];
			}
		}
		else
		{
			trKey = tempBytes;
		}
		// Leading zero bytes come back from the hex length, e.g. "0001FF" gives [01, FF], which is
		// padded to [00, 01, FF].
		if (trKey.length < hexKey.length() / 2)
		{
			// Put back the leading zero bytes of the key that the number dropped
			byte[] fullKey = new byte[hexKey.length() / 2];
			System.arraycopy(trKey, 0, fullKey, fullKey.length - trKey.length, trKey.length);
			trKey = fullKey;
		}

		truncation = computeHmac(trKey, interval);
		// The low nibble of the last HMAC byte picks where the four bytes are read.
		int numOfBytesToShift = truncation[truncation.length-1] & 0x0f;
		long value = (((truncation[numOfBytesToShift] & 0x7f) << 24)
			| ((truncation[numOfBytesToShift + 1] & 0xff) << 16)
			| ((truncation[numOfBytesToShift + 2] & 0xff) << 8)
			| (truncation[numOfBytesToShift + 3] & 0xff)) % powersOfTen[digits];

		String otp = Long.toString(value);
		while (otp.length() < digits)
		{
			otp = new StringBuffer("0").append(otp).toString();
		}
		return otp;
	}

	private static byte[] computeHmac(byte[] key, byte[] content)
	{
		HMac mac = new HMac();
		KeyParameter keyParameter = new KeyParameter(key, key.length, "RAW");		
		mac.init(keyParameter);		
		mac.update(content, 8);		
		return mac.doFinal();
	}
	
}
