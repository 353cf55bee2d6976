/*
 * Wraps an IRemoteCopyCallback as an InputStream, starting at a given offset. The constructor
 * seeks the callback, reads fill whole buffers through it, and close closes it. Any callback
 * failure becomes a plain IOException.
 */
package com.android.tcplugins.FileSystem;

import java.io.IOException;
import java.io.InputStream;

class RemoteCopyInputStream extends InputStream
{
    IRemoteCopyCallback callback;
    final MyRequestBody body;    
    
    public RemoteCopyInputStream(MyRequestBody body, IRemoteCopyCallback callback, long start) throws IOException
    {
        super();
        this.body = body;
        this.callback = callback;
        try
        {
            // A false return and a thrown error both abort construction with IOException, so an
            // instance is never left unpositioned.
            if(!callback.seekTo(start))
            {
                throw new IOException();
            }
        }catch(Throwable e)
        {
            throw new IOException();
        }
    }
    
    public void close() throws IOException
    {
        try
        {
            // Errors are ignored so that closing the stream never throws.
            callback.close();
        }catch(Throwable ignore){}
    }

    public int read() throws IOException
    {
        return 0;
    }
    
    public int read(byte[] buffer) throws IOException
    {
        try
        {
            // Asks the callback to fill the whole buffer and returns the count it reports.
            return callback.writeChunk(buffer, buffer.length);
        }catch(Throwable e)
        {
            throw new IOException();
        }  
    }
}
