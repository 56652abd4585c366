/*
 * A Random subclass whose output comes from a Sha1Digest state instead of the inherited generator.
 * Seeds are absorbed into the digest. Each generateBytes call finalizes the digest into a 20-byte
 * block, hands out bytes from it, and rehashes counter plus block whenever more bytes are needed.
 * At the end it feeds counter and block back in, so the next call starts from a new state. next,
 * nextInt and nextInt(n) all draw through generateBytes, so every call moves this shared state
 * forward.
 */
package unnamed;

import java.util.Random;

/**
 * 시드 값을 이용하여 무작위 배열 생성
 * Random을 상속하여 기본적인 API를 그대로 사용가능
 * 
 */
public final class DigestRandom extends Random
{
    private static DigestRandom instance = new DigestRandom();
    /**
     * Advanced on every rehash and at the end of every generateBytes call, so the same counter
     * value is never absorbed twice.
     */
    private long counter = 1l;
    private Sha1Digest digest = null; 
    private byte[] block = new byte[20]; // 20byte - SHA-1  
    private byte[] intBytes = new byte[4];
    private byte[] longBytes = new byte[8];
    
    public DigestRandom()
    {
        // A zero seed keeps the overridden setSeed from touching digest if the superclass
        // constructor calls it, because digest is still null at that point.
        super(0); 
    	this.digest = new Sha1Digest();
        setSeed(System.currentTimeMillis());
    }

    /**
     * No clock value is mixed in here, so equal seedValues yield equal byte sequences.
     */
    public DigestRandom(byte[] seedValues)   
    {
        super(0);  
    	this.digest = new Sha1Digest();
        this.digest.update(seedValues, 0, seedValues.length);
    }

    /**
     * Writes the value least significant byte first into the shared longBytes buffer, which the
     * next call overwrites, so callers hash it immediately.
     */
    private byte[] longToBytes(long n)
    {
    	long temp = n;
        for (int i = 0; i != 8; i++)
        {
            this.longBytes[i] = (byte)temp;
            temp >>>= 8;
        }
        return this.longBytes;
    }    
    
    public final void generateBytes(byte[] bytes)
    {
        int digIndex = 0;
        this.digest.doFinal(this.block,0);

        for (int i = 0; i != bytes.length; i++)
        {
            // Once the block is exhausted a new one is made; e.g. a 25-byte request takes 20 bytes
            // from the first block and 5 from the rehash.
            if (digIndex == this.block.length)
            {
                byte[] counterValues = longToBytes(this.counter++);
                this.digest.update(counterValues, 0, counterValues.length);
                this.digest.update(this.block, 0, this.block.length);
                this.digest.doFinal(this.block,0);
                digIndex = 0;
            }

            bytes[i] = this.block[digIndex++];
        }

        // Absorbing counter and block after the output means the next doFinal yields a different
        // block.
        byte[] counterValue = longToBytes(this.counter++);
        this.digest.update(counterValue, 0, counterValue.length);
        this.digest.update(this.block, 0, this.block.length);
    }

    protected final int next(int numBits)
    {
        // The bit count is rounded up to whole bytes, e.g. 31 bits take 4 bytes, and the surplus
        // high bit is masked off below.
        int     numBytes = (numBits + 7) / 8;
        byte[]  bytes = new byte[numBytes];

        generateBytes(bytes);

        int     next = 0;

        for (int i = 0; i < numBytes; i++)
        {
            next = (next << 8) + (bytes[i] & 0xFF); // & 11111111b
        }

        return (int) (next & ((1L << numBits) - 1));
    }

    public final int nextInt()   
    {
        // All four bytes are used, so the result spans the full int range, negatives included.
        generateBytes(this.intBytes);
        int value = 0;
        for (int i = 0; i < 4; i++)
        {
            value = (value << 8) + (this.intBytes[i] & 0xff); // & 11111111b
        }
        return value;
    }
  
    public final int nextInt(int n)
    {
        if (n <= 0)
        {
            throw new IllegalArgumentException("n must be positive");
        }

        // For powers of two the top bits are scaled, e.g. n = 8 maps next(31) onto 0..7.
        if ((n & -n) == n)  // i.e., n is a power of 2
        {
            return (int)((n * (long)next(31)) >> 31);
        }

        int bits;
        int val;

        do
        {
            bits = next(31);
            val = bits % n;
        }
        while (bits - val + (n - 1) < 0);

        return val;
    }

    public final void setSeed(long seed)
    {
        // A zero seed is ignored and leaves the state unchanged.
        if (seed != 0)
        {
        	byte[] longValues = longToBytes(seed);
            this.digest.update(longValues, 0, longValues.length);
        }
    }
}
