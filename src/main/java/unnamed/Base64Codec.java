/*
 * Wraps the JDK's basic Base64 encoder and decoder so that each result is written straight to an
 * output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * JDK의 Base64를 이용한 인코더/디코더
 * 
 */
public final class Base64Codec
{
	public void encode(byte[] data, int offset, int length, OutputStream out) throws IOException
	{
		// Only the slice from offset to offset+length-1 is encoded, and the output has no line
		// breaks.
		out.write(Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, offset + length)));
	}

	public void decode(String data, OutputStream out) throws IOException
	{
		out.write(Base64.getDecoder().decode(data));
	}
}
