package org.mireren.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What a phone supplies and Robolectric lacks, for tests and the device runner. */
public final class Phone {
    private Phone() {}

    /** A shared storage volume, a package manager that knows the app's uid, all-files access not yet allowed. */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        return app;
    }

    /** The user allows all-files access in the system settings. */
    public static void grantStorage() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    private static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
