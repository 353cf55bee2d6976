package com.android.tcplugins.FileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An output stream that writes nothing anywhere and only feeds every byte into a message digest.
 * Closing it finishes the hash, which getDigest then returns.
 */
class DigestOutputStream extends OutputStream
{
    private final MessageDigest digest;
    private boolean closed;
    private byte[] digestBytes;
    final MyDigestScheme scheme;
    
    DigestOutputStream(MyDigestScheme scheme, final MessageDigest digest)
    { 
        super();
        this.scheme=scheme;
        this.digest = digest;
        // Resetting here drops any data the caller fed in earlier, so the hash covers only bytes
        // written through this stream.
        digest.reset();
    }

    public byte[] getDigest()
    {
        // Returns null until close has been called.
        return digestBytes;
    }

    /**
     * The first call computes the digest once. Later calls return early, so the stored result is
     * kept.
     */
    public void close() throws IOException
    {
        if (closed)
        {
            return;
        }
        closed = true;
        // MessageDigest.digest also resets the digest object, so it can be reused after this.
        this.digestBytes = digest.digest();
        super.close();
    }

    public void write(int b) throws IOException
    {
        if (closed)
        {
            throw new IOException("Stream has been already closed");
        }
        digest.update((byte) b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (closed)
        {
            throw new IOException("Stream has been already closed");
        }
        digest.update(b, off, len);
    }

}
