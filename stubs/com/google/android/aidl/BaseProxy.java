/*
 * Stand-in for com.google.android.aidl.BaseProxy (play-services-basement, not served by Maven Central), the AIDL
 * proxy base class that the binder client referrer/ReferrerService extends: it holds the remote binder and its
 * interface descriptor, starts a request parcel with the interface token and transacts it. The library's
 * transactAndReadException also takes the transaction code; the one caller here sends transaction 1, so this one
 * takes the parcel only.
 */
package com.google.android.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** Obtains a request parcel that starts with the interface token. */
    protected Parcel obtainAndWriteInterfaceToken() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the request as transaction 1, recycles it and returns the reply, past its exception header. */
    protected Parcel transactAndReadException(Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
