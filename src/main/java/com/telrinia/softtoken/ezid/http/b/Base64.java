/*
 * Wraps one shared Base64Codec in two static helpers that return byte arrays. Each helper collects
 * the codec's output in an in-memory stream. Any IOException becomes an unchecked
 * RuntimeException, so callers need no throws clause.
 */
package com.telrinia.softtoken.ezid.http.b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import unnamed.Base64Codec;

/**
 * utility for managing base 64 codec
 */
public final class Base64 {

	/** codec */
	private static final Base64Codec codec = new Base64Codec();

	public static byte[] decode(String _data) {
		ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
		try {
			codec.decode(_data, _bytes);
		} catch (IOException _e) {
			// Only the exception's string form goes into the message; the IOException is not
			// attached as the cause.
			throw new RuntimeException("exception decoding base64 string: " + _e);
		}
		return _bytes.toByteArray();
	}

	/**
	 * 
	 * @param _data
	 */
	public static byte[] encode(byte[] _data) {
		ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
		try {
			// The whole array is encoded, from offset 0 to its full length.
			codec.encode(_data, 0, _data.length, _bytes);
		} catch (IOException _e) {
			throw new RuntimeException("exception encoding base64 string: " + _e);
		}
		return _bytes.toByteArray();
	}

}
