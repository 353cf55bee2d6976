/*
 * Client-side binder proxy for IRemoteProgressCallback. Each call writes the interface token and
 * its arguments into a Parcel and sends a one-way transaction. Transaction codes are 1 for
 * setProgress, 2 for reportFile and 3 for reportProgress. If transact returns false, the call goes
 * to the Stub's default implementation when one is set.
 */
package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteProgressCallbackProxy implements IRemoteProgressCallback
{
    private IBinder binder;
    
    public static IRemoteProgressCallback sharedCallback = null;
    
    RemoteProgressCallbackProxy(IBinder binder)
    {
        this.binder = binder;
    }
    
    public IBinder asBinder()
    {
        return this.binder;
    }
    
    /**
     * The argument order written to the parcel (int, then String) must match the order the
     * receiving stub reads them in.
     */
    public void reportProgress(int progress, String title) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        try
        {    
            // The receiver checks this token against its descriptor before reading any arguments.
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
            _data.writeInt(progress);
            _data.writeString(title);
            // FLAG_ONEWAY returns without waiting and without a reply parcel, so no result or
            // remote exception comes back.
            if(!binder.transact(3, _data, null, IBinder.FLAG_ONEWAY))
            {
                if(Stub.getDefaultImpl() != null)
                { 
                    Stub.getDefaultImpl().reportProgress(progress, title);
                }
            }
        }finally
        {            
            // Recycling in finally returns the parcel to the pool even if transact throws.
            _data.recycle();
        }
    }
    
    public void setProgress(int progress) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        try
        {    
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
            _data.writeInt(progress);
            if(!binder.transact(1, _data, null, IBinder.FLAG_ONEWAY))
            {
                if(Stub.getDefaultImpl() != null)
                {
                    Stub.getDefaultImpl().setProgress(progress);
                }
            }
        }finally
        {            
            _data.recycle();
        }
    }
    
    public void reportFile(String source, String target) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        try
        {    
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
            _data.writeString(source);
            _data.writeString(target);
            if(!binder.transact(2, _data, null, IBinder.FLAG_ONEWAY))
            {
                if(Stub.getDefaultImpl() != null)
                {
                    Stub.getDefaultImpl().reportFile(source, target);
                }
            }
        }finally
        {            
            _data.recycle();
        }
    }
    
    public String getInterfaceDescriptor()
    {
        return "com.android.tcplugins.FileSystem.IRemoteProgressCallback";
    }
    
}
