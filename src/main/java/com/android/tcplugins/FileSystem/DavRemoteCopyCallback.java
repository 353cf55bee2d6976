/*
 * Binder-side callback used for remote copies to a target path. The constructor resolves the
 * server's connection and remote path. seekTo positions the transfer, writeChunk moves data
 * through the connection, and close releases the read stream. Every connection failure reaches the
 * caller as RemoteException or false, never as an I/O exception.
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;

class DavRemoteCopyCallback extends IRemoteCopyCallback.Stub
{
    DavConnection connection;
    final PluginFunctions functions;

    public DavRemoteCopyCallback(PluginFunctions functions, String targetPath) throws FileNotFoundException, IOException
    {
        super();
        this.functions=functions;
        // Both values come from the same targetPath, split by MultiServer into server id and
        // remote path.
        connection=functions.getConnection(MultiServer.getServerId(targetPath));
        remotePath = MultiServer.getRemotePath(targetPath);
    }

    String remotePath=null;
    
    /**
     * Can be called more than once. After the first call the connection is null and later calls do
     * nothing.
     */
    public void close() throws RemoteException
    {
        if(connection != null)
        {
            connection.closeReadStream();
        }
        connection=null;
    }

    public int writeChunk(byte[] buffer, int size) throws RemoteException
    {
        try
        {
            // After close, connection is null; the NullPointerException here is caught and turned
            // into RemoteException.
            return connection.writeChunk(buffer, size);
        }catch(Throwable e)
        {
            // The cause is dropped, so the caller cannot tell what failed.
            throw new RemoteException();
        }
    }

    public boolean seekTo(long position) throws RemoteException
    {
        int result;
        try
        {
            // Only a return value of 0 counts as success. A nonzero code returns false but leaves
            // the connection open.
            result = connection.seekFile(remotePath, position);
        }catch(Throwable e)
        {
            // A thrown error also closes the connection, so the callback cannot be used
            // afterwards.
            close();
            return false;
        }
        return result == 0;
    }
}
