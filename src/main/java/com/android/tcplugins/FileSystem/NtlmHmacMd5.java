package com.android.tcplugins.FileSystem;

import java.security.MessageDigest;

/**
 * Computes HMAC-MD5 using the standard inner/outer pad construction over 64-byte blocks. The
 * constructor primes the digest with the inner pad, callers feed message bytes through update or
 * updateRange, and computeHmac finishes the value. One instance yields one HMAC: computeHmac
 * resets the digest and does not add the inner pad again.
 */
class NtlmHmacMd5 
{
    protected MessageDigest digest;
    protected byte[] innerPad, outerPad;

    NtlmHmacMd5(byte[] key) throws NtlmEngine.NTLMEngineException 
    {
        /**
         * Get an md5 message digest instance
         */        
        try
        {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception ex)
        {
            throw new NtlmEngine.NTLMEngineException("Error getting md5 message digest implementation: " + ex.getMessage(), ex);
        }

        innerPad = new byte[64];
        outerPad = new byte[64];

        // A key longer than 64 bytes is first hashed to 16 bytes. For example, a 100-byte key
        // becomes its MD5, and pad bytes 16 to 63 get the fixed fill below.
        if (key.length > 64)
        {
            digest.update(key);
            key = digest.digest();
        }

        int i;
        for (i = 0; i < key.length; i++)
        {
            innerPad[i] = (byte)(key[i] ^ (byte) 0x36);
            outerPad[i] = (byte)(key[i] ^ (byte) 0x5c);
        }

        // Continues from where the key ended, so shorter keys are treated as zero-padded to 64
        // bytes.
        for (; i < 64; i++)
        {
            innerPad[i] = 0x36;
            outerPad[i] = 0x5c;
        }

        // Clears the key hash done above before starting the inner hash with innerPad.
        digest.reset();
        digest.update(innerPad);
    }

    byte[] computeHmac()
    {
        // Finishes the inner hash over innerPad plus the message, which also resets the digest.
        byte[] digestBytes = digest.digest();

        digest.update(outerPad);

        // Hashes outerPad followed by the 16-byte inner hash; the result is the HMAC.
        return digest.digest(digestBytes);
    }

    void update(byte[] input)
    {
        digest.update(input);
    }

    void updateRange(byte[] input, int offset, int size)
    {
        digest.update(input, offset, size);
    }
}
