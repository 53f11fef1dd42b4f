package org.mireren.port;

import android.os.Build;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * Turns Android gamepad key and motion events into the native pad state and
 * relays the native rumble request to the controller's vibrators.
 */
final class GamepadInput {
    private static final String TAG = "MireRen";

    // D-pad bits of the pad's button mask.
    private static final int PAD_UP = 0x01, PAD_DOWN = 0x02, PAD_LEFT = 0x04,
            PAD_RIGHT = 0x08;

    private final Handler handler;
    private float leftX, leftY, rightX, rightY, leftTrigger, rightTrigger;
    private float keyLeftTrigger, keyRightTrigger;
    private int keys, hat, logged = -1;
    private boolean focused = true, playStation;
    // -1 until a pad has been seen.
    private int device = -1;
    private boolean present;

    private int rumbleMotors;
    private long rumbleSince;
    private int rumbleLogged;
    private boolean rumblePolling;
    private static final long RUMBLE_POLL_MS = 40;
    // A held request is renewed before the one-shot effect below runs out.
    private static final long RUMBLE_RENEW_MS = 800;
    // Length of each one-shot effect.
    private static final long RUMBLE_MS = 1000;

    GamepadInput(Handler handler) {
        this.handler = handler;
    }

    // True when any attached device is a gamepad.
    static boolean attached() {
        for (int id : InputDevice.getDeviceIds())
            if (isGamepad(InputDevice.getDevice(id))) return true;
        return false;
    }

    // True for an attached physical gamepad, or for a physical keyboard together
    // with a mouse or touchpad.
    static boolean externalInputAttached() {
        boolean keyboard = false, pointer = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if ((device == null) || device.isVirtual()) continue;
            String name = device.getName();
            String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
            // Fingerprint readers are not counted as input devices.
            if (lower.contains("fingerprint") || lower.startsWith("uinput-fpc")
                    || lower.startsWith("uinput-goodix")) continue;
            if (isGamepad(device)) return true;
            keyboard |= device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            pointer |= device.supportsSource(InputDevice.SOURCE_MOUSE)
                    || device.supportsSource(InputDevice.SOURCE_TOUCHPAD);
        }
        return keyboard && pointer;
    }

    // True for events with a gamepad or joystick source, or from a gamepad device.
    private static boolean fromGamepad(InputEvent e) {
        int src = e.getSource();
        return ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                || ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                || isGamepad(e.getDevice());
    }

    // A joystick counts as a gamepad only when it has X and Y axes.
    static boolean isGamepad(InputDevice dev) {
        // Virtual devices never count as gamepads.
        if (dev == null || dev.isVirtual()) return false;
        int src = dev.getSources();
        if ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        return ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                && dev.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && dev.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
    }

    // Sony's vendor id, or a PlayStation controller name.
    static boolean isPlayStation(InputDevice dev) {
        if (dev == null) return false;
        if (dev.getVendorId() == 0x054C) return true;
        String name = dev.getName();
        if (name == null) return false;
        name = name.toLowerCase(Locale.ROOT);
        return name.contains("dualsense") || name.contains("dualshock")
                || name.contains("playstation");
    }

    private void note(InputEvent e) {
        device = e.getDeviceId();
        // Logging and the PlayStation check run again only when input comes from a different
        // device id. logged starts at -1, so the first event always logs.
        if (logged == device) return;
        logged = device;
        InputDevice dev = e.getDevice();
        playStation = isPlayStation(dev);
        Log.i(TAG, "[pad] input from device " + device + (dev == null ? ""
                : " \"" + dev.getName() + "\" vid=" + Integer.toHexString(dev.getVendorId())
                + " pid=" + Integer.toHexString(dev.getProductId())
                + " sources=0x" + Integer.toHexString(dev.getSources())
                + " controller=" + dev.getControllerNumber()));
    }

    // Android key code to the pad's button bit; 0 for unmapped keys.
    private static int button(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return 1 << 12;
            case KeyEvent.KEYCODE_BUTTON_B: return 1 << 13;
            case KeyEvent.KEYCODE_BUTTON_X: return 1 << 14;
            case KeyEvent.KEYCODE_BUTTON_Y: return 1 << 15;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 1 << 6;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 1 << 7;
            case KeyEvent.KEYCODE_BUTTON_L1: return 1 << 8;
            case KeyEvent.KEYCODE_BUTTON_R1: return 1 << 9;
            case KeyEvent.KEYCODE_BUTTON_START: return 1 << 4;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 1 << 5;
            case KeyEvent.KEYCODE_DPAD_UP: return PAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return PAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return PAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return PAD_RIGHT;
            default: return 0;
        }
    }

    // Digital L2/R2 presses are kept apart from the analog trigger values.
    boolean key(KeyEvent e) {
        int code = e.getKeyCode(), action = e.getAction();
        // BACK is never consumed here, even when it comes from a pad.
        if (!fromGamepad(e) || code == KeyEvent.KEYCODE_BACK
                || (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP))
            return false;
        int bit = button(code);
        boolean trigger = code == KeyEvent.KEYCODE_BUTTON_L2 || code == KeyEvent.KEYCODE_BUTTON_R2;
        if (bit == 0 && !trigger) return false;
        note(e);
        // Repeats are consumed without changing state.
        if (e.getRepeatCount() > 0) return true;
        // A canceled key counts as a release, so a button dropped by the system does not stay
        // held.
        boolean down = action == KeyEvent.ACTION_DOWN
                && (e.getFlags() & KeyEvent.FLAG_CANCELED) == 0;
        if (code == KeyEvent.KEYCODE_BUTTON_L2) keyLeftTrigger = down ? 1f : 0f;
        else if (code == KeyEvent.KEYCODE_BUTTON_R2) keyRightTrigger = down ? 1f : 0f;
        else keys = down ? keys | bit : keys & ~bit;
        present = true;
        submit();
        return true;
    }

    // An axis clamped to -1..1; a non-finite value reads as 0.
    private static float raw(MotionEvent e, int axis) {
        float value = e.getAxisValue(axis);
        return Float.isFinite(value) ? Math.max(-1f, Math.min(1f, value)) : 0f;
    }

    // Sticks, triggers and hat from a joystick move event.
    boolean motion(MotionEvent e) {
        // Only move events from a joystick source on a real gamepad are taken.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getActionMasked() != MotionEvent.ACTION_MOVE
                || !isGamepad(e.getDevice())) return false;
        note(e);
        leftX = raw(e, MotionEvent.AXIS_X);
        leftY = raw(e, MotionEvent.AXIS_Y);
        // The right stick is Z/RZ where the device has both axes, otherwise RX/RY.
        boolean aliases = e.getDevice().getMotionRange(MotionEvent.AXIS_Z,
                        InputDevice.SOURCE_JOYSTICK) != null
                && e.getDevice().getMotionRange(MotionEvent.AXIS_RZ,
                        InputDevice.SOURCE_JOYSTICK) != null;
        rightX = raw(e, aliases ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
        rightY = raw(e, aliases ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
        // Triggers report on LTRIGGER/RTRIGGER or BRAKE/GAS; the larger value wins.
        leftTrigger = Math.max(0f, Math.max(raw(e, MotionEvent.AXIS_LTRIGGER),
                raw(e, MotionEvent.AXIS_BRAKE)));
        // Negative trigger readings count as released.
        rightTrigger = Math.max(0f, Math.max(raw(e, MotionEvent.AXIS_RTRIGGER),
                raw(e, MotionEvent.AXIS_GAS)));
        float hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Hat values beyond ±0.5 set D-pad bits, with negative Y meaning up. submit ORs them with
        // the D-pad keys.
        hat = (hatX < -0.5f ? PAD_LEFT : hatX > 0.5f ? PAD_RIGHT : 0)
                | (hatY < -0.5f ? PAD_UP : hatY > 0.5f ? PAD_DOWN : 0);
        present = true;
        submit();
        return true;
    }

    void attach(int deviceId) {
        InputDevice dev = InputDevice.getDevice(deviceId);
        // Ignored while a pad is already present. Once events arrive, note switches device to
        // whichever pad sent them.
        if (present || !isGamepad(dev)) return;
        Log.i(TAG, "[pad] attached device " + deviceId + " \"" + dev.getName() + "\"");
        device = deviceId;
        playStation = isPlayStation(dev);
        present = true;
        submit();
    }

    void release(boolean connected) {
        // Motors stop first, while device still names the pad.
        rumble(0);
        hat = 0;
        keys = 0;
        keyRightTrigger = 0f;
        keyLeftTrigger = 0f;
        rightTrigger = 0f;
        leftTrigger = 0f;
        rightY = 0f;
        rightX = 0f;
        leftY = 0f;
        leftX = 0f;
        // The native side hears from release only when a pad was present or one is still
        // connected; present then follows connected.
        if (present || connected) {
            present = connected;
            GameActivity.nativeGamepad(present, playStation, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    private void submit() {
        // The stronger of the analog and digital trigger wins, scaled to 0..255. An analog 0.5
        // gives 128 and a held L2 key gives 255.
        int lt = Math.round(255f * Math.max(leftTrigger, keyLeftTrigger));
        int rt = Math.round(255f * Math.max(rightTrigger, keyRightTrigger));
        // Android reports stick Y growing downward, so Y is negated before the native call.
        // stick(1) gives 32767 and stick(-1) gives -32767.
        GameActivity.nativeGamepad(present, playStation, keys | hat, lt, rt,
                stick(leftX), stick(-leftY), stick(rightX), stick(-rightY));
        // Start the rumble poll once a pad is present.
        if (present && !rumblePolling) {
            rumblePolling = true;
            // rumblePolling keeps a second poll from being posted while one is already queued.
            handler.postDelayed(rumblePoll, RUMBLE_POLL_MS);
        }
    }

    private final Runnable rumblePoll = new Runnable() {
        @Override public void run() {
            // Relay the native request while a focused pad is present, stop the
            // motors otherwise, and end the poll once the pad is gone.
            rumble(present && focused ? GameActivity.nativeRumble() : 0);
            // Rescheduled only while present. rumblePolling is cleared here so the next submit
            // with a pad restarts the poll exactly once.
            if (present) handler.postDelayed(this, RUMBLE_POLL_MS);
            else rumblePolling = false;
        }
    };

    void focus(boolean hasFocus) {
        focused = hasFocus;
        // Losing focus drops all held buttons and axes so none stays pressed. present then follows
        // whether a gamepad is still attached, and the poll sends zero rumble while unfocused.
        if (!hasFocus) release(attached());
    }

    private static int stick(float value) {
        return Math.round(32767f * Math.max(-1f, Math.min(1f, value)));
    }

    // Plays the motor mask (large motor in the high 16 bits, small in the low 16)
    // on the current pad, renewing a held request.
    private void rumble(int mask) {
        long now = SystemClock.uptimeMillis();
        // A repeated nonzero request is replayed only after RUMBLE_RENEW_MS. With 40 ms polls, a
        // held request restarts its 1000 ms effect about every 800 ms, so it never lapses. A
        // repeated zero is never resent.
        if (mask == rumbleMotors && (mask == 0 || now - rumbleSince < RUMBLE_RENEW_MS))
            return;
        rumbleMotors = mask;
        rumbleSince = now;
        // With no pad seen yet, device is -1 and the request is only logged.
        InputDevice dev = device >= 0 ? InputDevice.getDevice(device) : null;
        {
            // The unsigned shift keeps the large motor positive when the mask's top bit is set:
            // 0xFFFF0000 gives big 65535 and small 0.
            int big = mask >>> 16;
            int small = mask & 0xFFFF;
            // Log the first three nonzero requests.
            if (mask != 0 && rumbleLogged < 3) {
                rumbleLogged++;
                Log.i(TAG, "[pad] rumble " + big + "/" + small + " on "
                        + (dev == null ? "no device" : dev.getName()));
            }
            if (dev == null) return;
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager manager = dev.getVibratorManager();
                    int[] ids = manager.getVibratorIds();
                    if (ids.length == 0) return;
                    if (mask == 0) {
                        manager.cancel();
                        return;
                    }
                    // With two vibrators the large motor drives the first and the
                    // small one the second; a single vibrator plays the stronger.
                    CombinedVibration.ParallelCombination effect = CombinedVibration
                            .startParallel();
                    if (ids.length >= 2) {
                        if (big > 0) effect.addVibrator(ids[0], shot(big));
                        if (small > 0) effect.addVibrator(ids[1], shot(small));
                    } else effect.addVibrator(ids[0], shot(Math.max(big, small)));
                    manager.vibrate(effect.combine());
                    return;
                }
                Vibrator vibrator = dev.getVibrator();
                // Before API 31 only a single vibrator is driven, at the stronger motor's level.
                if (!vibrator.hasVibrator()) return;
                if (mask == 0) vibrator.cancel();
                else vibrator.vibrate(shot(Math.max(big, small)));
            } catch (RuntimeException e) {
                Log.w(TAG, "[pad] rumble: " + e);
            }
        }
    }

    private static VibrationEffect shot(int motor) {
        // Scales a 16-bit motor level to 1..255, the range createOneShot accepts for an explicit
        // amplitude. 65535 gives 255, 32768 gives 128, and 1 still gives 1 rather than 0.
        int amplitude = Math.max(1, Math.min(255, Math.round(255f * motor / 65535f)));
        return VibrationEffect.createOneShot(RUMBLE_MS, amplitude);
    }
}
