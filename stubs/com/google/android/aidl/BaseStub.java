/*
 * Stand-in for com.google.android.aidl.BaseStub (play-services-basement, not served by Maven Central), the AIDL
 * stub base class that referrer/ReferrerService.Stub extends: a Binder that is its own interface.
 */
package com.google.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BaseStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
