/*
 * Stand-in for the outside AIDL stub base class (not served by any registry) that referrer/ReferrerService.Stub
 * extends: a Binder that is its own interface.
 */
package s3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class b_2 extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
