/*
 * Derives key material with PBKDF2: for each block index i it computes U1 = PRF(password, salt ||
 * INT(i)), then XORs each further PRF iteration into that block. The target length is fixed at 24
 * bytes, but the returned array is rounded up to whole MAC blocks, so callers copy out the first
 * 24 bytes themselves.
 */
package unnamed;

/**
 * PBKDF2 표준 문서에 기술된 생성기 구현
 * 
 */
public final class Pbkdf2Generator
{
    private byte[] password = null;
    private byte[] salt = null;
    private int iterationCount = 0;
    private HMacPrf mac = null;

    public Pbkdf2Generator(byte[] password, byte[] salt, int iterationCount)
    {
        // password and salt are kept by reference, so changes the caller makes before
        // generateDerivedKey alter the result.
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterationCount;
        this.mac = new HMacPrf(new Sha1Digest());
    }

    public final byte[] generateDerivedKey()
    {
        int dkLen = mac.getMacSize();
        int len = 24;

        // 출력 바이트 배열의 설정
        int ceilDerivedKeySize = (len + dkLen - 1) / dkLen;
        byte[] currentT = new byte[4];
        byte[] dk = new byte[((len + dkLen) - 1) / dkLen * dkLen];
        for (int i = 1; i <= ceilDerivedKeySize; i++)
        {
            // The block index is appended as a 4-byte big-endian integer, e.g. block 2 is 00 00 00
            // 02.
            currentT[0] = (byte) (i >>> 24);
            currentT[1] = (byte) (i >>> 16);
            currentT[2] = (byte) (i >>> 8);
            currentT[3] = (byte) i;

            int dkLen2 = (i - 1) * dkLen;

            byte[] T = new byte[mac.getMacSize()];
            mac.init(password);
            // A null salt is skipped, so only the block index is hashed.
            if (salt != null)
                mac.update(salt, salt.length);
            mac.update(currentT, 4);
            mac.doFinal(T);
            System.arraycopy(T, 0, dk, dkLen2, T.length);

            // A zero count is rejected only after the first block has been computed.
            if (iterationCount == 0)
                throw new IllegalArgumentException("iteration count must be at least 1.");

            // T is overwritten by each iteration and XORed into this block's slice of dk, so the
            // slice ends as U1 ^ U2 ^ ... ^ Uc.
            for (int j = 1; j < iterationCount; j++)
            {
                mac.init(password);
                mac.update(T, T.length);
                mac.doFinal(T);
                for (int k = 0; k != T.length; k++)
                    dk[dkLen2 + k] ^= T[k];
            }
        }

        return dk;
    }
}
