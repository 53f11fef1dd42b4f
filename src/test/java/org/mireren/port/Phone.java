package org.mireren.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.hardware.input.InputManager;
import android.opengl.GLES20;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
     * fields, so PortCrypto's identity and cached key are cleared, the session log begins anew and the
     * launcher's texts read their language again. The keystore keeps its keys.
     */
    public static void startProcess() {
        try {
            for (String name : new String[] {"cachedKey", "adapterMac", "identityRoot"})
                clear(PortCrypto.class, name, null);
            clear(SessionLog.class, "begun", false);
            clear(Class.forName("org.mireren.port.launcher.Texts"), "column", -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The user allows all-files access in the system settings. */
    public static void grantStorage() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    /** A gamepad with two sticks and analog triggers is connected, with the given device id. */
    public static void gamepad(int id) {
        InputDevice.Builder pad = new InputDevice.Builder().setId(id).setName("Gamepad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER})
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, axis == MotionEvent.AXIS_LTRIGGER || axis == MotionEvent.AXIS_RTRIGGER ? 0f : -1f, 1f, 0f, 0f, 0f);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(pad.build());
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

    /** The view under view whose text is text, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
