/*
 * Encrypts or decrypts single 8-byte blocks with DESede in ECB mode without padding, so every
 * block is handled on its own. init sets the direction and the key, and each later processBlock
 * call runs one complete doFinal.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede 블록 암호 (8바이트 블록 하나씩, 체이닝 없음)
 * 
 */
public final class BlockCipher
{
	private Cipher cipher = null;

	public void init(boolean forEncryption, KeyParameter key)
	{
		try
		{
			this.cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			this.cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.keyBytes, "DESede"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("DESede init failed: " + e.getMessage(), e);
		}
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		try
		{
			// Always reads exactly 8 bytes from inOff and returns the number of bytes written.
			// Calling it before init fails on the null cipher.
			return this.cipher.doFinal(in, inOff, 8, out, outOff);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("DESede block failed: " + e.getMessage(), e);
		}
	}
}
