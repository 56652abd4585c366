/*
 * Encrypts and decrypts whole buffers with DESede in CBC mode and PKCS#5 padding. init accepts
 * only one OID and stores the key and IV. Every encrypt or decrypt call re-initialises the cipher,
 * so each call starts a fresh chain from the same IV, and its result is then read through
 * getOutput.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS#5 패딩을 사용하는 DES-EDE3-CBC 암호화/복호화
 * 
 */
public final class DesEdeCipher
{
	private static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
	private Cipher cipher = null;
	private CipherParams params = null;
	private byte[] output = null;

	/**
	 * @param oid 알고리즘 OID (DES-EDE3-CBC만 지원)
	 * @param params 키와 IV
	 * @return 초기화할 수 없으면 false
	 */
	public boolean init(String oid, CipherParams params)
	{
		if (!DES_EDE3_CBC.equals(oid))
		{
			return false;
		}
		try
		{
			this.cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
		this.params = params;
		return true;
	}

	public boolean encrypt(byte[] data, int length)
	{
		return process(Cipher.ENCRYPT_MODE, data, length);
	}

	/**
	 * @return 실패하면 false (키가 틀리면 패딩 검사에서 실패한다)
	 */
	public boolean decrypt(byte[] data, int length)
	{
		return process(Cipher.DECRYPT_MODE, data, length);
	}

	public byte[] getOutput()
	{
		return this.output;
	}

	private boolean process(int mode, byte[] data, int length)
	{
		// Cleared first so that a failed call leaves getOutput returning null rather than an older
		// result.
		this.output = null;
		try
		{
			this.cipher.init(mode, new SecretKeySpec(this.params.key.keyBytes, "DESede"), new IvParameterSpec(this.params.iv));
			// Processes bytes 0 to length-1. Padding makes the ciphertext a multiple of 8, so 10
			// bytes encrypt to 16 and 16 bytes encrypt to 24.
			this.output = this.cipher.doFinal(data, 0, length);
			return true;
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}
}
