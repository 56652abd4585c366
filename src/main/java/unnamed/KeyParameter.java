/*
 * Keeps its own copy of the first length bytes of a key.
 */
package unnamed;

/**
 * 암호 키 바이트를 담는 매개변수
 * 
 */
public final class KeyParameter
{
	public final byte[] keyBytes;

	/**
	 * @param key 키 바이트 배열
	 * @param length 앞에서부터 사용할 바이트 수
	 * @param algorithm 키가 쓰일 알고리즘의 이름(호출 측의 표기용, 저장하지 않음)
	 */
	public KeyParameter(byte[] key, int length, String algorithm)
	{
		this.keyBytes = new byte[length];
		// A length greater than key.length makes arraycopy throw.
		System.arraycopy(key, 0, this.keyBytes, 0, length);
	}
}
