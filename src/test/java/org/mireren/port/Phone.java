package org.mireren.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.opengl.GLES20;

import java.lang.reflect.Field;

import org.mireren.stubs.AndroidKeyStoreProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLES20;

/** What a phone supplies and Robolectric lacks, for tests and the device runner. */
public final class Phone {
    private Phone() {}

    /**
     * A shared storage volume, a package manager that knows the app's uid, all-files access not yet allowed,
     * an empty AndroidKeyStore (stubs/), and the app in a fresh process.
     */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        gl(null, null);
        AndroidKeyStoreProvider.install();
        startProcess();
        return app;
    }

    /**
     * The app starts in a new process, as a phone starts it after a restart: Robolectric keeps static
     * fields, so PortCrypto's identity and cached key are cleared. The keystore keeps its keys.
     */
    public static void startProcess() {
        try {
            for (String name : new String[] {"cachedKey", "adapterMac", "identityRoot"}) {
                Field field = PortCrypto.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user allows all-files access in the system settings. */
    public static void grantStorage() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    /** The GL renderer and version strings the GPU's driver reports; null (none) until set. Needs the Gl shadow. */
    public static void gl(String renderer, String version) {
        Gl.renderer = renderer;
        Gl.version = version;
    }

    /** GLES20 as a phone's driver answers glGetString; Robolectric's own answers null. */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        private static volatile String renderer, version;

        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_RENDERER ? renderer : name == GLES20.GL_VERSION ? version : null;
        }
    }

    private static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
