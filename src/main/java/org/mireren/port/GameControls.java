package org.mireren.port;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

final class GameControls extends View implements SensorEventListener {

    private static final int ABILITY_COUNT = 6;

    private static final int ACCENT = -20926;

    private static final int BAR_SHOWN = 16384;

    private static final long CENTER_HOLD_MS = 400L;

    private static final int CONTEXT_USE = 16, CONTEXT_HACK = 32, CONTEXT_RESCUE = 64, CONTEXT_HARVEST = 128,
        CONTEXT_REROLL = 256, CONTEXT_VALID = 512, CONTEXT_AIMING = 1024, CONTEXT_CAN_AIM = 2048,
        CONTEXT_CINEMATIC = 4096, CONTEXT_VITALS = 8192, CONTEXT_MOVEMENT_ONLY = 16384, CONTEXT_FIRING = 32768;

    /**
     * HANDS_MASK is the sum of the five HANDS bits: 65536 + 131072 + 262144 + 524288 + 1048576 =
     * 2031616.
     */
    private static final int HANDS_HOLDING = 65536, HANDS_WEAPON = 131072, HANDS_PLASMID = 262144,
        HANDS_MELEE = 524288, HANDS_VALID = 1048576, HANDS_MASK = 2031616;

    private static final int HINT_LOOK = 1, HINT_MORE = 4, HINT_WEAPON = 128, HINT_ACTIONS = 256,
        HINT_VITALS = 1024, HINT_AMMO = 2048;

    private static final long HINT_MS = 5500L;

    private static final int HUD_MAP = 32768;

    private static final int IOS_ABILITY_SHIFT = 16, IOS_WEAPON_SHIFT = 23;

    private static final int IOS_ACTIVE_PLASMID = 268435456, IOS_CROUCHED = 536870912;

    private static final int MORE = -1, MODE = -2, SETTINGS = -3, KEYBOARD = -4, WEAPON = -5, SEATS = -6,
        MORE_MAIN = -7, QUICKSAVE = -8, TOOLS = -9;

    private static final int NODE_PIE = 100, NODE_PIE_CENTER = 120, NODE_TOOL = 200;

    private static final int PICKER_ACTIVE = 2097152;

    private static final long PICK_HOLD_MS = 300L;

    private static final int PIE_ACTIONS = 0, PIE_ABILITIES = 1, PIE_TOOLS = 2;

    private static final int PIE_CONTROL = -100;

    private static final long RESET_CONFIRM_MS = 3000L;

    private static final long SCORES_TAP_MS = 300L;

    private static final int TOOL_DONE = 0, TOOL_RESET = 1, TOOL_BUTTONS = 2, TOOL_CANCEL = 3;

    private static final int VEHICLE_DEPLOY = 1, VEHICLE_DEPLOYED = 2, VEHICLE_SEAT_JUMP = 4,
        VEHICLE_LOOK_STEER = 8;

    private static final long VITALS_HOLD_MS = 320L;

    private static final String[] IOS_WEAPON_SPRITES = iosEquipmentSprites("weapon_", 16);

    private static final String[] IOS_ABILITY_SPRITES = iosEquipmentSprites("ability_", 32);


    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect safe = new Rect(), cutoutSafe = new Rect();

    private final InventoryBar inventoryBar = new InventoryBar();

    private float dp;


    private final float[] controlX, controlY, controlR, customX, customY;

    private int stickVisibility = 1;

    private boolean showWeaponBar = true, touchAimAssist;

    private final boolean[] shown;

    private final int[] customSize, customDisplay;

    private final ArrayList<float[]> occupied = new ArrayList<>(), reserved = new ArrayList<>();

    private final int[] utility = new int[10], utilityIds = new int[10];

    private float scale = 1f, layoutScale = 1f, opacity = 0.65f, sensitivity = 0.22f, gyroSensitivity = 1f,
        uiScale = 1f;

    private boolean invertY, vitalsControl = true, touchEnabled = true, showUse = true, touchPrompts = true;

    private int touchScheme = 1;

    private float hapticStrength = 1f;
    private boolean hapticOn = true;

    private boolean iosNextHeld;

    private float iosUiScale = 1f;

    private float[] iosRects = new float[0];
    /**
     * Eight pointer slots; -1 means no pointer is held.
     */
    private final int[] iosIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    private final int[] iosHits = {-1, -1, -1, -1, -1, -1, -1, -1};
    private final boolean[] iosSwitchOnRelease = new boolean[8];
    private int iosNextId = -1;
    private int iosSelectorSelected = -1, iosSelectorRow, iosSelectorItems;
    private boolean iosSelectorOpen;
    private float[] iosSelectorRects = new float[12];
    private final Runnable iosNextHold;
    private final HashMap<String, Bitmap> iosSprites = new HashMap<>();
    private final RectF iosSpriteRect = new RectF();
    private final Paint iosPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private boolean layoutDirty = true;
    private int accessibilityFocus = -1, hovered = -1;

    private float pinchSpan, pinchSize;
    private int pinchId = -1;

    private int toolId = -1, toolPressed = -1, editId = -1, editControl = -1;
    private final float[][] tools = new float[4][];

    private boolean editing;
    private float editDX, editDY;
    private AlertDialog editOptions;

    private final Bitmap[] editorButtons = new Bitmap[3];
    private final android.graphics.Rect editorTextBounds = new android.graphics.Rect();
    private Typeface editorFont;
    private boolean editorStyleLoaded;

    private int weaponId = -1, pickerRow = -1;
    private float weaponX, weaponY, weaponLastX, weaponLastY;
    private boolean weaponPicker, weaponSwiped;
    private int weaponSlots, weaponSwipe, pickerStep;
    private final Runnable weaponHold;

    private int ammoId = -1;
    private float ammoX, ammoY;
    private long ammoTime;
    private final Runnable ammoHold;

    private int centerId = -1;
    private float centerX, centerY;
    private boolean centerHeld;
    private long centerTime, centerContext;
    private final Runnable centerHold;

    private int scrubId = -1;
    private int[] scrubSlots = new int[0];
    private boolean scrubButton;
    private int scrubIndex, scrubStart;
    private float scrubStep, scrubX;

    private int vitalsId = -1;
    private float vitalsX, vitalsY;
    private final Runnable vitalsHold;

    private int scoresId = -1;
    private long scoresTime;

    private int pieId = -1, pieSelected = -1, pieSource = -1, swallowed = -1;
    private int[] pieItems = new int[0];
    private boolean pieOpen, pieSticky, pieDragged;
    private int pieKind;
    private float pieX, pieY, pieR, pieStartX, pieStartY;
    private String pieHint;

    private long cursorContext;
    private boolean playing, authoritative, focused;
    private int vehicleFlags;
    private boolean leftHanded, staticStick, showMore;
    private float[] classicStick;
    private int profile, profileOverride;

    private String hintText;
    private long hintUntil;
    private int hintsSeen;

    private boolean imeRequested, imeWasVisible;
    private long imeSession;

    private BooleanSupplier pauseAction;
    private boolean pausedByControl;
    private Runnable settingsAction;
    private boolean settingsPending;
    private long resetDeadline;

    private final Runnable contextPoll, uiPoll, hintCheck;

    private final int[] visualBefore = new int[5], visualAfter = new int[5];

    private final AccessibilityNodeProvider accessibility;
    private final TouchInput input;
    private final UiTouchInput uiInput;

    private final SensorManager sensors;
    private final Sensor gyro;
    private Vibrator vibrator;
    private boolean gyroActive, gyroListening;
    private int gyroMode;
    private final Runnable rumblePoll = new Runnable() {
        @Override
        public void run() {
            // Stops vibrating and does not repost, so this poll ends while haptics are off or at
            // zero strength.
            if (!hapticOn || hapticStrength <= 0f) {
                rumbleStop();
                return;
            }
            // While unfocused, the poll keeps running but starts no new vibration.
            if (focused && vibrator != null) {
                int rumble = GameActivity.nativeRumble();
                // The native value packs two 16-bit motor levels; only the stronger one drives the
                // single vibrator. For example, high half 0x4000 and low half 0x8000 give 32768.
                int level = Math.max(rumble >>> 16 & 0xffff, rumble & 0xffff);
                if (level > 0 && vibrator.hasVibrator()) {
                    // Scales 0..65535 to the 1..255 amplitude range that
                    // VibrationEffect.createOneShot accepts, since it rejects 0. Level 32768 at
                    // strength 1 gives round(127.5) = 128. Level 65535 at strength 0.5 also gives
                    // 128.
                    int amplitude = Math.max(1,
                        Math.min(255, Math.round(level / 65535f * 255f * hapticStrength)));
                    long now = SystemClock.uptimeMillis();
                    // Renew the one-shot before it runs out or when the strength changes.
                    if (!rumbleActive || amplitude != rumbleAmplitude || now + 200L >= rumbleUntil) {
                        try {
                            // A one-second shot is replaced on a later 40 ms poll, once fewer than
                            // 200 ms remain, so vibration stays continuous while the level holds.
                            vibrator.vibrate(VibrationEffect.createOneShot(1000L, amplitude));
                            rumbleActive = true;
                            rumbleAmplitude = amplitude;
                            rumbleUntil = now + 1000L;
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                else if (rumbleActive) {
                    rumbleStop();
                }
            }
            postDelayed(this, 40L);
        }
    };
    private boolean layoutPending;
    private int bottomGestureInset;
    private boolean rumbleActive;
    private int rumbleAmplitude;
    private long rumbleUntil;

    private int menuId = -1, sensorRotation = -1;
    private long sensorTime;

    GameControls(Context context) {
        super(context);
        // The 19 controls share these parallel arrays, indexed by control number, which is also
        // the control's accessibility node id.
        int count = 19;
        controlX = new float[count];
        controlY = new float[count];
        controlR = new float[count];
        customX = new float[count];
        customY = new float[count];
        shown = new boolean[count];
        customSize = new int[count];
        customDisplay = new int[count];
        iosNextHold = () -> {
            // Fires only if the touch context has not changed since the press was recorded.
            if (iosNextId >= 0 && iosScheme() && playing && !editing
                && cursorContext == GameActivity.nativeTouchContext()) {
                iosNextHeld = true;
                iosSelectorRow = (vehicleFlags & IOS_ACTIVE_PLASMID) != 0 ? 1 : 0;
                // Each selector row holds its choices in one 32-bit half.
                iosSelectorItems = (int) (GameActivity.nativeTouchIosChoices() >>> iosSelectorRow * 32);
                // The selector opens only if the chosen row has at least one choice.
                iosSelectorOpen = iosSelectorItems != 0;
                iosSelectorRects = IosTouchLayout.selector(iosRects);
                invalidate();
            }
        };
        centerHold = new Runnable() {
            @Override
            public void run() {
                // The hold counts only if the context at press time still matches both the
                // recorded and the native context, and neither bit of 0xc0 is set in vehicleFlags.
                if (centerId >= 0 && playing && !editing && centerContext == cursorContext
                    && cursorContext == GameActivity.nativeTouchContext()
                    && (vehicleFlags & 0xc0) == 0) {
                    centerHeld = true;
                    if ((vehicleFlags & 0x20) != 0) {
                        GameControls.this.input.pulse(33554432);
                        haptic(0);
                    }
                }
            }
        };
        ammoHold = new Runnable() {
            @Override
            public void run() {
                if (ammoId >= 0 && playing && !editing) {
                    GameControls.this.input.pulse(524288);
                    // Clearing ammoId makes the guard above fail on any later run, so one press
                    // pulses at most once; the pointer is kept in swallowed.
                    swallowed = ammoId;
                    ammoId = -1;
                    haptic(0);
                }
            }
        };
        contextPoll = new Runnable() {
            @Override
            public void run() {
                syncContext();
                applyPendingSettings();
                if (!inventoryBarVisible()) {
                    inventoryBar.hide();
                }
                else if (inventoryBar.open) {
                    refreshInventory();
                }
                // Context, pending settings and the inventory bar are refreshed every 100 ms for
                // as long as this keeps reposting.
                postDelayed(this, 100L);
            }
        };
        uiPoll = new Runnable() {
            @Override
            public void run() {
                syncContext();
                GameControls.this.uiInput.poll();
                // Reposts on each animation frame only while uiInput still wants polling;
                // otherwise the loop stops.
                if (GameControls.this.uiInput.polling()) {
                    postOnAnimation(this);
                }
            }
        };
        weaponHold = new Runnable() {
            @Override
            public void run() {
                // Skips when the picker is already open, so a repeated hold never starts it twice.
                if (weaponId >= 0 && !weaponPicker) {
                    startPicker();
                }
            }
        };
        hintCheck = new Runnable() {
            @Override
            public void run() {
                offerHint();
            }
        };
        vitalsHold = new Runnable() {
            @Override
            public void run() {
                if (vitalsId >= 0 && playing && !editing) {
                    // The pointer id is copied before vitalsId is cleared, because the pie is
                    // opened with that pointer.
                    int pointer = vitalsId;
                    vitalsId = -1;
                    haptic(0);
                    openPie(pointer, vitalsX, vitalsY, PIE_ACTIONS, -1);
                    markHint(HINT_VITALS);
                }
            }
        };
        // Virtual node ids: 0..18 are controls, 100 + i is pie item i, 120 is the pie centre and
        // 200 + t is tool t. Pie items stay clear of 120 only while the pie holds fewer than 20
        // items.
        accessibility = new AccessibilityNodeProvider() {
            @Override
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int node) {
                prepareClassicLayout();
                if (node == View.NO_ID) {
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(GameControls.this);
                    onInitializeAccessibilityNodeInfo(info);
                    // While the pie is open, only pie nodes are exposed and the regular controls
                    // are left out.
                    if (pieOpen) {
                        for (int item = 0; item < pieItems.length; item++) {
                            info.addChild(GameControls.this, item + NODE_PIE);
                        }
                        info.addChild(GameControls.this, NODE_PIE_CENTER);
                    }
                    else {
                        for (int control = 0; control < 19; control++) {
                            if (shown[control]) {
                                info.addChild(GameControls.this, control);
                            }
                        }
                        if (editing) {
                            for (int tool = 0; tool < tools.length; tool++) {
                                if (tools[tool] != null) {
                                    info.addChild(GameControls.this, tool + NODE_TOOL);
                                }
                            }
                        }
                    }
                    return info;
                }
                // Returns null for ids that no longer match a visible node.
                if (!nodeValid(node)) {
                    return null;
                }
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                info.setSource(GameControls.this, node);
                info.setParent(GameControls.this);
                info.setPackageName(getContext().getPackageName());
                info.setClassName("android.widget.Button");
                String label = nodeLabel(node);
                info.setText(label);
                info.setContentDescription(label);
                info.setEnabled(true);
                info.setFocusable(true);
                info.setAccessibilityFocused(accessibilityFocus == node);
                info.setClickable(true);
                info.setVisibleToUser(isShown());
                Rect bounds = nodeBounds(node);
                info.setBoundsInParent(bounds);
                int[] location = new int[2];
                getLocationOnScreen(location);
                // The same Rect is first set as parent bounds, then shifted by the view's screen
                // position for screen bounds, so the offset must come after setBoundsInParent.
                bounds.offset(location[0], location[1]);
                info.setBoundsInScreen(bounds);
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
                info.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                info.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
                return info;
            }

            @Override
            public boolean performAction(int node, int action, Bundle arguments) {
                if (!nodeValid(node)) {
                    return false;
                }
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    accessibilityClick(node);
                    return true;
                }
                // Besides click, only the two accessibility-focus actions are handled; anything
                // else reports false.
                if (action != AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                    && action != AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                    return false;
                }
                boolean focus = action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS;
                accessibilityFocus = focus ? node : -1;
                accessibilityEvent(node, focus ? AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                    : AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
        };
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // -1 marks an empty utility slot.
        java.util.Arrays.fill(utility, -1);
        input = new TouchInput(new TouchInput.Sink() {
            @Override
            public void gyroLook(float x, float y, float dx, float dy, int buttons) {
                // When native code rejects the touch, the gesture is cancelled and the context
                // resynced so the next touch starts fresh.
                if (!GameActivity.nativeTouchGyro(x, y, dx, dy, buttons, cursorContext)) {
                    GameControls.this.input.cancel();
                    syncContext();
                }
                updateGyro();
            }

            @Override
            public void reset() {
                GameActivity.nativeTouchReset();
            }

            @Override
            public boolean stick(float x, float y) {
                return GameActivity.nativeTouchStick(x, y, cursorContext);
            }

            @Override
            public void submit(float x, float y, float dx, float dy, int buttons) {
                if (!GameActivity.nativeTouch(x, y, dx, dy, buttons, cursorContext)) {
                    GameControls.this.input.cancel();
                    syncContext();
                }
                updateGyro();
            }
        });
        uiInput = new UiTouchInput(new UiTouchInput.Sink() {
            @Override
            public boolean begin(float x, float y) {
                // Short-circuits: the UI gesture begins only if the pointer move was accepted.
                return pointer(x, y) && GameActivity.nativeUiBegin(cursorContext);
            }

            @Override
            public boolean button(boolean down) {
                return GameActivity.nativeTouch(0f, 0f, 0f, 0f, down ? 1 : 0, cursorContext);
            }

            @Override
            public int control() {
                return GameActivity.nativeUiControl(cursorContext);
            }

            @Override
            public boolean pointer(float x, float y) {
                // Coordinates are sent as fractions of the view size; x = 540 on a 1080-wide view
                // gives 0.5.
                return GameActivity.nativePointer(x / getWidth(), y / getHeight(), false);
            }

            @Override
            public void reset() {
                GameActivity.nativeTouchReset();
            }

            @Override
            public boolean scroll(int amount) {
                return GameActivity.nativeUiScroll(amount, cursorContext);
            }
        });
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = context.getSystemService(Vibrator.class);
        // gyro is null when there is no sensor service or no gyroscope.
        gyro = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Runs last, once every field and both input handlers exist.
        reloadSettings();
    }

    private void accessibilityClick(int node) {
        // Order matters: tool ids (200+) also pass the pie test, and the pie centre (120) also
        // passes the pie-item test, so both are checked first.
        if (node >= NODE_TOOL) {
            tool(node - NODE_TOOL);
        }
        else if (node == NODE_PIE_CENTER) {
            closePie();
        }
        else if (node >= NODE_PIE) {
            // The item is read before the pie closes and selected only after closing.
            int item = pieItems[node - NODE_PIE];
            closePie();
            pieSelect(item);
        }
        else if (editing) {
            editControl = node;
            openButtonOptions();
        }
        else {
            int action = action(node);
            if (action == MORE) {
                openPie(-1, controlX[node], controlY[node], PIE_ACTIONS, node);
            }
            else if (action == SEATS) {
                openPie(-1, controlX[node], controlY[node], PIE_ABILITIES, node);
            }
            else if (action == WEAPON) {
                input.pulse(8388608);
            }
            else if (action == 256) {
                input.toggle(256);
            }
            else if (action >= 0 && action != 128) {
                if (action > 0) input.pulse(action);
            }
            else {
                activate(node);
            }
            // A pie opened from here has no pointer (id -1), so it is marked sticky.
            if (pieOpen) pieSticky = true;
        }
        // Redraws for every branch, including clicks that changed nothing.
        invalidate();
    }
}
