/*
 * Splits strings on a literal separator and formats bytes and longs as upper-case hex.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * 문자열 분리와 16진수 변환 유틸리티
 * 
 */
public final class StringSplitter
{
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * 구분 문자열로 나눈다. 빈 필드도 그대로 남긴다
	 */
	public static String[] split(String text, String separator)
	{
		// Quoting makes the separator literal, and limit -1 keeps trailing empty fields, so a::b:
		// splits into a, empty, b, empty.
		return text.split(Pattern.quote(separator), -1);
	}

	public static String bytesToHex(byte[] data)
	{
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// Masking after the shift removes sign extension, so byte -1 gives FF rather than an
			// out-of-range index.
			hex[2 * i] = hexDigits[(data[i] >> 4) & 0x0f];
			hex[2 * i + 1] = hexDigits[data[i] & 0x0f];
		}
		return new String(hex);
	}

	public static String longToHex(long value)
	{
		return Long.toHexString(value).toUpperCase();
	}
}
