package org.mireren.port;

import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;

/**
 * Touch controls drawn over the game: routes each pointer to the gesture that owns it or to the
 * engine, and drives the layout editor, gyro aiming and rumble.
 */
final class GameControls extends View implements SensorEventListener {

    private long ammoTime;
    private float ammoX;
    private float ammoY;
    private boolean authoritative;
    private long centerContext;
    private boolean centerHeld;
    private long centerTime;
    private float centerX;
    private float centerY;
    private long cursorContext;
    private boolean focused;
    private boolean gyroActive;
    private boolean gyroListening;
    private int gyroMode;
    private boolean imeRequested;
    private long imeSession;
    private boolean layoutPending;
    private boolean pausedByControl;
    private boolean pieOpen;
    private boolean playing;
    private int profile;
    private int profileOverride;
    private boolean rumbleActive;
    private long scoresTime;
    private boolean scrubButton;
    private int scrubIndex;
    private int scrubStart;
    private float scrubStep;
    private float scrubX;
    private long sensorTime;
    private int vehicleFlags;
    private float vitalsX;
    private float vitalsY;
    private float weaponLastX;
    private float weaponLastY;
    private boolean weaponPicker;
    private int weaponSlots;
    private final int[] utility = new int[10];
    private float scale = 1.0F;
    private boolean vitalsControl = true;
    private float hapticStrength = 1.0F;
    private boolean hapticOn = true;
    private int menuId;
    private boolean layoutDirty;
    private int editId;
    private int editControl;
    private int pinchId;
    private int toolId;
    private int toolPressed;
    private final float[][] tools;
    private int weaponId;
    private int pickerRow;
    private int ammoId;
    private int centerId;
    private final Runnable centerHold;
    private final Runnable ammoHold;
    private int scrubId;
    private int[] scrubSlots;
    private final Runnable rumblePoll;
    private int scoresId;
    private int pieId;
    private int pieSelected;
    private int pieSource;
    private int swallowed;
    private final Runnable uiPoll;
    private final Runnable weaponHold;
    private final Runnable hintCheck;
    private int vitalsId;
    private final Runnable vitalsHold;
    private final TouchInput input;
    private final UiTouchInput uiInput;
    private final SensorManager sensors;
    private Vibrator vibrator;
    private final Sensor gyro;

    /** Routes a pointer move to the gesture that owns the pointer. */
    private void pointerMove(int id, float x, float y, long time) {
        if (id == swallowed) {
            return; // its release is swallowed too
        }
        if (pieOpen && id == pieId) {
            pieMove(x, y);
        } else if (id == scrubId) {
            scrubMove(x);
        } else if (id == weaponId) {
            weaponMove(x, y);
        } else if (id == ammoId) {
            // Past 1.5 times the touch slop the pending ammo hold becomes an ordinary drag. The
            // down is replayed at the original point and time, so the drag starts where the finger
            // landed.
            if (Math.hypot(x - ammoX, y - ammoY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f) {
                removeCallbacks(ammoHold);
                ammoId = -1;
                input.down(id, ammoX, ammoY, 0, 1, ammoTime);
                input.move(id, x, y, time); // the drag continues from here
            }
        } else if (id == vitalsId) {
            // A vitals drag past 1.5 times the slop cancels the hold and the pulse, and the
            // pointer stays ignored until it is released.
            if (Math.hypot(x - vitalsX, y - vitalsY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f) {
                removeCallbacks(vitalsHold);
                vitalsId = -1;
                swallowed = id; // the rest of this drag is ignored
                invalidate();
            }
        } else if (utilitySlot(id) >= 0) {
            // utility buttons ignore motion until release
        } else if (id == scoresId) {
            // Scores ignores motion until release
        } else if (id == menuId) {
            if (uiInput.active()) {
                uiInput.move(x, y);
            } else if (!authoritative || (cursorContext & 3L) != 3L) {
                GameActivity.nativePointer(x / getWidth(), y / getHeight(), false);
            }
        } else {
            // leaving the touch slop cancels the pending center hold
            if (id == centerId
                    && Math.hypot(x - centerX, y - centerY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                removeCallbacks(centerHold);
                centerId = -1;
            }
            // Moves reach the engine only while playing, but the center-hold cancel above applies
            // either way.
            if (playing) {
                input.move(id, x, y, time);
            }
        }
    }

    /** Ends the gesture that owns the released pointer. */
    private void pointerUp(int id, float x, float y, long time) {
        // The center tap check runs before the swallowed check, so a swallowed pointer still
        // clears a pending center hold.
        if (id == centerId) {
            removeCallbacks(centerHold);
            centerId = -1;
            // A tap counts only if it was not held, is under 400 ms, and the context is unchanged
            // since the down and still current in the engine.
            if (!centerHeld && playing && !editing
                    && time - centerTime < 400 && centerContext == cursorContext
                    && centerContext == GameActivity.nativeTouchContext()) {
                int flags = vehicleFlags;
                // It also needs vehicle bit 0x10 set, both 0xc0 bits clear, and a release within
                // the plain touch slop.
                if ((flags & 0x10) != 0
                        && (flags & 0xc0) == 0
                        && Math.hypot(x - centerX, y - centerY)
                        <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    input.pulse(16); // short center-screen tap
                    haptic(1);
                }
            }
        }
        // Clearing swallowed here lets the next pointer with this id be routed normally.
        if (id == swallowed) {
            swallowed = -1;
            return;
        }
        if (pieOpen && id == pieId) {
            pieUp(x, y);
        } else if (id == scrubId) {
            scrubUp(x, y, time);
        } else if (id == weaponId) {
            weaponUp(x, y, time);
        } else if (id == ammoId) {
            removeCallbacks(ammoHold);
            ammoId = -1;
        } else if (id == scoresId) {
            scoresUp(x, y, time);
        } else if (id == vitalsId) {
            removeCallbacks(vitalsHold);
            vitalsId = -1;
            if (vitalsControl) {
                input.pulse(1 << 24);
                haptic(1);
                markHint(1024);
            }
            invalidate();
        } else {
            int slot = utilitySlot(id);
            if (slot >= 0) {
                // The slot is freed before the check, so a release outside the button still clears
                // it without activating.
                int action = utility[slot];
                utility[slot] = -1;
                if (inside(action, x, y)) {
                    activate(action);
                }
            } else if (id == menuId) {
                if (uiInput.active()) {
                    uiInput.end(x, y);
                } else if (!authoritative || (cursorContext & 3L) != 3L) {
                    // rendered menus: release through the shared cursor
                    GameActivity.nativePointer(x / getWidth(), y / getHeight(), false);
                    // If the engine refuses the release, the cached context is stale, so it is
                    // pulled again.
                    if (!GameActivity.nativeTouch(0, 0, 0, 0, 0, cursorContext)) {
                        syncContext();
                    }
                }
                menuId = -1;
                performClick();
            } else if (playing) {
                input.up(id, x, y, time);
            }
        }
    }

    private final Rect safe = new Rect();
    private final InventoryBar inventoryBar = new InventoryBar();
    private int stickVisibility = 1;
    private int bottomGestureInset; // system gesture inset at the bottom edge
    private boolean staticStick;
    private float[] classicStick;
    private boolean leftHanded;
    private final int[] customSize = new int[19];
    private final ArrayList<float[]> occupied = new ArrayList<>();
    private final ArrayList<float[]> reserved = new ArrayList<>();
    private float dp;

    /** The port's settings, read through the activity. */
    private PortPreferences preferences() {
        return activity().portSettings();
    }

    /** Lays out the classic movement stick and inventory bar when the layout is dirty. */
    private void prepareClassicLayout() {
        if (!layoutDirty) {
            return;
        }
        buildLayout();
        // With the iOS scheme, outside play, or in the editor, there is no classic stick, and a
        // null tab hides the bar.
        if (iosScheme() || !playing || editing) {
            classicStick = null;
            inventoryBar.layout(null, 0, 0, 0);
            return;
        }
        float left = safe.left;
        float top = safe.top;
        float right = getWidth() - safe.right;
        // keep clear of the system gesture area at the bottom edge
        float bottom = getHeight() - Math.max(safe.bottom, bottomGestureInset);
        classicStick = TouchLayout.movementStick(left, top, right, bottom,
                scale * 60f * dp,
                dp, leftHanded, occupied, reserved);
        // The stick is added to occupied only when it is always shown, and before the inventory
        // tab is placed, so the tab avoids it.
        if (classicStick != null && (staticStick || stickVisibility == 2)) {
            occupied.add(classicStick);
        }
        // For example, scale 1 and dp 2 give a 96 px tab.
        float tab = 48f * scale * dp;
        float[] barTab = TouchLayout.inventoryTab(left, top, right, bottom, tab, dp,
                occupied, reserved);
        inventoryBar.layout(barTab, left + 8f * dp, right - 8f * dp, tab);
    }

    /** Whether a control is currently drawn as pressed. */
    private boolean pressed(int id) {
        int bit = action(id);
        if (bit > 0 && (input.held() & bit) != 0) {
            return true;
        }
        for (int held : utility) {
            if (held == id) {
                return true;
            }
        }
        // Negative ids from action() have no held bit. -5 is pressed during a weapon gesture or a
        // scrub started from the button.
        if (bit == -5) {
            return weaponId >= 0
                    || scrubId >= 0 && scrubButton;
        }
        if ((bit == -1 || bit == -6)
                && pieOpen && pieSource == id) {
            return true;
        }
        return editing && id == editControl;
    }

    /** Reads the packed weapon and vehicle details from the engine. */
    private void readDetails() {
        long details = GameActivity.nativeTouchDetails();
        int details0 = (int) details;
        // XOR leaves only the changed bits. Changes in 0x1F8000 need a new layout, while changes
        // in 0x7800000 only need a redraw.
        int detailChanges = weaponSlots ^ details0;
        if ((detailChanges & 0x1F8000) != 0) {
            layoutDirty = true;
            invalidate();
        }
        if ((detailChanges & 0x7800000) != 0) {
            invalidate();
        }
        weaponSlots = details0;

        // The high 32 bits carry the vehicle flags and the low 32 bits the weapon word.
        int vehicle = (int) (details >>> 32);
        // re-arm the hint check
        if (((vehicle ^ vehicleFlags) & 0x3000) != 0
                || (detailChanges & 0x40000) != 0) {
            if (playing) {
                removeCallbacks(hintCheck);
                postDelayed(hintCheck, 1500);
            }
        }
        if (vehicle != vehicleFlags) {
            // Computed before vehicleFlags is overwritten: true only when bit 0x1000 or 0x4000
            // goes from clear to set, not while it stays set.
            boolean entered = (~vehicleFlags & vehicle & 0x5000) != 0;
            vehicleFlags = vehicle;
            if (entered && playing) {
                // Bit 0x1000 closes the editor without saving. Otherwise, outside the editor, held
                // input is dropped.
                if (editing && (vehicle & 0x1000) != 0) {
                    finishEditing(false);
                } else if (!editing) {
                    releaseInput();
                }
            }
            layoutDirty = true;
            updateGyro();
            invalidate();
        }
    }

    /** Whether the given context is a text-entry UI that is still current. */
    private boolean textUi(long context) {
        // The context must match both the cached context and the engine's current one, so a UI
        // that has since closed does not count.
        return authoritative && (context & 3L) == 3L
                && context == cursorContext && context == GameActivity.nativeTouchContext();
    }

    private void refreshInventory() {
        if (inventoryBar.update(GameActivity.nativeTouchInventory(cursorContext))) {
            invalidate();
        }
    }

    /** Clears all gestures and held actions. */
    private void releaseInput() {
        removeCallbacks(uiPoll);
        removeCallbacks(weaponHold);
        removeCallbacks(vitalsHold);
        removeCallbacks(ammoHold);
        removeCallbacks(centerHold);
        centerId = -1;
        ammoId = -1;
        vitalsId = -1;
        centerHeld = false;
        // An open picker with bit 0x200000 set gets command 7 before the local picker state is
        // cleared below.
        if (weaponPicker && (weaponSlots & 0x200000) != 0) {
            GameActivity.nativeTouchWeapon(7, 0xF, cursorContext);
        }
        if (uiInput != null) {
            uiInput.cancel();
        }
        if (input != null) {
            input.cancel();
        }
        toolPressed = -1;
        toolId = -1;
        pinchId = -1;
        editId = -1;
        menuId = -1;
        scrubId = -1;
        swallowed = -1;
        scoresId = -1;
        weaponId = -1;
        weaponPicker = false;
        for (int i = 0; i < utility.length; i++) {
            utility[i] = -1;
        }
        pieOpen = false;
        pieId = -1;
        pieSelected = -1;
        sensorTime = 0;
        gyroActive = false;
        stopGyro();
        clearIosPointers();
        invalidate();
    }

    /** Until this time a second Reset tap confirms the reset. */
    private long resetDeadline;

    private void resetLayout() {
        long now = SystemClock.uptimeMillis();
        // Reset takes two taps within 3000 ms. The delayed invalidate redraws once the confirm
        // window lapses.
        if (now > resetDeadline) {
            resetDeadline = now + 3000;
            postInvalidateDelayed(3000);
            announceForAccessibility(text("Tap Reset again to confirm.",
                    "Нажмите «Сброс» ещё раз для подтверждения."));
            invalidate();
            return;
        }
        loadCustomLayout(null);
        // Zeroing the deadline makes the next Reset ask for confirmation again.
        resetDeadline = 0;
        layoutDirty = true;
        invalidate();
    }

    private void resizeEditedButton(float size) {
        // Sizes are kept in 44..200 and rounded: 30.4 becomes 44, and 120.6 becomes 121.
        customSize[editControl] = Math.round(clamp(size, 44f, 200f));
        layoutDirty = true;
        invalidate();
    }

    /** Whether the layout editor is open. */
    private boolean editing;

    private long rumbleUntil;
    private int rumbleAmplitude;

    private void rumbleStop() {
        // This returns early, so repeated stops call the vibrator only once.
        if (!rumbleActive) {
            return;
        }
        rumbleActive = false;
        rumbleAmplitude = 0;
        rumbleUntil = 0L;
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (RuntimeException e) {
            // the vibrator service can fail; stopping is best effort
        }
    }

    /** A quick tap on Scores toggles its latch; a hold shows it while held. */
    private void scoresDown(int id, float x, float y, long time) {
        if (scoresId >= 0) {
            return;
        }
        haptic(1);
        // A tap on a latched Scores unlatches it and swallows the pointer, so its release does not
        // toggle the latch back.
        if (input.latched(256)) {
            input.toggle(256);
            swallowed = id;
            return;
        }
        if (input.down(id, x, y, 256, 4, time)) {
            scoresId = id;
            scoresTime = SystemClock.uptimeMillis();
        }
    }

    private void scoresUp(float x, float y, long time) {
        int id = scoresId;
        scoresId = -1;
        // A release under 300 ms toggles the latch. A longer hold only ends the press.
        if (SystemClock.uptimeMillis() - scoresTime < 300L) {
            input.toggle(256);
        }
        input.up(id, x, y, time);
    }

    private void scrubMove(float x) {
        int index = TouchLayout.weaponIndex(scrubStart, x - scrubX, scrubStep, scrubSlots.length);
        if (scrubId >= 0 && index != scrubIndex) {
            scrubIndex = index;
            // If the engine rejects the preview, the scrub is dropped, held input is cancelled and
            // the context is resynced.
            if (!GameActivity.nativeTouchWeapon(1, scrubSlots[index], cursorContext)) {
                scrubId = -1;
                input.cancel();
                syncContext();
                return;
            }
            weaponTick();
        }
    }

    /** Starts a horizontal weapon scrub from the current weapon, if there is one to scrub to. */
    private boolean scrubStart(int id, float x, boolean button) {
        int slots = weaponSlots;
        // The current weapon sits in bits 10-13. For example, 0x0C00 gives slot 3.
        int current = slots >> 10 & 0xf;
        int[] available = TouchLayout.weaponSlots(slots);
        int index = -1;
        for (int i = 0; i < available.length; i++) {
            if (available[i] == current) {
                index = i;
            }
        }
        // Scrubbing needs bit 0x4000, at least two slots, and the current weapon among them. The
        // loop keeps the last match.
        if ((slots & 0x4000) != 0 && available.length >= 2 && index >= 0) {
            float[] bar = weaponBar();
            scrubId = id;
            scrubSlots = available;
            scrubIndex = index;
            scrubStart = index;
            scrubX = x;
            scrubButton = button;
            // The step is the bar's cell width or 48 dp, kept in 36..64 dp. With dp 3 that is 144
            // px, kept in 108..192 px.
            scrubStep = clamp(bar != null ? bar[4] : 48f * dp, dp * 36f, dp * 64f);
            if (!button) {
                haptic(1);
            }
            return true;
        }
        return false;
    }

    private void scrubUp(float x, float y, long time) {
        // The final position is applied before the commit. Command 2 commits a change, and command
        // 3 keeps the starting weapon.
        scrubMove(x);
        int id = scrubId;
        scrubId = -1;
        if (id < 0) {
            return;
        }
        boolean changed = scrubIndex != scrubStart;
        GameActivity.nativeTouchWeapon(changed ? 2 : 3, scrubSlots[scrubIndex], cursorContext);
        if (changed) {
            haptic(1);
        }
        input.up(id, x, y, time);
        if (changed && !scrubButton) {
            markHint(128);
        }
    }

    /** Toggles the soft keyboard while a text-entry UI is current. */
    private void showKeyboard() {
        // A second call while the keyboard is requested hides it instead.
        syncContext();
        if (!textUi(cursorContext)) {
            return;
        }
        if (imeRequested) {
            hideKeyboard();
            return;
        }
        // Gestures are released before focus moves to the editor so no press stays held.
        releaseInput();
        imeSession += 1L;
        imeRequested = true;
        if (!requestFocus()) {
            imeRequested = false;
            return;
        }
        // The context is captured so the posted show is skipped if the UI changed or the request
        // was withdrawn meanwhile.
        long context = cursorContext;
        InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService("input_method");
        if (manager == null) {
            imeRequested = false;
            return;
        }
        manager.restartInput(this);
        post(() -> {
            // the UI may have changed before the post ran
            if (imeRequested && textUi(context)) {
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                manager.showSoftInput(GameControls.this, 1);
            }
        });
    }

    private void startPicker() {
        // If the engine will not take the hold, the whole weapon gesture is cancelled.
        if (!input.hold(weaponId, 1 << 27)) {
            cancelWeapon();
            return;
        }
        weaponPicker = true;
        haptic(0);
        weaponStick(weaponLastX, weaponLastY);
        invalidate();
    }

    private void startRumble() {
        removeCallbacks(rumblePoll);
        // Rumble polls again 40 ms later. With haptics off or at zero strength it stops instead.
        if (hapticOn && hapticStrength > 0f) {
            postDelayed(rumblePoll, 40L);
            return;
        }
        rumbleStop();
    }

    private void stopGyro() {
        if (gyroListening && sensors != null) {
            sensors.unregisterListener(this);
        }
        gyroListening = false;
        sensorTime = 0;
    }

    /** Pulls the current touch context, control profile and details from the engine. */
    private void syncContext() {
        long context = GameActivity.nativeTouchContext();
        int vehicle = GameActivity.nativeTouchVehicle();
        authoritative = vehicle >= 0;
        // An override above zero wins. Otherwise a negative vehicle value maps to profile 0.
        int nextProfile = profileOverride > 0 ? profileOverride : Math.max(0, vehicle);
        if (profile != nextProfile) {
            profile = nextProfile;
            layoutDirty = true;
            invalidate();
        }
        // Details are read before the context comparison, so the 0x200000 test below sees the
        // current weapon word.
        readDetails();
        if (context != cursorContext) {
            int oldWeaponId = weaponId;
            boolean aliveWhilePicking = weaponPicker
                    && (weaponSlots & 0x200000) != 0
                    && (context & 3L) == 3L;
            cursorContext = context;
            // weaponPicker is cleared around release() and then restored on the old pointer id, so
            // an open picker survives a switch into a context whose low bits are 3.
            if (aliveWhilePicking) {
                weaponPicker = false;
            }
            release();
            playing = (context & 3L) == 2L;
            pausedByControl = false;
            if (aliveWhilePicking) {
                // keep the open picker on the same pointer
                weaponId = oldWeaponId;
                weaponPicker = true;
                pickerRow = -1;
                weaponStick(weaponLastX, weaponLastY);
            }
            if (editing && !playing) {
                finishEditing(false);
            }
            layoutDirty = true;
            updateGyro();
            invalidate();
            removeCallbacks(hintCheck);
            if (playing && !editing) {
                postDelayed(hintCheck, 1500);
            }
        }
        // A pending layout edit opens only once playing (low bits 2) and bit 0x1000 is clear.
        if (layoutPending && (context & 3L) == 2L
                && (vehicleFlags & 0x1000) == 0) {
            editLayout();
        }
    }

    /** Picks the English or Russian text by the language setting; Russian is the default. */
    private String text(String english, String russian) {
        PortPreferences preferences = preferences();
        // With no preferences or no language set, Russian is chosen.
        return preferences == null || "RUS".equals(preferences.getString("language", "RUS"))
                ? russian : english;
    }

    /** Runs an editor toolbar button. */
    private void tool(int index) {
        if (index == 0) {
            finishEditing(true);
        } else if (index == 1) {
            resetLayout();
        } else if (index == 2) {
            openButtonOptions();
        } else if (index == 3) {
            finishEditing(false);
        }
    }

    /** The editor toolbar button under a point, with a small margin, or -1. */
    private int toolHit(float x, float y) {
        for (int i = 0; i < tools.length; i++) {
            float[] bounds = tools[i];
            // Each button gets a 6 dp margin. Where margins overlap, the lower index wins.
            if (bounds != null && x >= bounds[0] - dp * 6f && x <= bounds[2] + dp * 6f
                    && y >= bounds[1] - dp * 6f && y <= bounds[3] + dp * 6f) {
                return i;
            }
        }
        return -1;
    }

    private String toolLabel(int index) {
        switch (index) {
            case 0:
                return text("Done", "Готово");
            case 1:
                return text("Reset", "Сброс");
            case 2:
                return text("Buttons", "Кнопки");
            default:
                return text("Cancel", "Отмена");
        }
    }

    /** Starts a menu touch, through the UI input or the engine's cursor. */
    private void uiDown(int id, float x, float y) {
        // Only one menu pointer is tracked at a time.
        if (menuId >= 0) {
            return;
        }
        hideKeyboard();
        if (authoritative && (cursorContext & 3L) == 3L) {
            if (uiInput.begin(x, y)) {
                menuId = id;
                if (uiInput.polling()) {
                    removeCallbacks(uiPoll);
                    postOnAnimation(uiPoll);
                }
            } else {
                syncContext();
            }
        } else if (GameActivity.nativePointer(x / getWidth(), y / getHeight(), false)) {
            // The cursor is moved first, then the press is sent. A refusal means the context is
            // stale.
            if (GameActivity.nativeTouch(0, 0, 0, 0, 1, cursorContext)) {
                menuId = id;
            } else {
                syncContext();
            }
        }
    }

    /** Registers or drops the gyro listener as the current state wants it. */
    private void updateGyro() {
        if (input == null) {
            return;
        }
        // The gyro runs only while focused, shown, playing, outside the editor and pie, with bit
        // 0x1000 clear, and when gyroWanted agrees.
        boolean active = focused && isShown() && playing && !editing && !pieOpen
                && (vehicleFlags & 0x1000) == 0
                && gyroWanted(gyroMode, (input.held() & 1) != 0 || (vehicleFlags & 0x8000) != 0,
                (vehicleFlags & 0x400) != 0);
        if (active != gyroActive) {
            // sensorTime is zeroed whenever the active state flips.
            sensorTime = 0L;
            gyroActive = active;
        }
        if (active && gyro != null && !gyroListening) {
            // Delay 1 is SENSOR_DELAY_GAME. A failed registration leaves gyroListening false, so
            // the next call retries.
            gyroListening = sensors.registerListener(this, gyro, 1);
        } else if (!active) {
            stopGyro();
        }
    }
}
