/*
 * Pairs a key with an IV. Both are kept exactly as given and are not copied.
 */
package unnamed;

/**
 * 키와 초기화 벡터(IV)를 담는 암호 매개변수
 * 
 */
public final class CipherParams
{
	final KeyParameter key;
	final byte[] iv;

	public CipherParams(KeyParameter key, byte[] iv)
	{
		this.key = key;
		this.iv = iv;
	}
}
