/*
 * Computes SHA-1 with a JDK MessageDigest. It offers both a Digest style (update, doFinal into a
 * buffer at an offset, reset) and a whole-array style (finish or digest). Every finishing call
 * returns the 20-byte hash and resets the state, so a new message can start straight away.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * JDK의 MessageDigest를 이용한 SHA-1 다이제스트
 * 
 */
public final class Sha1Digest implements Digest
{
	private MessageDigest md = null;

	public Sha1Digest()
	{
		try
		{
			this.md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 주어진 다이제스트의 현재 상태를 복사한다
	 * @param other 복사할 다이제스트
	 */
	public Sha1Digest(Sha1Digest other)
	{
		try
		{
			// Cloning copies the running state, so the copy and the original can each be finished
			// separately.
			this.md = (MessageDigest) other.md.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getAlgorithmName()
	{
		return "SHA-1";
	}

	public void update(byte[] in, int inOff, int len)
	{
		this.md.update(in, inOff, len);
	}

	public int doFinal(byte[] out, int outOff)
	{
		byte[] hash = this.md.digest();
		System.arraycopy(hash, 0, out, outOff, hash.length);
		return hash.length;
	}

	public void reset()
	{
		this.md.reset();
	}

	/**
	 * 다이제스트를 마무리하고 20바이트 해시를 반환한 뒤 초기 상태로 돌아간다
	 */
	public byte[] finish()
	{
		return this.md.digest();
	}

	/**
	 * finish()와 같다
	 */
	public byte[] digest()
	{
		return this.md.digest();
	}
}
