/*
 * Computes an HMAC over a Sha1Digest held in an HMacCore. init derives the inner and outer pads
 * from the key, update feeds data and hashes the inner pad before the first chunk, and doFinal
 * lets the core complete both passes. Calls must run in the order init, update, doFinal, and the
 * core's innerPadPending flag links them.
 */
package unnamed;

/**
* HMAC implementation based on RFC2104
*
* H(K XOR opad, H(K XOR ipad, text))
*/
public final class HMac
{
	private HMacCore core = null;
      
    public HMac()
    {
    	this.core = new HMacCore(new Sha1Digest());
    }
    
    public final void init(KeyParameter key)
	{		
		HMacCore c = this.core;
		// The key is copied so that the wiping below never alters the caller's bytes.
		byte[] k = new byte[key.keyBytes.length];
		System.arraycopy(key.keyBytes, 0, k, 0, k.length);

		if (k.length == 0)
		{
			// An empty key raises a checked Exception that escapes undeclared through sneakyThrow.
			throw sneakyThrow(new Exception("Missing key data"));
		}
		
		// Keys longer than the 64-byte block are replaced by their digest, and the long copy is
		// zeroed first.
		if (k.length > c.blockLength)
		{
			c.digest.update(k,0,k.length);
			byte[] digest = c.digest.finish();
			for(int i = 0; i < k.length; ++i) k[i]=0;
			k = digest;
		}

        // Shorter keys are zero-padded, so with a 20-byte key positions 20..63 hold plain 0x36 and
        // 0x5C.
        for (int i = 0; i < c.blockLength; i++)
        {
            byte b = (i >= k.length) ? 0 : k[i];

            c.innerPad[i] = (byte)(b ^ 0x36);
            c.outerPad[i] = (byte)(b ^ 0x5C);
        }

		for(int i = 0; i < k.length; ++i) k[i]=0;

        // The digest is reset only if the inner pad was already merged, so half-fed data from an
        // earlier message is discarded.
        if (!c.innerPadPending)
        {
            c.digest.reset();
            c.innerPadPending = true; // signal the first pad has not been merged into the message
        }        		
	}
    
    /**
     * Update an array of data bytes
     */
	public final void update(byte[] d, int len)
    {
		HMacCore c = this.core;

        // The inner pad is hashed once, ahead of the first data chunk of a message.
        if (c.innerPadPending)
        {
        	c.digest.update(c.innerPad,0,c.innerPad.length);
        	c.innerPadPending = false;
        }
       	c.digest.update(d,0,len);
    }

	/**
     * Finish the operation and return the HMac result
     */
    public final byte[] doFinal()
    {
        try
		{
			return this.core.doFinal();
		}
		catch (Exception e)
		{
			// Any exception from the core becomes a null result.
			return null;
		}
    }

	// 검사 예외를 선언 없이 그대로 던진다
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so a checked exception leaves without a throws
		// clause; the return type lets callers write throw at the call site.
		throw (T) thrown;
	}
}
