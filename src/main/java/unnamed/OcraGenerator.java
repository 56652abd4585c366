/*
 * Computes an OCRA response for HOTP-SHA1 suites only. It parses the suite, builds a hex message
 * from the suite and the data inputs the suite names, and keys HMAC with the hex key. The HMAC
 * result is then truncated to the suite's digit count. Every input except the question must
 * already be hex. padLeft widens the fixed-size fields, and hexToBytes turns the finished hex into
 * bytes.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * OCRA 표준 문서(RFC 6287)에 기술된 생성기 구현 (HMAC-SHA1)
 * 
 */
public final class OcraGenerator
{
	private static final long[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L};

	/**
	 * OCRA 생성 메소드
	 * @param suite OCRA 스위트 (예: OCRA-1:HOTP-SHA1-6:QN08)
	 * @param hexKey 16진수 형태의 암호 키
	 * @param counter 16진수 형태의 카운터
	 * @param question 질문 (스위트의 형식 N=10진수, A=문자열, H=16진수 그대로)
	 * @param password 16진수 형태의 PIN 해시
	 * @param sessionInformation 16진수 형태의 세션 정보
	 * @param timeStamp 16진수 형태의 시간 단계 값
	 * @return 10진수 형태의 응답
	 */
	public static String generateOcra(String suite, String hexKey, String counter, String question, String password, String sessionInformation, String timeStamp)
	{
		String[] components = StringSplitter.split(suite, ":");
		String cryptoFunction = components[1].toLowerCase();
		String dataInput = components[2].toLowerCase();
		if (!cryptoFunction.startsWith("hotp-sha1-"))
		{
			throw new IllegalArgumentException("Unsupported crypto function: " + components[1]);
		}
		// The digit count is whatever follows the last '-', so hotp-sha1-8 gives 8. It indexes
		// powersOfTen, so it must be within 0 to 10.
		int digits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

		// The message starts with the suite's bytes in hex, followed by a 00 separator byte.
		StringBuffer message = new StringBuffer(StringSplitter.bytesToHex(suite.getBytes())).append("00");
		if (dataInput.startsWith("c"))
		{
			message.append(padLeft(counter, 16));
		}
		String[] inputs = StringSplitter.split(dataInput, "-");
		for (int i = 0; i < inputs.length; i++)
		{
			if (inputs[i].startsWith("q"))
			{
				String q = question;
				if (inputs[i].charAt(1) == 'n')
				{
					// A numeric question becomes lower-case hex before it is padded; for example,
					// 12345678 becomes bc614e.
					q = new BigInteger(question, 10).toString(16);
				}
				else if (inputs[i].charAt(1) == 'a')
				{
					q = StringSplitter.bytesToHex(question.getBytes());
				}
				// Zeros are added on the right up to 256 hex digits (128 bytes). A longer question
				// is left as it is.
				while (q.length() < 256)
				{
					q = q + "0";
				}
				message.append(q);
			}
		}
		if (dataInput.indexOf("psha1") >= 0)
		{
			message.append(padLeft(password, 40));
		}
		else if (dataInput.indexOf("psha256") >= 0)
		{
			message.append(padLeft(password, 64));
		}
		else if (dataInput.indexOf("psha512") >= 0)
		{
			message.append(padLeft(password, 128));
		}
		if (dataInput.indexOf("s064") >= 0)
		{
			message.append(padLeft(sessionInformation, 128));
		}
		else if (dataInput.indexOf("s128") >= 0)
		{
			message.append(padLeft(sessionInformation, 256));
		}
		else if (dataInput.indexOf("s256") >= 0)
		{
			message.append(padLeft(sessionInformation, 512));
		}
		else if (dataInput.indexOf("s512") >= 0)
		{
			message.append(padLeft(sessionInformation, 1024));
		}
		if (dataInput.startsWith("t") || dataInput.indexOf("-t") >= 0)
		{
			message.append(padLeft(timeStamp, 16));
		}

		byte[] key = hexToBytes(hexKey);
		byte[] msg = hexToBytes(message.toString());
		HMac mac = new HMac();
		mac.init(new KeyParameter(key, key.length, "RAW"));
		mac.update(msg, msg.length);
		byte[] hash = mac.doFinal();

		// The low nibble of the last byte selects 4 bytes, and the top bit is masked off. For
		// example, a last byte of 0x5a starts at byte 10. The 31-bit value mod 10^digits is then
		// left-padded with zeros, so 1234567 with 8 digits gives 01234567.
		int offset = hash[hash.length - 1] & 0x0f;
		long value = (((hash[offset] & 0x7f) << 24)
			| ((hash[offset + 1] & 0xff) << 16)
			| ((hash[offset + 2] & 0xff) << 8)
			| (hash[offset + 3] & 0xff)) % powersOfTen[digits];

		return padLeft(Long.toString(value), digits);
	}

	private static String padLeft(String text, int length)
	{
		StringBuffer buffer = new StringBuffer();
		// Pads on the left only. A text longer than length is returned whole.
		for (int i = text.length(); i < length; i++)
		{
			buffer.append('0');
		}
		return buffer.append(text).toString();
	}

	// 앞에 "10"을 붙여 앞자리의 0 바이트를 보존한다
	private static byte[] hexToBytes(String hex)
	{
		// Expects an even number of hex digits. For example, 00ff becomes 1000ff, which parses to
		// the bytes 10 00 ff, and dropping the first byte leaves 00 ff.
		byte[] bytes = new BigInteger("10" + hex, 16).toByteArray();
		return Arrays.copyOfRange(bytes, 1, bytes.length);
	}
}
