/*
 * Stand-in for the hidden framework interface android.content.pm.IPackageInstallObserver (the AIDL callback of
 * the old PackageManager.installPackage(Uri, IPackageInstallObserver, int, String)), which Android removed and
 * android-all no longer has. appdeliversdk's PackageUtils subclasses its Stub for a system app's silent install
 * through that method, found by reflection. The app is no system app here, so PackageUtils installs through the
 * install intent instead; only the type is needed, to compile and load PackageUtils.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        private static final String DESCRIPTOR = "android.content.pm.IPackageInstallObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
