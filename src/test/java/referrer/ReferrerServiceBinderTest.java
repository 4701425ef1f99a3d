package referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferrerServiceBinderTest {

    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    /** The store's referrer service as another process sees it: it answers transaction 1 from the parcel. */
    private static final class RemoteReferrerBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return false;
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle request = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
            reply.writeNoException();
            Bundle result = new Bundle();
            result.putString("install_referrer", "utm_source=" + request.getString("package_name"));
            result.putLong("referrer_click_timestamp_seconds", 11L);
            result.putLong("install_begin_timestamp_seconds", 12L);
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
            return true;
        }
    }

    private static Bundle request(String packageName) {
        Bundle request = new Bundle();
        request.putString("package_name", packageName);
        return request;
    }

    @Test
    public void remoteBinderAnswersThroughTheProxy() throws Exception {
        IBinder binder = new RemoteReferrerBinder();
        ReferrerService service = ReferrerService.Stub.asInterface(binder);
        assertEquals(ReferrerService.Stub.Proxy.class, service.getClass());

        Bundle result = service.getInstallReferrer(request("app.example"));
        assertEquals("utm_source=app.example", result.getString("install_referrer"));
        assertEquals(11L, result.getLong("referrer_click_timestamp_seconds"));
        assertEquals(12L, result.getLong("install_begin_timestamp_seconds"));
    }

    @Test
    public void localBinderIsCalledDirectly() throws Exception {
        Binder binder = new Binder();
        ReferrerService local = new ReferrerService() {
            @Override
            public Bundle getInstallReferrer(Bundle bundle) {
                Bundle result = new Bundle();
                result.putString("install_referrer", "local=" + bundle.getString("package_name"));
                return result;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
        binder.attachInterface(local, DESCRIPTOR);

        ReferrerService service = ReferrerService.Stub.asInterface(binder);
        assertSame(local, service);
        assertEquals("local=app.example", service.getInstallReferrer(request("app.example")).getString("install_referrer"));
        assertNull(ReferrerService.Stub.asInterface(null));
    }
}
