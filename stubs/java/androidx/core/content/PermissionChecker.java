// Stand-in for androidx.core's PermissionChecker: the served play-services-vision 19 calls it when a
// BarcodeDetector is built, and androidx.core is kept off the class path (its resources break aapt next to
// the support library's), so only this class stands in, with the one member vision calls.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
    public static final int PERMISSION_DENIED = PackageManager.PERMISSION_DENIED;

    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
