package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Sunmi printer service's binder interface, which no registry serves: the calls
 * that SunmiServiceHelper makes, and a Stub that the printer service extends. Stub.asInterface
 * gives the service's interface from a binder in this process, as an AIDL stub does.
 */
public interface IWoyouService extends IInterface
{
    void sendRAWData(byte[] data, IInterface callback) throws RemoteException;

    void openDrawer(IInterface callback) throws RemoteException;

    void sendLCDBitmap(Bitmap bitmap, IInterface callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService
    {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder)
        {
            // A binder from another process gives null here, where a generated AIDL stub wraps it
            // in a transacting proxy.
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
