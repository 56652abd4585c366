/*
 * Holds the HMAC state that HMac drives: its own digest copy, the 64-byte inner and outer pads,
 * and innerPadPending, which says whether the inner pad still has to be hashed. doFinal computes
 * H(outerPad || H(innerPad || data)) and leaves the flag set for the next message.
 */
package unnamed;

public final class HMacCore
{
    Sha1Digest digest = null;
    final int blockLength; // In bytes
    final byte[] innerPad; // Tk xor iPad in bytes
    final byte[] outerPad; // Tk xor oPad in bytes
    boolean innerPadPending = true;

	HMacCore(Sha1Digest digest)
	{		
		// A copy of the given digest is kept, so the caller's instance is not shared.
		this.digest = new Sha1Digest(digest);
		this.blockLength = 64;	// block size for SHA-1
        innerPad = new byte[blockLength];
        outerPad = new byte[blockLength];
        innerPadPending = true;
	}
	
	
	
	final byte[] doFinal()
    {
		// With no update since init, the inner pad is still hashed, so an empty message gets a
		// proper MAC.
		if (innerPadPending)
		{
			digest.update(innerPad,0,innerPad.length);
		}
		else
		{
			innerPadPending = true;
		}
		byte[] intermediaryResult = digest.finish();
		digest.update(outerPad,0,outerPad.length);
		// The outer pass takes the inner result's 20 bytes.
		digest.update(intermediaryResult,0,20);	// 20-bytes for digest
		byte[] result = digest.finish();
		int digestSize = 20;

		if (intermediaryResult.length < digestSize)
		{
			throw sneakyThrow(new Exception("insufficient space in the output buffer to store the digest"));
		}

		System.arraycopy(result, 0, intermediaryResult, 0, digestSize);
		return intermediaryResult;
    }

	// 검사 예외를 선언 없이 그대로 던진다
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
