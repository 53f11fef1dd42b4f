/*
 * Keeps up to ten pointer slots and gives each a role when it goes down: one movement pointer,
 * whose offset from an anchor becomes a dead-zoned stick vector; look pointers, whose travel
 * becomes scaled look deltas; and button pointers, whose bitmask joins the held state. Every down,
 * move, up, hold and toggle ends in a Sink.submit call carrying the movement vector, the look
 * delta and the union of held bits. Latched toggles and delayed pulses add bits that belong to no
 * pointer. A generation counter lets cancel() void pulse releases that are still queued on the
 * main looper. A separate picker stick is forwarded only while some held bit includes PICKER.
 */
package org.mireren.port;

import android.os.Handler;
import android.os.Looper;

/** Tracks live touches and turns them into movement, look and button state for the sink. */
final class TouchInput {
    /**
     * Look acceleration tuning: ACCEL_SLOW is the smoothed speed where extra gain starts, and
     * ACCEL_SMOOTH_MS is the time constant of the exponential speed smoothing in lookGain.
     */
    static final float ACCEL_FAST = 2.5f;
    static final float ACCEL_MAX = 2.5f;
    static final float ACCEL_SLOW = 0.5f;
    static final float ACCEL_SMOOTH_MS = 30f;
    static final int MOVEMENT = 1;
    static final int LOOK = 2;
    static final int BUTTON = 3;
    static final int BOARD = 1024;
    static final int MAP = 512, SCORES = 256, NEXT = 64, PREVIOUS = 32;
    static final int PASSIVE = 4;
    static final int ALT = 2;
    static final int DUCK = 8;
    static final int FIRE = 1;
    static final int JUMP = 4;
    static final int USE = 16;
    static final int PAUSE = 128;
    static final int AMMO_UP = 1024;
    static final int AMMO_DOWN = 524288;
    static final int HORN = 2048;
    static final int RESCUE = 2048;
    static final int COMMAND = 4096;
    static final int HELP = 4096;
    static final int WEAPON1 = 8192;
    static final int LOG = 1048576;
    static final int BEST = 2097152;
    static final int WALK = 4194304;
    static final int HERO = 8388608;
    static final int RELOAD = 8388608;
    static final int FEIGN = 16777216;
    static final int HEAL = 16777216;
    static final int HACK = 33554432;
    static final int TAUNT = 67108864;
    static final int PICKER = 134217728;
    /**
     * Covers the low four bits (1, 2, 4, 8), that is FIRE, ALT, JUMP/PASSIVE and DUCK, so a button
     * pointer carrying exactly one of them also drives look.
     */
    static final int LOOK_BUTTONS = 15;

    private final Sink sink;
    private final Handler releaseHandler = new Handler(Looper.getMainLooper());
    /**
     * Per-slot pointer state; an id of -1 marks a free slot, so clear() must run before any
     * lookup.
     */
    private final int[] ids = new int[10];
    private final int[] actions = new int[10];
    private final int[] roles = new int[10];
    private final float[] x = new float[10];
    private final float[] y = new float[10];
    private final float[] speed = new float[10];
    private final float[] untimed = new float[10];
    private final long[] times = new long[10];
    private final boolean[] looks = new boolean[10];
    /**
     * movement is the slot index of the movement pointer or -1; pendingPulses and latched are
     * button bitmasks that held() merges with pointer actions.
     */
    private int movement = -1, pendingPulses, latched;
    private float moveX, moveY;
    private float stickX, stickY;
    /**
     * radius is the configured stick radius, and movementRadius is the one in effect, which is
     * replaced by the anchor radius while a fixed stick is enabled.
     */
    private float anchorX, anchorY, fixedX, fixedY, radius, movementRadius;
    private float gain, altGain, density, deadZone;
    private int generation;
    private long lastWeaponStep;
    private boolean fixedStick, fixedLookZone, acceleration, invertY, steppedWeapon;

    interface Sink {
        void submit(float moveX, float moveY, float lookDx, float lookDy, int buttons);
        default void gyroLook(float moveX, float moveY, float lookDx, float lookDy,
                              int buttons) {
            submit(moveX, moveY, lookDx, lookDy, buttons);
        }
        boolean stick(float right, float forward);
        void reset();
    }

    TouchInput(Sink sink) {
        this.sink = sink;
        radius = movementRadius = 60f;
        gain = 2.2f;
        altGain = 1f;
        density = 1f;
        deadZone = 0.12f;
        acceleration = true;
        // Needed because new int arrays hold 0, which find() would treat as an active pointer with
        // id 0.
        clear();
    }

    void density(float value) {
        // Non-finite input falls back to 1, and the result is clamped to 0.5–8, so the division in
        // lookGain never sees zero.
        density = Math.max(0.5f, Math.min(8f, finite(value, 1f)));
    }

    /** Speed-based look acceleration; finger travel is normalised by display density. */
    private float lookGain(int slot, float dx, float dy, long eventTime) {
        if (!acceleration || eventTime < 0) return 1f;
        // Untimed or first timed event (times is -1 after an untimed down), or time running
        // backwards: this restarts the baseline and gives no acceleration.
        if (times[slot] < 0 || eventTime < times[slot]) {
            times[slot] = eventTime;
            untimed[slot] = 0f;
            speed[slot] = 0f;
            return 1f;
        }
        // Travel is accumulated so that events with equal timestamps (delta 0) are folded into the
        // next timed sample rather than lost.
        untimed[slot] += (float) Math.hypot(dx, dy) / density;
        long delta = eventTime - times[slot];
        if (delta > 0) {
            float sample = untimed[slot] / delta;
            // Moves speed toward the new sample by 1 - e^(-delta/30); for delta 30 that is about
            // 63% of the gap.
            speed[slot] += (sample - speed[slot])
                    * (float) (1 - Math.exp(-delta / ACCEL_SMOOTH_MS));
            times[slot] = eventTime;
            untimed[slot] = 0f;
        }
        return accelerationGain(speed[slot]);
    }

    private void clear() {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
            actions[i] = roles[i] = 0;
            looks[i] = false;
        }
        movement = -1;
        moveX = moveY = 0f;
        stickX = stickY = 0f;
        pendingPulses = latched = 0;
    }

    /** Allows at most one weapon step per 150 ms of event time. */
    boolean allowWeaponStep(long eventTime) {
        // The 150_000_000 gap matches the 150 ms in the doc comment only if event times are in
        // nanoseconds; the first call always passes.
        if (steppedWeapon && eventTime - lastWeaponStep < 150_000_000L) return false;
        steppedWeapon = true;
        lastWeaponStep = eventTime;
        return true;
    }

    void configure(float joystickRadius, float lookGain, float altLookGain,
                   boolean invertLookY) {
        radius = movementRadius = Math.max(1f, finite(joystickRadius, 60f));
        gain = Math.max(0.001f, finite(lookGain, 2.2f));
        altGain = Math.max(0.1f, Math.min(3f, finite(altLookGain, 1f)));
        invertY = invertLookY;
    }

    void acceleration(boolean enabled) {
        acceleration = enabled;
    }

    /** Bumping the generation keeps pending pulse releases from touching the new state. */
    void cancel() {
        clear();
        ++generation;
        sink.reset();
    }

    void deadZone(int percent) {
        // Clamps to 0–40 percent, so 1 - deadZone stays at least 0.6 and sampleMovement never
        // divides by zero.
        deadZone = Math.max(0, Math.min(40, percent)) / 100f;
    }

    void toggle(int button) {
        // XOR, so toggling the same bit twice restores the previous state.
        latched ^= button;
        send(0f, 0f);
    }

    boolean latched(int button) {
        return (latched & button) != 0;
    }

    /** Returns whether this pointer was accepted. */
    boolean down(int id, float px, float py, int buttons, boolean stick) {
        // Role is chosen by precedence: any button bits make it BUTTON, otherwise the stick flag
        // picks MOVEMENT over LOOK.
        return down(id, px, py, buttons, buttons != 0 ? BUTTON : stick ? MOVEMENT : LOOK, -1L);
    }

    boolean down(int id, float px, float py, int buttons, int role, long eventTime) {
        // Rejects negative or duplicate ids, non-finite coordinates and any of the top four bits;
        // a full table of ten slots also rejects.
        if (id < 0 || find(id) >= 0 || !valid(px, py)
                || (buttons & 0xf0000000) != 0) return false;
        int slot = find(-1);
        if (slot < 0) return false;
        // With a fixed stick, movement touches (and look touches when the look zone is allowed)
        // inside 1.5× movementRadius of the fixed center become MOVEMENT; for radius 60 that is 90
        // px. Outside it they become BUTTON if they carry bits, else LOOK.
        int effective = fixedStick
                ? ((role == MOVEMENT || role == LOOK && fixedLookZone)
                        ? (Math.hypot(px - fixedX, py - fixedY) <= movementRadius * 1.5f
                        ? MOVEMENT : buttons != 0 ? BUTTON : LOOK) : role) : role;
        // Only one movement pointer exists at a time; a second one is demoted to look.
        if (effective == MOVEMENT && movement >= 0) effective = LOOK;

        ids[slot] = id;
        actions[slot] = buttons;
        roles[slot] = effective;
        x[slot] = px;
        y[slot] = py;
        times[slot] = eventTime;
        speed[slot] = untimed[slot] = 0f;
        if (effective == MOVEMENT) {
            movement = slot;
            anchorX = fixedStick ? fixedX : px;
            anchorY = fixedStick ? fixedY : py;
            sampleMovement(px, py);
        }
        // Button pointers only look when they carry a single look button.
        looks[slot] = effective == LOOK || (effective == BUTTON && Integer.bitCount(buttons) == 1
                && (buttons & LOOK_BUTTONS) != 0);
        send(0f, 0f);
        return true;
    }

    boolean hold(int id, int buttons) {
        int slot = find(id);
        if (slot < 0 || (buttons & 0xf0000000) != 0) return false;
        // Returns early without submitting when nothing changed.
        if (actions[slot] == buttons) return true;
        boolean stick = (actions[slot] & PICKER) != 0;
        actions[slot] = buttons;
        // Zeroes the picker stick only once no pointer or latch still holds PICKER.
        if (stick && (held() & PICKER) == 0) stickX = stickY = 0f;
        send(0f, 0f);
        return true;
    }

    void move(int id, float px, float py) {
        move(id, px, py, -1L);
    }

    void move(int id, float px, float py, long eventTime) {
        int slot = find(id);
        if (slot < 0 || !valid(px, py)) return;
        if (slot == movement) sampleMovement(px, py);
        float deltaX = 0f, deltaY = 0f;
        if (looks[slot]) {
            // Look delta is travel × gain × altGain (while ALT is held) × acceleration; for 10 px
            // with gain 2.2 and both factors 1 this gives 22.
            float scale = (((held() & ALT) != 0) ? altGain : 1f)
                    * lookGain(slot, px - x[slot], py - y[slot], eventTime);
            deltaX = (px - x[slot]) * gain * scale;
            deltaY = (py - y[slot]) * gain * scale * (invertY ? -1f : 1f);
        }
        x[slot] = px;
        y[slot] = py;
        send(deltaX, deltaY);
    }

    /** Maps the offset from the anchor to a dead-zoned, unit-clamped movement vector. */
    private void sampleMovement(float px, float py) {
        float deltaX = (px - anchorX) / movementRadius;
        float deltaY = (anchorY - py) / movementRadius;
        float magnitude = (float) Math.hypot(deltaX, deltaY);
        // Example with deadZone 0.12 and radius 60: 30 px right gives magnitude 0.5, rescaled to
        // (0.5-0.12)/0.88 ≈ 0.432, so moveX ≈ 0.432. Beyond one radius the vector is clamped to
        // length 1.
        float scale = magnitude <= deadZone ? 0f
                : Math.min(1f, (magnitude - deadZone) / (1f - deadZone)) / magnitude;
        moveX = scale == 0f ? 0f : deltaX * scale;
        moveY = scale == 0f ? 0f : deltaY * scale;
    }

    void up(int id, float px, float py) {
        up(id, px, py, -1L);
    }

    void up(int id, float px, float py, long eventTime) {
        int slot = find(id);
        if (slot < 0) return;
        // Applies the final position first, so the last look delta and movement sample are sent
        // before the slot is freed.
        move(id, px, py, eventTime);
        boolean wasStick = (actions[slot] & PICKER) != 0;
        ids[slot] = -1;
        actions[slot] = roles[slot] = 0;
        if (movement == slot) {
            movement = -1;
            moveX = moveY = 0f;
        }
        looks[slot] = false;
        if (wasStick && (held() & PICKER) == 0) stickX = stickY = 0f;
        send(0f, 0f);
    }

    void relativeLook(float dx, float dy) {
        if (!valid(dx, dy)) return;
        // Unlike touch look, no base gain or acceleration applies here; only the ALT gain and Y
        // inversion do.
        float scale = (held() & ALT) != 0 ? altGain : 1f;
        sink.gyroLook(moveX, moveY, dx * scale, dy * scale * (invertY ? -1f : 1f),
                held());
    }

    void movementStick(boolean enabled, float centerX, float centerY, float anchorRadius,
                       boolean allowLookZone) {
        fixedStick = enabled;
        fixedX = centerX;
        fixedY = centerY;
        fixedLookZone = allowLookZone;
        // Disabling restores the radius from configure().
        movementRadius = enabled ? Math.max(1f, anchorRadius) : radius;
    }

    /** Sends the button pressed for one submission, then the current state again. */
    void pulse(int button) {
        int buttons = held();
        // Skips when the button is already held, since the extra submission would add nothing.
        if ((buttons & button) != 0) return;
        sink.submit(moveX, moveY, 0f, 0f, buttons | button);
        // The follow-up submission drops the pulsed bit again unless something else holds it.
        send(0f, 0f);
    }

    /** Holds the button until the delay passes, unless the input was cancelled meanwhile. */
    void pulseDelayed(int button, long milliseconds) {
        if ((held() & button) != 0) return;
        // While the bit stays in pendingPulses, every send includes it until the release runs.
        pendingPulses |= button;
        sink.submit(moveX, moveY, 0f, 0f, held());
        int sequence = generation;
        releaseHandler.postDelayed(() -> {
            // cancel() clears pendingPulses and bumps generation, so a release posted before it
            // does nothing.
            if (sequence == generation) {
                pendingPulses &= ~button;
                send(0f, 0f);
            }
        }, milliseconds);
    }

    boolean stick(float right, float forward) {
        // Without PICKER held, or on non-finite input, the stick is forced to center.
        if (!valid(right, forward) || (held() & PICKER) == 0) {
            right = forward = 0f;
        }
        float magnitude = (float) Math.hypot(right, forward);
        // Clamps to the unit circle; (3, 4) becomes (0.6, 0.8).
        if (magnitude > 1f) {
            right /= magnitude;
            forward /= magnitude;
        }
        // Unchanged values return true without calling the sink.
        if (right == stickX && forward == stickY) return true;
        stickX = right;
        stickY = forward;
        return sink.stick(right, forward);
    }

    private int find(int id) {
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i;
        return -1;
    }

    int held() {
        int out = latched | pendingPulses;
        // Union of latched bits, pending pulses and the actions of every active pointer.
        for (int i = 0; i < ids.length; i++) if (ids[i] >= 0) out |= actions[i];
        return out;
    }

    private void send(float deltaX, float deltaY) {
        sink.submit(moveX, moveY, deltaX, deltaY, held());
    }

    private static float finite(float value, float fallback) {
        return Float.isNaN(value) || Float.isInfinite(value) ? fallback : value;
    }

    static float accelerationGain(float speed) {
        // Gain rises linearly from 1 at speed ACCEL_SLOW to 2.5 at ACCEL_SLOW + 2; speed 1.5 gives
        // unit 0.5 and gain 1.75.
        float unit = (speed - ACCEL_SLOW) / 2f;
        if (!Float.isFinite(unit)) unit = 0f;
        unit = Math.max(0f, Math.min(1f, unit));
        return 1f + 1.5f * unit;
    }

    private static boolean valid(float x, float y) {
        return !Float.isNaN(x) && !Float.isNaN(y) && !Float.isInfinite(x) && !Float.isInfinite(y);
    }

    boolean owns(int id) {
        return find(id) >= 0;
    }

    boolean hasContacts() {
        for (int id : ids) if (id >= 0) return true;
        return false;
    }

    boolean looking() {
        for (boolean look : looks) if (look) return true;
        return false;
    }

    float stickX() {
        return stickX;
    }

    float stickY() {
        return stickY;
    }

    float moveX() {
        return moveX;
    }

    float moveY() {
        return moveY;
    }

    float anchorX() {
        return anchorX;
    }

    float anchorY() {
        return anchorY;
    }

    boolean moving() {
        return movement >= 0;
    }
}
