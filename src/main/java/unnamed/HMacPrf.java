/*
 * Adapts HMac to a keyed update-then-finish interface that reports a fixed 20-byte output size.
 */
package unnamed;

/**
 * PBKDF2에서 사용하는 HMAC-SHA1 의사 난수 함수 (HMac 기반)
 * 
 */
public final class HMacPrf
{
	private final HMac mac = new HMac();

	/**
	 * @param digest 다이제스트 (HMac은 항상 SHA-1을 사용한다)
	 */
	public HMacPrf(Sha1Digest digest)
	{
	}

	public int getMacSize()
	{
		return 20;
	}

	public void init(byte[] key)
	{
		this.mac.init(new KeyParameter(key, key.length, "RAW"));
	}

	public void update(byte[] in, int len)
	{
		this.mac.update(in, len);
	}

	public void doFinal(byte[] out)
	{
		byte[] result = this.mac.doFinal();
		// out must be large enough for the whole MAC, which is copied in starting at index 0.
		System.arraycopy(result, 0, out, 0, result.length);
	}
}
