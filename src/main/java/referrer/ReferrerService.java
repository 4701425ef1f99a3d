package referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.aidl.BaseProxy;
import com.google.android.aidl.BaseStub;
import com.google.android.aidl.Codecs;

/**
 * Binder interface for fetching install referrer details as a Bundle; the descriptor string must
 * match the service side exactly.
 */
public interface ReferrerService extends IInterface {
	Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

	public abstract class Stub extends BaseStub implements ReferrerService {
		// Uses the local implementation when the binder lives in this process, otherwise wraps it in a proxy.
		public static ReferrerService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			// A local interface comes back only when the binder belongs to this process, so no
			// marshalling is needed then.
			IInterface iInterface = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
			if (iInterface instanceof ReferrerService) {
				return (ReferrerService) iInterface;
			}

			return new Proxy(binder);
		}

		public static class Proxy extends BaseProxy implements ReferrerService {

			Proxy(IBinder iBinder) {
				super(iBinder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
			}

			@Override
			public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
				// The request and reply parcels are handled in BaseProxy; the reply is recycled
				// here once the Bundle is read out.
				Parcel parcel = obtainAndWriteInterfaceToken();
				Codecs.writeParcelable(parcel, bundle);
				parcel = transactAndReadException(parcel);
				Bundle data = Codecs.createParcelable(parcel, Bundle.CREATOR);
				parcel.recycle();
				return data;
			}
		}
	}
}
