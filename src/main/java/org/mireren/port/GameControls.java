/*
 * Turns finger input into game input for a full-screen overlay. It lays out round on-screen
 * controls, draws them, and gives each pointer to exactly one owner: a button, the pie menu, a
 * weapon swipe or picker, the ammo or vitals hold, the weapon-bar scrub, or the menu cursor. Input
 * then goes out through TouchInput or straight through GameActivity native calls. Engine state is
 * pulled by syncContext, which contextPoll runs every 100 ms and onTouchEvent runs first; its
 * packed context, weapon and vehicle words decide which controls appear and set layoutDirty when
 * placement must be rebuilt. A classic path (buildLayout, prepareClassicLayout) and a sprite path
 * (iosScheme, placed by IosTouchLayout) draw and route touches separately. The same view also
 * hosts the layout editor, a soft-keyboard text bridge, gyro look, rumble, and a virtual
 * accessibility tree; release() and releaseInput() are the shared reset points that layout, focus,
 * context and settings changes all call.
 */
package org.mireren.port;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

final class GameControls extends View implements SensorEventListener {

    private static final int ABILITY_COUNT = 6;

    /**
     * Packed ARGB highlight colour used for pressed rings, icons, the vitals frame and active
     * pills; as an int literal its alpha byte is fully opaque, and its RGB matches the 0x..FFAE42
     * translucent fills used for glows.
     */
    private static final int ACCENT = -20926;

    /**
     * Bit of weaponSlots that must be set before weaponBar returns a rectangle and before
     * scrubStart will begin a scrub.
     */
    private static final int BAR_SHOWN = 16384;

    /**
     * A centre press held this long turns into a hold through centerHold; pointerUp treats a
     * shorter press as a tap only if centerHold never fired.
     */
    private static final long CENTER_HOLD_MS = 400L;

    /**
     * Flags of vehicleFlags, the high 32 bits read by readDetails, not of cursorContext.
     * CONTEXT_CINEMATIC hides every classic control but pause, CONTEXT_MOVEMENT_ONLY hides Use,
     * and USE, HACK, RESCUE, HARVEST, REROLL and CAN_AIM gate the context buttons in handsAllow.
     */
    private static final int CONTEXT_USE = 16, CONTEXT_HACK = 32, CONTEXT_RESCUE = 64, CONTEXT_HARVEST = 128,
        CONTEXT_REROLL = 256, CONTEXT_VALID = 512, CONTEXT_AIMING = 1024, CONTEXT_CAN_AIM = 2048,
        CONTEXT_CINEMATIC = 4096, CONTEXT_VITALS = 8192, CONTEXT_MOVEMENT_ONLY = 16384, CONTEXT_FIRING = 32768;

    /**
     * Hand bits of weaponSlots, the low 32 bits of nativeTouchDetails. HANDS_MASK is the OR of the
     * five (0x1F0000); handsAllow only looks at the other four when HANDS_VALID is set.
     */
    private static final int HANDS_HOLDING = 65536, HANDS_WEAPON = 131072, HANDS_PLASMID = 262144,
        HANDS_MELEE = 524288, HANDS_VALID = 1048576, HANDS_MASK = 2031616;

    /**
     * Bits of hintsSeen, saved under touchHints so each prompt is shown once per install;
     * offerHint also tests bit 256 by its literal value.
     */
    private static final int HINT_LOOK = 1, HINT_MORE = 4, HINT_WEAPON = 128, HINT_ACTIONS = 256,
        HINT_VITALS = 1024, HINT_AMMO = 2048;

    /**
     * Lifetime of a shown hint; offer schedules a redraw 50 ms after it ends so drawHint can clear
     * hintText.
     */
    private static final long HINT_MS = 5500L;

    private static final int HUD_MAP = 32768;

    /**
     * vehicleFlags bits 16-20 hold a five-bit ability image index and weaponSlots bits 23-26 a
     * four-bit weapon image index, sized to match the 32- and 16-entry sprite tables.
     */
    private static final int IOS_ABILITY_SHIFT = 16, IOS_WEAPON_SHIFT = 23;

    /**
     * Bits of vehicleFlags: bit 28 marks the second hand as the active one, bit 29 swaps the
     * crouch sprite for the stand sprite.
     */
    private static final int IOS_ACTIVE_PLASMID = 268435456, IOS_CROUCHED = 536870912;

    /**
     * Negative codes that name local actions rather than input bits; action() returns some of them
     * for control ids, and the pie item lists use MORE_MAIN, ABILITIES, TOOLS and SETTINGS as
     * submenu or command codes.
     */
    private static final int MORE = -1, MODE = -2, SETTINGS = -3, KEYBOARD = -4, WEAPON = -5, ABILITIES = -6,
        MORE_MAIN = -7, QUICKSAVE = -8, TOOLS = -9;

    /**
     * Virtual accessibility node ids: 0-18 are controls, NODE_PIE plus a slot index are pie slots,
     * NODE_PIE_CENTER is the dial centre and NODE_TOOL plus an index are editor tools;
     * accessibilityClick and nodeLabel test these ranges from the top down.
     */
    private static final int NODE_PIE = 100, NODE_PIE_CENTER = 120, NODE_TOOL = 200;

    /**
     * Bit 21 of weaponSlots, set while the engine's weapon picker is open; picker confirm and
     * cancel calls are sent only while it is set.
     */
    private static final int PICKER_ACTIVE = 2097152;

    /**
     * How long the weapon control must be held, without moving past touch slop, before weaponHold
     * opens the picker.
     */
    private static final long PICK_HOLD_MS = 300L;

    /**
     * Values of pieKind and the kind argument of openPie and pieItems.
     */
    private static final int PIE_ACTIONS = 0, PIE_ABILITIES = 1, PIE_TOOLS = 2;

    /**
     * Pie codes at or below this value wrap a control id as PIE_CONTROL - id; for example control
     * 9 becomes -109, which cannot collide with the local codes -1 to -9.
     */
    private static final int PIE_CONTROL = -100;

    /**
     * Window in which a second Reset tap confirms the layout reset; drawTools shows the Reset pill
     * as active until it ends.
     */
    private static final long RESET_CONFIRM_MS = 3000L;

    /**
     * A scores press released within this many milliseconds toggles the scores latch instead of
     * only releasing the held bit.
     */
    private static final long SCORES_TAP_MS = 300L;

    /**
     * Indices into tools, in the order tool() dispatches and toolLabel() names them.
     */
    private static final int TOOL_DONE = 0, TOOL_RESET = 1, TOOL_BUTTONS = 2, TOOL_CANCEL = 3;

    private static final int VEHICLE_DEPLOY = 1, VEHICLE_DEPLOYED = 2, VEHICLE_SEAT_JUMP = 4,
        VEHICLE_LOOK_STEER = 8;

    /**
     * A vitals press held this long opens the actions pie; an earlier release sends the gauge tap
     * instead.
     */
    private static final long VITALS_HOLD_MS = 320L;

    /**
     * Slot 0 of each table stays null, so an empty image code draws nothing, because drawIosSprite
     * returns on a null name.
     */
    private static final String[] IOS_WEAPON_SPRITES = iosEquipmentSprites("weapon_", 16);

    private static final String[] IOS_ABILITY_SPRITES = iosEquipmentSprites("ability_", 32);


    /**
     * Shared anti-aliased paint for the classic controls, text, pie and editor; each draw helper
     * sets its own style, colour and size, because whatever the previous helper left behind
     * persists.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * safe is the union of system-bar and cutout insets and bounds the classic layout; cutoutSafe
     * holds only the cutout insets and bounds the sprite layout in iosPlace.
     */
    private final Rect safe = new Rect(), cutoutSafe = new Rect();

    /**
     * Two-row weapon and ability strip with a pull tab, used only by scheme 1 (see
     * inventoryBarVisible).
     */
    private final InventoryBar inventoryBar = new InventoryBar();

    /**
     * Display density, read in reloadSettings; every dp size in this view is multiplied by it.
     */
    private float dp;


    /**
     * Per-control arrays indexed by id 0-18. controlX, controlY and controlR are the centre and
     * radius in pixels from the last layout; customX and customY are user positions as 0-1
     * fractions of the safe area, NaN when the default anchor is used.
     */
    private final float[] controlX, controlY, controlR, customX, customY;

    /**
     * 0, 1 or 2; stored values outside that range fall back to 1, and 2, like a static stick,
     * makes the classic stick claim its area in occupied.
     */
    private int stickVisibility = 1;

    private boolean showWeaponBar = true, touchAimAssist;

    /**
     * Whether each control was placed by the last buildLayout; hit testing, drawing and the
     * accessibility tree consider only shown controls.
     */
    private final boolean[] shown;

    /**
     * customSize is a size in dp, 0 for the default; customDisplay is a bit set (1 on screen, 2 in
     * the radial menu), -1 to use the default from displayMode.
     */
    private final int[] customSize, customDisplay;

    /**
     * Rectangles as left, top, right, bottom: occupied collects placed controls and reserved the
     * HUD areas to keep clear; both are cleared at the start of each buildLayout and then grow as
     * controls are placed.
     */
    private final ArrayList<float[]> occupied = new ArrayList<>(), reserved = new ArrayList<>();

    /**
     * Slots for local-action presses held until release: utility holds the control id, -1 when
     * free, and utilityIds the owning pointer; when all ten are busy a further press is not
     * tracked and its release does nothing.
     */
    private final int[] utility = new int[10], utilityIds = new int[10];

    // layoutScale is fitted down for short touch surfaces; opacity is the touch layer opacity.
    private float scale = 1f, layoutScale = 1f, opacity = 0.65f, sensitivity = 0.22f, gyroSensitivity = 1f,
        uiScale = 1f;

    /**
     * invertY and the touch flags come from reloadSettings; vitalsControl makes a gauge tap send
     * the first-aid pulse.
     */
    private boolean invertY, vitalsControl = true, touchEnabled = true, showUse = true, touchPrompts = true;

    /**
     * 0 to 3; 1 is the classic layout with the inventory bar, 2 and 3 select the sprite layout,
     * with 3 using pad 1.
     */
    private int touchScheme = 1;

    /**
     * Clamped to 0-1; below 1, haptic and weaponTick play their own one-shots at a proportional
     * amplitude instead of the platform feedback.
     */
    private float hapticStrength = 1f;
    private boolean hapticOn = true;

    private boolean iosNextHeld;

    /**
     * Scale passed to IosTouchLayout.scaleForDensity, clamped to 0.5-2 in reloadSettings.
     */
    private float iosUiScale = 1f;

    /**
     * Four floats (left, top, right, bottom) per sprite button, rebuilt by iosPlace on every touch
     * and draw.
     */
    private float[] iosRects = new float[0];
    /**
     * Pointer id per tracked sprite-layout finger, -1 when free. iosHits holds the button index at
     * the same slot, -1 for a look drag, and iosSwitchOnRelease whether releasing that finger
     * switches hands.
     */
    private final int[] iosIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    private final int[] iosHits = {-1, -1, -1, -1, -1, -1, -1, -1};
    private final boolean[] iosSwitchOnRelease = new boolean[8];
    /**
     * Pointer holding the next-weapon button; only one such press is tracked at a time.
     */
    private int iosNextId = -1;
    /**
     * iosSelectorRow is 0 for weapons and 1 for abilities; iosSelectorItems packs three five-bit
     * image codes, slot 0 lowest; iosSelectorSelected is the slot under the finger or -1.
     */
    private int iosSelectorSelected = -1, iosSelectorRow, iosSelectorItems;
    /** iOS-style weapon/ability selector panel. */
    private boolean iosSelectorOpen;
    /**
     * Three rectangles of four floats, one per selector slot, taken from IosTouchLayout.selector.
     */
    private float[] iosSelectorRects = new float[12];
    /**
     * Posted 100 ms after a next-weapon press; see the constructor for what it does.
     */
    private final Runnable iosNextHold;
    /**
     * Decoded sprites by name; a failed lookup is stored as null so the asset is opened only once.
     */
    private final HashMap<String, Bitmap> iosSprites = new HashMap<>();
    private final RectF iosSpriteRect = new RectF();
    private final Paint iosPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Set by everything that can move a control; onDraw, draw, hit, editTouch and the
     * accessibility provider rebuild before they read controlX, controlY or controlR.
     */
    private boolean layoutDirty = true;
    /**
     * Virtual node ids for screen-reader focus and hover, -1 for none.
     */
    private int accessibilityFocus = -1, hovered = -1;

    /**
     * Pinch resize state: pinchSpan is the finger distance when the second finger landed and
     * pinchSize the button size in dp at that moment.
     */
    private float pinchSpan, pinchSize;
    private int pinchId = -1;

    /**
     * toolPressed is an index into tools, negative when no pill is pressed.
     */
    private int toolId = -1, toolPressed = -1, editId = -1, editControl = -1;
    /**
     * Four editor pill rectangles as left, top, right, bottom, filled by buildTools; each entry is
     * null until the editor first lays out.
     */
    private final float[][] tools = new float[4][];

    /** Whether the layout editor is open. */
    private boolean editing;
    /**
     * Offset from the dragging finger to the control centre, so a grabbed control keeps its
     * position relative to the finger instead of jumping under it.
     */
    private float editDX, editDY;
    /**
     * The open button-options dialog, or null; openButtonOptions opens at most one.
     */
    private AlertDialog editOptions;

    /** Pill artwork: normal, active, pressed. */
    private final Bitmap[] editorButtons = new Bitmap[3];
    private final Rect editorTextBounds = new Rect();
    /**
     * Loaded with the pill bitmaps; non-null means editor labels use it.
     */
    private Typeface editorFont;
    /**
     * Set on the first attempt, so a failed load is not retried on every frame.
     */
    private boolean editorStyleLoaded;

    /**
     * weaponId is the finger on the weapon control; pickerRow is the picker row last sent (0 or
     * 1), -1 for the neutral band.
     */
    private int weaponId = -1, pickerRow = -1;
    /**
     * weaponX and weaponY are the press point, the reference for swipes and picker steps;
     * weaponLastX and weaponLastY the latest position, used when the picker opens later.
     */
    private float weaponX, weaponY, weaponLastX, weaponLastY;
    /**
     * weaponSwiped records that at least one swipe step was taken, which cancels the tap pulse on
     * release.
     */
    private boolean weaponPicker, weaponSwiped;
    /** weaponSlots is the packed weapon state; bits 23-26 hold the equipped weapon image. */
    private int weaponSlots, weaponSwipe, pickerStep;
    /**
     * Posted PICK_HOLD_MS after a weapon press and removed once the finger moves past touch slop.
     */
    private final Runnable weaponHold;

    /**
     * Ammo counter press: finger, press point and event time; the time is reused if the press
     * turns into a stick drag.
     */
    private int ammoId = -1;
    private float ammoX, ammoY;
    private long ammoTime;
    private final Runnable ammoHold;

    /**
     * Centre-screen press used for use (tap) and hack (hold); centerContext is the context at the
     * press, which must still hold when the hold or tap fires.
     */
    private int centerId = -1;
    private float centerX, centerY;
    private boolean centerHeld;
    private long centerTime, centerContext;
    private final Runnable centerHold;

    /**
     * Weapon-bar scrub: scrubSlots are the available slot codes, scrubStart and scrubIndex index
     * into them, scrubX is the finger x at the start and scrubStep the pixels per slot;
     * scrubButton marks a scrub started from a button, which skips the start haptic and the hint
     * mark.
     */
    private int scrubId = -1;
    private int[] scrubSlots = new int[0];
    private boolean scrubButton;
    private int scrubIndex, scrubStart;
    private float scrubStep, scrubX;

    /**
     * Health-gauge press: finger and press point, used as the pie centre if vitalsHold fires.
     */
    private int vitalsId = -1;
    private float vitalsX, vitalsY;
    private final Runnable vitalsHold;

    /**
     * scoresTime is taken from uptimeMillis, not from the event time, and compared against
     * SCORES_TAP_MS on release.
     */
    private int scoresId = -1;
    private long scoresTime;

    // Selection pie.
    /**
     * pieSelected is negative when no slot is selected.
     */
    private int pieId = -1, pieSelected = -1, pieSource = -1, swallowed = -1;
    /**
     * pieSource is the control that opened the pie, -1 for the health gauge; swallowed is a finger
     * whose remaining moves and release are ignored.
     */
    private int[] pieItems = new int[0];   // item ids, one per slot
    /**
     * pieSticky: the dial stays open for taps; pieDragged: a held-open pie has moved past 12 dp
     * and now selects by direction.
     */
    private boolean pieOpen, pieSticky, pieDragged;
    private int pieKind;      // 1 = ability
    /**
     * pieX and pieY are the clamped dial centre, pieR its radius; pieStartX and pieStartY the
     * unclamped press point that direction selection measures from.
     */
    private float pieX, pieY, pieR, pieStartX, pieStartY;
    /**
     * Title shown while nothing is selected, set once for the first actions pie.
     */
    private String pieHint;

    /**
     * Packed context from nativeTouchContext. Its low two bits are compared throughout: 1 blocks
     * gameplay controls and local mode switching, 2 means playing, 3 is an engine-driven UI,
     * treated as text entry when authoritative.
     */
    private long cursorContext;
    /**
     * authoritative is true when nativeTouchVehicle returns 0 or more; the engine then owns play
     * state, so mode() and the pause control do not change playing locally. focused follows window
     * focus and gates gyro and rumble.
     */
    private boolean playing, authoritative, focused;
    /**
     * High word of nativeTouchDetails; holds the CONTEXT_* flags, the ability image bits and the
     * active-hand and crouch bits.
     */
    private int vehicleFlags;
    /**
     * leftHanded mirrors anchors and movementZone; staticStick pins the stick at its rest
     * rectangle; showMore makes More default to visible.
     */
    private boolean leftHanded, staticStick, showMore;
    /**
     * Rest rectangle of the classic stick, or null outside classic play or when TouchLayout finds
     * no room.
     */
    private float[] classicStick;
    /**
     * profile is profileOverride when positive, otherwise the vehicle value clamped at 0; a change
     * marks the layout dirty.
     */
    private int profile, profileOverride;

    /** Transient context prompt: expires at an uptimeMillis deadline. */
    private String hintText;
    /**
     * Expiry of hintText as an uptimeMillis deadline.
     */
    private long hintUntil;
    /**
     * Bit set of hint flags already shown, loaded from and saved to touchHints.
     */
    private int hintsSeen;

    /**
     * imeRequested: the keyboard was asked for and text entry is on; imeWasVisible: the insets
     * reported the keyboard as showing.
     */
    private boolean imeRequested, imeWasVisible;
    /**
     * Bumped on every keyboard show, hide and new input connection, so a connection created under
     * an older number treats itself as stale.
     */
    private long imeSession;

    /**
     * Optional pause override; when it returns true the pause control does nothing else.
     */
    private BooleanSupplier pauseAction;
    /**
     * Set when this overlay paused locally, so returning to play sends the pause pulse again to
     * resume.
     */
    private boolean pausedByControl;
    /**
     * Opens the additional-settings screen; run after input is released.
     */
    private Runnable settingsAction;
    /**
     * A settings reload is waiting for a quiet moment (see applyPendingSettings).
     */
    private boolean settingsPending;
    /** Until this time a second Reset tap confirms the reset. */
    private long resetDeadline;

    /**
     * contextPoll is the 100 ms heartbeat, uiPoll a per-frame menu poll, hintCheck the prompt
     * scheduler.
     */
    private final Runnable contextPoll, uiPoll, hintCheck;

    /**
     * Snapshots taken by visualState before and after a move batch; onTouchEvent redraws only when
     * they differ.
     */
    private final int[] visualBefore = new int[5], visualAfter = new int[5];

    /**
     * Virtual node tree returned by getAccessibilityNodeProvider.
     */
    private final AccessibilityNodeProvider accessibility;
    /**
     * input handles stick, look and held buttons during play; uiInput handles engine-drawn menus.
     */
    private final TouchInput input;
    private final UiTouchInput uiInput;

    /**
     * sensors and vibrator can be null on a device without those services.
     */
    private final SensorManager sensors;
    private final Sensor gyro;
    private Vibrator vibrator;
    /**
     * gyroActive: the current state wants gyro look; gyroListening: the listener is registered.
     * They differ when there is no gyroscope or registration fails.
     */
    private boolean gyroActive, gyroListening;
    /**
     * 0 to 4, the scheme passed to gyroWanted; 0 never listens.
     */
    private int gyroMode;
    /**
     * Mirrors the engine's rumble onto the one vibrator every 40 ms while attached; startRumble
     * begins it and onDetachedFromWindow removes it.
     */
    private final Runnable rumblePoll = new Runnable() {
        @Override
        public void run() {
            // Turning haptics off stops the vibration and ends polling, because this early return
            // skips the repost.
            if (!hapticOn || hapticStrength <= 0f) {
                rumbleStop();
                return;
            }
            if (focused && vibrator != null) {
                // nativeRumble packs two 16-bit motor levels and the stronger drives the vibrator;
                // for example 0x40000000 gives high 0x4000 and low 0, so level 16384 and, at
                // strength 1, amplitude round(16384 / 65535 * 255) = 64.
                int rumble = GameActivity.nativeRumble();
                int level = Math.max(rumble >>> 16 & 0xffff, rumble & 0xffff);
                if (level > 0 && vibrator.hasVibrator()) {
                    int amplitude = Math.max(1,
                        Math.min(255, Math.round(level / 65535f * 255f * hapticStrength)));
                    long now = SystemClock.uptimeMillis();
                    // Renew the one-shot before it runs out or when the strength changes.
                    if (!rumbleActive || amplitude != rumbleAmplitude || now + 200L >= rumbleUntil) {
                        try {
                            // A one-second one-shot is renewed only when its amplitude changes or
                            // less than 200 ms of it remains, about every 800 ms at a steady
                            // level, instead of restarting on each 40 ms tick.
                            vibrator.vibrate(VibrationEffect.createOneShot(1000L, amplitude));
                            rumbleActive = true;
                            rumbleAmplitude = amplitude;
                            rumbleUntil = now + 1000L;
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                else if (rumbleActive) {
                    // Level 0 or no vibrator ends an active buzz at once instead of letting the
                    // last one-shot run out.
                    rumbleStop();
                }
            }
            // Keeps polling while unfocused, but then does nothing until focus returns.
            postDelayed(this, 40L);
        }
    };
    /**
     * Set by requestLayoutEditor; syncContext and mode() open the editor once the context reaches
     * play without a cinematic flag.
     */
    private boolean layoutPending;
    private int bottomGestureInset; // system gesture inset at the bottom edge
    private boolean rumbleActive;
    private int rumbleAmplitude;
    private long rumbleUntil;

    /**
     * menuId is the finger driving a menu; sensorRotation is the display rotation of the last gyro
     * sample, -1 before the first.
     */
    private int menuId = -1, sensorRotation = -1;
    /**
     * Timestamp of the last gyro sample in nanoseconds; 0 means no reference, so the next sample
     * only primes it.
     */
    private long sensorTime;

    /**
     * Builds every runnable and both input sinks before reloadSettings, which already calls input,
     * uiInput and readDetails.
     */
    GameControls(Context context) {
        super(context);
        // Nineteen controls, ids 0-18; the control loops elsewhere use the same count.
        int count = 19;
        controlX = new float[count];
        controlY = new float[count];
        controlR = new float[count];
        customX = new float[count];
        customY = new float[count];
        shown = new boolean[count];
        customSize = new int[count];
        customDisplay = new int[count];
        // Opens the selector 100 ms into a next-weapon press, but only if that press is still
        // tracked, play and the sprite scheme are still on, and the engine context has not changed
        // since.
        iosNextHold = () -> {
            if (iosNextId >= 0 && iosScheme() && playing && !editing
                && cursorContext == GameActivity.nativeTouchContext()) {
                iosNextHeld = true;
                // Row 1 lists abilities when the second hand is active, row 0 weapons.
                iosSelectorRow = (vehicleFlags & IOS_ACTIVE_PLASMID) != 0 ? 1 : 0;
                // Each selector row holds its choices in one 32-bit half.
                iosSelectorItems = (int) (GameActivity.nativeTouchIosChoices() >>> iosSelectorRow * 32);
                // With no choices the press still counts as held, so its release sends neither a
                // choice nor the next-weapon tap.
                iosSelectorOpen = iosSelectorItems != 0;
                iosSelectorRects = IosTouchLayout.selector(iosRects);
                invalidate();
            }
        };
        // Marks a still centre press as held after CENTER_HOLD_MS and, when hacking is offered,
        // pulses the hack bit once; vehicleFlags bits 0xc0 (RESCUE or HARVEST) block the hold
        // entirely.
        centerHold = new Runnable() {
            @Override
            public void run() {
                if (centerId >= 0 && playing && !editing && centerContext == cursorContext
                    && cursorContext == GameActivity.nativeTouchContext()
                    && (vehicleFlags & 0xc0) == 0) {
                    centerHeld = true;
                    if ((vehicleFlags & CONTEXT_HACK) != 0) {
                        GameControls.this.input.pulse(33554432);
                        haptic(HapticFeedbackConstants.LONG_PRESS);
                    }
                }
            }
        };
        // After 320 ms on the ammo counter without moving, pulses bit 524288 once, the bit
        // pieLabel names as the next ammo type, and swallows the finger so its moves and release
        // do nothing more.
        ammoHold = new Runnable() {
            @Override
            public void run() {
                if (ammoId >= 0 && playing && !editing) {
                    GameControls.this.input.pulse(524288);
                    swallowed = ammoId;
                    ammoId = -1;
                    haptic(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        };
        // Started on attach and reposted every 100 ms. Keeps the engine context current, applies
        // deferred settings, and hides the inventory bar or refreshes its contents while open.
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
                // Reposting only at the end means a slow engine call delays the next poll instead
                // of stacking runs.
                postDelayed(this, 100L);
            }
        };
        // Runs once per animation frame while uiInput reports polling; uiDown starts it and
        // releaseInput removes it.
        uiPoll = new Runnable() {
            @Override
            public void run() {
                syncContext();
                GameControls.this.uiInput.poll();
                if (GameControls.this.uiInput.polling()) {
                    postOnAnimation(this);
                }
            }
        };
        // Opens the picker unless the weapon finger has lifted or the picker is already open.
        weaponHold = new Runnable() {
            @Override
            public void run() {
                if (weaponId >= 0 && !weaponPicker) {
                    startPicker();
                }
            }
        };
        // Posted after context and hand changes; offerHint reschedules it while hints remain.
        hintCheck = new Runnable() {
            @Override
            public void run() {
                offerHint();
            }
        };
        // A held health gauge becomes the actions pie centred on the press; clearing vitalsId
        // first keeps the later release from also sending the gauge tap.
        vitalsHold = new Runnable() {
            @Override
            public void run() {
                if (vitalsId >= 0 && playing && !editing) {
                    int pointer = vitalsId;
                    vitalsId = -1;
                    haptic(HapticFeedbackConstants.LONG_PRESS);
                    openPie(pointer, vitalsX, vitalsY, PIE_ACTIONS, -1);
                    markHint(HINT_VITALS);
                }
            }
        };
        // Publishes each shown control, editor tool or pie slot as a virtual button so screen
        // readers can find, focus and click it; node ids follow the NODE_* ranges.
        accessibility = new AccessibilityNodeProvider() {
            @Override
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int node) {
                // Rebuilds a dirty layout first so the children and their bounds match what is
                // drawn.
                prepareClassicLayout();
                // The host node lists the pie slots and centre while the pie is open, otherwise
                // the shown controls plus, in the editor, the tool pills.
                if (node == View.NO_ID) {
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(GameControls.this);
                    onInitializeAccessibilityNodeInfo(info);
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
                // Nodes that vanished since the tree was built, such as a hidden control or a
                // closed pie, return null.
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
                // nodeBounds gives view-local coordinates; offsetting by the view's screen
                // position yields the screen bounds.
                int[] location = new int[2];
                getLocationOnScreen(location);
                bounds.offset(location[0], location[1]);
                info.setBoundsInScreen(bounds);
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
                info.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                info.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
                return info;
            }

            @Override
            public boolean performAction(int node, int action, Bundle arguments) {
                // Only click and accessibility focus changes are handled; any other action is
                // refused.
                if (!nodeValid(node)) {
                    return false;
                }
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    accessibilityClick(node);
                    return true;
                }
                if (action != AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                    && action != AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                    return false;
                }
                boolean focus = action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS;
                // Focus is tracked here so the next createAccessibilityNodeInfo reports it, and an
                // event is sent for the node.
                accessibilityFocus = focus ? node : -1;
                accessibilityEvent(node, focus ? AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                    : AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
        };
        // Focusable in touch mode so requestFocus in showKeyboard can succeed and the view
        // receives key input.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Marks all ten utility slots free.
        Arrays.fill(utility, -1);
        // TouchInput reports look, stick and buttons through this sink. A false return from a
        // native touch call is treated as a refusal in this context, so all input is cancelled and
        // the context re-read.
        input = new TouchInput(new TouchInput.Sink() {
            @Override
            public void gyroLook(float x, float y, float dx, float dy, int buttons) {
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
        // Menu input sink; pointer positions are normalised to 0-1 of the view before reaching the
        // engine, and every call carries cursorContext.
        uiInput = new UiTouchInput(new UiTouchInput.Sink() {
            @Override
            public boolean begin(float x, float y) {
                // begin only starts a menu gesture when the cursor move and the engine's begin
                // call both succeed.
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
        // The gyroscope stays null without sensors or the hardware, and updateGyro then never
        // registers a listener.
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = context.getSystemService(Vibrator.class);
        gyro = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Reads preferences, configures both input paths and reads the engine state once; the
        // layout itself is deferred to the first draw.
        reloadSettings();
    }

    /**
     * Performs a click without any pointer gesture. Tool and pie nodes act directly; in the editor
     * a control opens its options dialog; in play the control's action code decides between
     * opening a pie, a pulse, a toggle or a local action.
     */
    private void accessibilityClick(int node) {
        if (node >= NODE_TOOL) {
            tool(node - NODE_TOOL);
        }
        else if (node == NODE_PIE_CENTER) {
            closePie();
        }
        else if (node >= NODE_PIE) {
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
            else if (action == ABILITIES) {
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
            // A pie opened this way has no finger, so it is made sticky and waits for further
            // clicks.
            if (pieOpen) pieSticky = true;
        }
        invalidate();
    }

    /**
     * Sends an event for a virtual node only while the view is attached and the node still exists;
     * id -1 sends nothing.
     */
    private void accessibilityEvent(int id, int eventType) {
        if (id >= 0 && getParent() != null && nodeValid(id)) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            event.setSource(this, id);
            event.setPackageName(getContext().getPackageName());
            event.setContentDescription(nodeLabel(id));
            getParent().requestSendAccessibilityEvent(this, event);
        }
    }

    /**
     * Longer spoken labels for three controls; every other id reuses the on-screen label.
     */
    private String accessibilityLabel(int id) {
        switch (id) {
            case 5:
                return text("Tap to reload, swipe to cycle, hold to select a weapon or plasmid",
                        "\u041a\u0430\u0441\u0430\u043d\u0438\u0435 \u2014 \u043f\u0435\u0440\u0435\u0437\u0430\u0440\u044f\u0434\u043a\u0430, \u0441\u043c\u0430\u0445\u0438\u0432\u0430\u043d\u0438\u0435 \u2014 \u0441\u043c\u0435\u043d\u0430, \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 \u2014 \u0432\u044b\u0431\u043e\u0440 \u043e\u0440\u0443\u0436\u0438\u044f \u0438\u043b\u0438 \u043f\u043b\u0430\u0437\u043c\u0438\u0434\u0430");
            case 7:
                return text("More actions", "\u0415\u0449\u0451 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f");
            case 9:
                return text("Quick save (F8)",
                        "\u0411\u044b\u0441\u0442\u0440\u043e\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 (F8)");
            default:
                return label(id);
        }
    }

    // Positive values are input bits; negative values are local actions.
    private int action(int id) {
        // Controls 0 and 13 share bit 1, so both fire buttons drive the same input. Ids without a
        // case, such as 6, map to 0, which editable() treats as no control.
        switch (id) {
            case 0:
            case 13:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            case 4:
                return 16;
            case 5:
                return WEAPON;
            case 7:
                return MORE;
            case 8:
                return 128;
            case 9:
                return 256;
            case 10:
                return SETTINGS;
            case 11:
                return KEYBOARD;
            case 12:
                return MODE;
            case 14:
                return 2097152;
            case 15:
                return 2048;
            case 16:
                return 67108864;
            case 17:
                return 8388608;
            case 18:
                return 33554432;
            default:
                return 0;
        }
    }

    /**
     * Runs a control's local action: called from pointerUp when a utility press is released inside
     * its control, from accessibilityClick, and from pieSelect for pause.
     */
    private void activate(int id) {
        switch (action(id)) {
            case QUICKSAVE:
                release();
                input.pulse(256);
                break;
            case KEYBOARD:
                showKeyboard();
                break;
            case SETTINGS:
                release();
                if (settingsAction != null) {
                    settingsAction.run();
                }
                break;
            case MODE:
                mode(!playing);
                break;
            // An installed pauseAction returning true takes over entirely; otherwise input is
            // released before the pause pulse so nothing stays held under the pause screen.
            case 128:
                if (pauseAction != null && pauseAction.getAsBoolean()) {
                    break;
                }
                release();
                input.pulse(128);
                // Without an engine that reports its own state, the overlay drops to menu mode
                // itself and remembers to resume with the same pulse.
                if (!authoritative) {
                    playing = false;
                    pausedByControl = true;
                    layoutDirty = true;
                }
                updateGyro();
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * The context is assumed to be the GameActivity that created this view.
     */
    private GameActivity activity() {
        return (GameActivity) getContext();
    }

    /**
     * Hit box of the ammo counter in a 720-unit stage scaled to the view height. On a 1440 px tall
     * view unit is 2, so with uiScale 1 the classic box spans x 16-420 and y 1160-1416.
     */
    private boolean ammoHit(float x, float y) {
        // Only while a non-melee item is held in play; otherwise the touch falls through to the
        // next handler.
        if (!playing || editing || (weaponSlots & HANDS_HOLDING) == 0 || (weaponSlots & HANDS_MELEE) != 0) {
            return false;
        }
        float unit = getHeight() / 720.0F;
        // In the sprite scheme the counter sits in the top-right corner instead.
        if (iosScheme()) {
            float margin = unit * 8.0F;
            return x >= getWidth() - uiScale * 260.0F * unit && x <= getWidth() - margin
                    && y >= margin && y <= (uiScale * 140.0F + 8.0F) * unit;
        }
        return x >= 8.0F * unit && x <= uiScale * 210.0F * unit && y >= ammoHudTop()
                && y <= getHeight() - unit * 12.0F;
    }

    /**
     * Top edge of the classic ammo HUD: 140 stage units above the bottom, scaled by uiScale.
     */
    private float ammoHudTop() {
        return getHeight() - uiScale * 140.0F * getHeight() / 720.0F;
    }

    /**
     * reloadSettings releases all input, so a reload waits until nothing is in progress: no
     * editor, no engine text UI, no menu finger, no contact and no keyboard request; contextPoll
     * retries every 100 ms.
     */
    private void applyPendingSettings() {
        if (settingsPending && !editing && (cursorContext & 3L) != 3L && menuId < 0 && !input.hasContacts()
                && !imeRequested) {
            reloadSettings();
        }
    }

    /**
     * A control may appear in the actions pie when its radial bit is set, it is not More, and the
     * same gameplay and hand rules that gate it on screen pass.
     */
    private boolean availableInRadial(int id) {
        return inRadial(id) && id != 7 && editable(id) && gameplayAllows(id) && handsAllow(id);
    }

    /**
     * First visibility gate, before the hand check. In the editor every editable control but pause
     * is shown; in play settings (10) and mode (12) need a non-authoritative engine outside
     * context 1, the keyboard (11) needs a live text UI, and the rest need gameplayAllows and the
     * on-screen bit.
     */
    private boolean baseVisible(int id) {
        if (editing) {
            return editable(id) && id != 8;
        }
        if (id == 11) return textUi(cursorContext);
        if (id != 10 && id != 12) {
            return editable(id) && gameplayAllows(id) && (displayMode(id) & 1) != 0;
        }
        return !authoritative && (cursorContext & 3L) != 1L;
    }

    /**
     * Places the classic controls. Pause goes to its fixed corner first, then up to four passes
     * over TouchLayout.ORDER place user-positioned controls before default ones and, in the
     * editor, hidden controls last. A default control that finds no free spot is left unshown, and
     * the editor toolbar is rebuilt too.
     */
    private void buildLayout() {
        layoutDirty = false;
        occupied.clear();
        reserved.clear();
        // Height is given in dp so the fitted scale does not depend on density.
        layoutScale = TouchLayout.fitScale(scale, height() / dp);
        boolean active = editing || playing;
        // HUD reservations and the cluster shift apply only in play or the editor; on menus
        // controls may sit anywhere.
        if (active) {
            TouchLayout.reserveHud(0.0F, 0.0F, getWidth(), getHeight(), uiScale, hudClearStage(), reserved);
        }
        // Edges of the safe area in pixels, shared by every placement below.
        float left = safe.left;
        float top = safe.top;
        float right = getWidth() - safe.right;
        float bottom = getHeight() - safe.bottom;
        float shiftX = 0.0F;
        float shiftY = 0.0F;
        if (active) {
            // Collects default-anchor boxes of the visible clustered controls so TouchLayout can
            // move the whole group off reserved areas with one shift.
            ArrayList<float[]> cluster = new ArrayList<>();
            boolean customized = false;
            for (int id : TouchLayout.CLUSTER) {
                if (baseVisible(id) && (displayMode(id) & 1) != 0) {
                    customized |= !Float.isNaN(customX[id]) || customSize[id] != 0;
                    float size = buttonSize(id);
                    float[] anchor = TouchLayout.anchor(id, left, top, right, bottom, dp, layoutScale, leftHanded);
                    float half = size * 0.5F;
                    cluster.add(new float[]{anchor[0] - half, anchor[1] - half, anchor[0] + half, anchor[1] + half});
                }
            }
            // A cluster with any user-placed or resized control is not shifted.
            float[] shift = customized ? null
                    : TouchLayout.clusterShift(cluster, left, top, right, bottom, reserved, dp * 4.0F, dp * 4.0F,
                            leftHanded);
            // A null shift, from a customised cluster or when TouchLayout returns none, leaves the
            // group at its anchors.
            if (shift != null) {
                shiftX = shift[0];
                shiftY = shift[1];
            }
        }
        // Pause uses a fixed corner, checked against nothing, and is skipped by the passes below.
        shown[8] = visible(8);
        if (shown[8]) {
            float[] rect = TouchLayout.pauseCorner(dp);
            occupied.add(rect);
            controlX[8] = (rect[0] + rect[2]) * 0.5F;
            controlY[8] = (rect[1] + rect[3]) * 0.5F;
            controlR[8] = (rect[2] - rect[0]) * 0.5F;
        }
        // Custom positions are placed before default ones; in the editor, hidden
        // controls get two further passes after the displayed ones.
        for (int pass = 0; pass < (editing ? 4 : 2); pass++) {
            for (int id : TouchLayout.ORDER) {
                if (id == 8) {
                    continue;
                }
                boolean custom = active && !Float.isNaN(customX[id]);
                boolean hidden = editing && (displayMode(id) & 1) == 0;
                // Pass 0 places custom displayed controls, pass 1 default displayed ones, pass 2
                // custom hidden ones and pass 3 default hidden ones; outside play and the editor
                // no control counts as custom, so all land in pass 1.
                if (hidden != (pass >= 2) || custom != (pass % 2 == 0)) {
                    continue;
                }
                shown[id] = visible(id);
                if (!shown[id]) {
                    continue;
                }
                float size = buttonSize(id);
                float[] anchor = TouchLayout.anchor(id, left, top, right, bottom, dp, layoutScale, leftHanded);
                // Custom fractions are of the safe width and height; mirrored controls flip x for
                // left-handed play, so customX 0.2 on a 1000 px safe width with no left inset
                // lands at x 800 when left-handed.
                if (custom) {
                    anchor[0] = left + (leftHanded && TouchLayout.mirrored(id) ? 1.0F - customX[id] : customX[id])
                            * width();
                    anchor[1] = customY[id] * height() + top;
                } else if (TouchLayout.clustered(id)) {
                    anchor[0] += shiftX;
                    anchor[1] += shiftY;
                }
                float[] rect;
                // Custom controls are only kept inside the safe area and may overlap others;
                // default ones keep a 4 dp gap from everything in occupied and, while active,
                // reserved.
                if (custom) {
                    rect = TouchLayout.place(anchor[0], anchor[1], size, left, top, right, bottom, dp * 4.0F, 0.0F,
                            null, null);
                } else {
                    rect = TouchLayout.place(anchor[0], anchor[1], size, left, top, right, bottom, dp * 4.0F,
                            dp * 4.0F, occupied, active ? reserved : null);
                }
                // A control that cannot be placed stays out of hit tests, drawing and the
                // accessibility tree until the next build.
                if (rect == null) {
                    shown[id] = false;
                } else {
                    occupied.add(rect);
                    controlX[id] = (rect[0] + rect[2]) * 0.5F;
                    controlY[id] = (rect[1] + rect[3]) * 0.5F;
                    // The radius is half the requested size, not of the returned rectangle.
                    controlR[id] = size * 0.5F;
                }
            }
        }
        if (editing) {
            buildTools();
        }
    }

    /**
     * Lays out the editor pills in one centred row 10 dp below the safe top. Each is at least 96
     * dp or the label width plus 40 dp, whichever is larger, but no more than an equal share of
     * the width after five gaps; total starts at -gap so four pills add three gaps.
     */
    private void buildTools() {
        paint.setTextSize(dp * 14.0F);
        float gap = dp * 10.0F;
        float toolHeight = dp * 40.0F;
        float total = -gap;
        float[] widths = new float[tools.length];
        // With a 1000 px safe width and dp 1, the share is (1000 - 5 * 10) / 4 = 237.5 px.
        float maxWidth = (width() - (tools.length + 1) * gap) / tools.length;
        for (int i = 0; i < tools.length; i++) {
            widths[i] = Math.min(maxWidth, Math.max(dp * 96.0F, paint.measureText(toolLabel(i)) + dp * 40.0F));
            total += widths[i] + gap;
        }
        float x = safe.left + (width() - total) * 0.5F;
        float y = safe.top + dp * 10.0F;
        for (int i = 0; i < tools.length; i++) {
            tools[i] = new float[]{x, y, widths[i] + x, y + toolHeight};
            x += widths[i] + gap;
        }
    }

    /**
     * Default size comes from TouchLayout at layoutScale. A custom size is capped at the smaller
     * safe side minus 8 dp, the cap never below 44 dp: at dp 2 a 200 dp button on a 300 px tall
     * safe area becomes min(400, max(88, 284)) = 284 px.
     */
    private float buttonSize(int id) {
        if (customSize[id] == 0) {
            return TouchLayout.size(id, dp, layoutScale);
        }
        return Math.min(customSize[id] * dp, Math.max(dp * 44.0F, Math.min(width(), height()) - dp * 8.0F));
    }

    /**
     * Four camera counts per unit; gyro deltas and the touch look sensitivity both pass through
     * here.
     */
    static float cameraCounts(float value) {
        return value * 4.0F;
    }

    /**
     * Abandons the weapon gesture: an open engine picker gets cancel code 7, and the finger's
     * stick and contact are released.
     */
    private void cancelWeapon() {
        removeCallbacks(weaponHold);
        if (weaponPicker && (weaponSlots & PICKER_ACTIVE) != 0) {
            GameActivity.nativeTouchWeapon(7, 15, cursorContext);
        }
        if (weaponId >= 0) {
            input.stick(0.0F, 0.0F);
            input.up(weaponId, weaponX, weaponY);
        }
        weaponId = -1;
        weaponPicker = false;
        invalidate();
    }

    /**
     * If min exceeds max the result is min, since max is applied first; openPie relies on the
     * explicit max() bound for the same reason.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Forgets every sprite-layout finger and closes the selector, so no stale slot keeps a button
     * drawn as pressed.
     */
    private void clearIosPointers() {
        removeCallbacks(iosNextHold);
        iosNextId = -1;
        iosSelectorOpen = false;
        iosNextHeld = false;
        iosSelectorSelected = -1;
        for (int i = 0; i < iosIds.length; i++) {
            iosHits[i] = -1;
            iosIds[i] = -1;
            iosSwitchOnRelease[i] = false;
        }
    }

    /**
     * Clears the pie and its finger; pieSticky and pieItems stay as they were until the next
     * openPie.
     */
    private void closePie() {
        if (!pieOpen) return;
        pieOpen = false;
        pieId = -1;
        pieSelected = -1;
        pieSource = -1;
        invalidate();
    }

    private boolean deploys() {
        return !editing && profile != 0 && (vehicleFlags & VEHICLE_DEPLOY) != 0;
    }

    /**
     * A stored mode wins. Otherwise a control defaults to on screen, plus the radial bit when
     * TouchLayout lists it there; control 13, More without touchMore, and Use without touchUse
     * default to 0, neither.
     */
    private int displayMode(int id) {
        if (customDisplay[id] >= 0) {
            return customDisplay[id];
        }
        if (id != 13 && (id != 7 || showMore) && (id != 4 || showUse)) {
            return (TouchLayout.defaultRadial(id) ? 2 : 0) | 1;
        }
        return 0;
    }

    /**
     * Saves the finger position as a 0-1 fraction of the safe area, clamped so a drag past an edge
     * pins the control there; mirrored controls are stored in right-handed form, matching
     * buildLayout.
     */
    private void dragTo(int id, float x, float y) {
        if (id < 0) {
            return;
        }
        float relX = clamp((x - safe.left) / width(), 0.0F, 1.0F);
        float relY = clamp((y - safe.top) / height(), 0.0F, 1.0F);
        customX[id] = leftHanded && TouchLayout.mirrored(id) ? 1.0F - relX : relX;
        customY[id] = relY;
        layoutDirty = true;
    }

    /**
     * Draws the floating movement stick: a ring at the live anchor while moving, otherwise at the
     * rest rectangle, and a knob offset by the stick vector at 62% of the radius, with y negated
     * because screen y grows downward.
     */
    private void drawClassicStick(Canvas canvas) {
        if (!playing || !touchEnabled || editing || pieOpen || (vehicleFlags & CONTEXT_CINEMATIC) != 0) {
            return;
        }
        boolean moving = input.moving();
        float stickAlpha = TouchLayout.stickAlpha(stickVisibility, moving, opacity);
        // Nothing is drawn when the stick alpha is 0, or when the stick is idle and has no rest
        // rectangle.
        if (!(stickAlpha != 0.0F && (moving || classicStick != null))) {
            return;
        }
        float radius = scale * 60.0F * dp;
        // A static stick, or an idle one, uses the rest rectangle's radius instead of the
        // configured size.
        if (classicStick != null && (staticStick || !moving)) {
            radius = (classicStick[2] - classicStick[0]) * 0.5F;
        }
        // classicStick is non-null on the idle path, because the early return above covers idle
        // with no rest rectangle.
        float anchorX = moving ? input.anchorX() : (classicStick[0] + classicStick[2]) * 0.5F;
        float anchorY = moving ? input.anchorY() : (classicStick[1] + classicStick[3]) * 0.5F;
        paint.setColor(0xFFE7D5AB);
        paint.setAlpha(Math.round(stickAlpha * 255.0F));
        paint.setStrokeWidth(dp * 2.0F);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(anchorX, anchorY, radius, paint);
        if (moving) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(anchorX + input.moveX() * radius * 0.62F, anchorY - input.moveY() * radius * 0.62F,
                    radius * 0.34F, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // Restores full alpha so later users of the shared paint are not left translucent.
        paint.setAlpha(255);
    }

    /**
     * Draws one round control: a glow when pressed, a dark disc at the touch opacity, a light
     * ring, the icon, and for scores a latch dot. Controls 15 and up also get a caption below them
     * in play.
     */
    private void drawControl(Canvas canvas, int id) {
        float x = controlX[id];
        float y = controlY[id];
        float radius = controlR[id];
        // Captions for the context buttons (15-18) are drawn in play only; the editor draws
        // captions for all controls separately.
        if (!editing && id >= 15) {
            drawText(canvas, label(id), x, dp * 10.0F + (y + radius), dp * 11.0F, dp * 110.0F, -1);
        }
        boolean pressed = pressed(id);
        float alpha;
        // Pressed controls, and all controls in the editor, use at least 0.82 opacity; editor
        // controls hidden from the screen are halved so they read as disabled.
        if (!pressed && !editing) {
            alpha = opacity;
        } else {
            alpha = Math.max(0.82F, opacity);
        }
        if (editing && !pressed && (displayMode(id) & 1) == 0) {
            alpha *= 0.5F;
        }
        paint.setStyle(Paint.Style.FILL);
        if (pressed) {
            paint.setColor(0x55FFAE42);
            canvas.drawCircle(x, y, dp * 3.0F + radius, paint);
        }
        // Alpha goes in the top byte: opacity 0.65 gives (int) 165.75 = 165, 0xA5, over RGB
        // 0x12161c; the ring uses 110 * alpha, about 71.
        paint.setColor((int) (alpha * 255.0F) << 24 | 0x12161c);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((pressed ? 2.4F : 1.2F) * dp);
        paint.setColor(pressed ? ACCENT : (int) (110.0F * alpha) << 24 | 0xffffff);
        canvas.drawCircle(x, y, radius - paint.getStrokeWidth() * 0.5F, paint);
        // Icon alpha is the fill alpha plus 0.35, capped at fully opaque.
        int iconColor = pressed ? ACCENT : (int) (Math.min(1.0F, alpha + 0.35F) * 255.0F) << 24 | 0xffffff;
        TouchIcons.draw(canvas, paint, icon(id), x, y, Math.min(dp * 34.0F, 1.05F * radius), iconColor);
        // The small accent dot shows that the scores latch is on.
        if (id == 9 && input.latched(256)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ACCENT);
            float offset = radius * 0.7F;
            canvas.drawCircle(x + offset, y - offset, dp * 3.5F, paint);
        }
    }

    /**
     * Places the editor caption 11 dp below the control, allowing at least 80 dp or the diameter
     * plus 24 dp of width.
     */
    private void drawEditorCaption(Canvas canvas, int id) {
        float radius = controlR[id];
        drawEditorLabel(canvas, label(id), controlX[id], controlY[id] + radius + dp * 11.0F, dp * 11.0F,
                Math.max(radius * 2.0F + dp * 24.0F, dp * 80.0F), -1);
    }

    /**
     * Centres a label on (x, y) like drawText, but also shrinks it to fit the safe height and
     * slides it so the actual glyph box stays inside the safe area.
     */
    private void drawEditorLabel(Canvas canvas, String s, float x, float y, float textSize, float maxWidth, int color) {
        if (s == null || s.isEmpty()) {
            return;
        }
        if (editorFont != null) {
            // Two characters are swapped for substitutes before drawing with the editor font.
            s = s.replace('\u0451', '\u0435').replace('\u0401', '\u0415');
        }
        float left = safe.left + dp * 4.0F;
        float right = getWidth() - safe.right - dp * 4.0F;
        float top = safe.top + dp * 4.0F;
        float bottom = getHeight() - safe.bottom - dp * 4.0F;
        float available = Math.min(maxWidth, right - left);
        // A zero or negative drawing area skips the label rather than dividing by it.
        if (!(available > 0.0F && bottom > top)) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        float measured = paint.measureText(s);
        // First scale by advance width, then by the measured glyph box with a 2 px margin on each
        // axis.
        if (measured > available) {
            paint.setTextSize(textSize * available / measured);
        }
        paint.getTextBounds(s, 0, s.length(), editorTextBounds);
        float shrink = Math.min(1.0F,
                Math.min(available / (editorTextBounds.width() + 2.0F),
                (bottom - top) / (editorTextBounds.height() + 2.0F)));
        if (shrink < 1.0F) {
            paint.setTextSize(paint.getTextSize() * shrink);
            paint.getTextBounds(s, 0, s.length(), editorTextBounds);
        }
        float textWidth = paint.measureText(s);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Moves the baseline so the glyphs centre on y instead of sitting on it.
        float baseline = y - (fontMetrics.ascent + fontMetrics.descent) * 0.5F;
        float halfWidth = textWidth * 0.5F;
        // Keep the drawn glyph bounds inside the safe area.
        float drawX = clamp(x, left + halfWidth - editorTextBounds.left, right + halfWidth - editorTextBounds.right);
        float drawY = clamp(baseline, top - editorTextBounds.top, bottom - editorTextBounds.bottom);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, drawX, drawY, paint);
    }

    /**
     * Draws the current hint in a rounded box at 37% of the view height; an expired hint is
     * cleared here even if it is not drawn.
     */
    private void drawHint(Canvas canvas) {
        if (hintText == null) return;
        if (SystemClock.uptimeMillis() >= hintUntil) { hintText = null; return; }
        // In game only: a centred prompt line.
        if (!playing || editing || !touchEnabled || !touchPrompts || (vehicleFlags & CONTEXT_CINEMATIC) != 0) return;
        // The box is 18 dp wider on each side than the text, whose width is capped at 72% of the
        // safe width.
        paint.setTextSize(14f * dp);
        float maxWidth = width() * 0.72f;
        String text = hintText;
        float width = Math.min(paint.measureText(text), maxWidth);
        float y = getHeight() * 0.37f;
        float left = getWidth() * 0.5f - width * 0.5f - 18f * dp;
        float right = getWidth() * 0.5f + width * 0.5f + 18f * dp;
        float top = y - 18f * dp;
        float bottom = y + 18f * dp;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD0101317);
        canvas.drawRoundRect(left, top, right, bottom, 18f * dp, 18f * dp, paint);
        drawText(canvas, text, getWidth() * 0.5f, y, 14f * dp, maxWidth, 0xFFFFFFFF);
    }

    /**
     * Draws the two inventory rows clipped above the tab top, so they slide out from it, then the
     * tab with a chevron that flips when the bar is open, and the weapon artwork on the tab.
     */
    private void drawInventoryBar(Canvas canvas) {
        float[] tab = inventoryBar.tab();
        long now = SystemClock.uptimeMillis();
        float progress = inventoryBar.progress(now);
        paint.setStyle(Paint.Style.FILL);
        if (progress > 0f) {
            int restore = canvas.save();
            // Rows are clipped to the safe area above the tab, so any part of a row overlapping
            // the tab is hidden.
            canvas.clipRect(safe.left, safe.top, getWidth() - safe.right, tab[1]);
            for (int row = 0; row < 2; ++row) drawInventoryRow(canvas, row, now);
            canvas.restoreToCount(restore);
        }

        paint.setColor(0xE9181B20);
        canvas.drawRoundRect(tab[0], tab[1], tab[2], tab[3], 8f * dp, 8f * dp, paint);
        float tabWidth = tab[2] - tab[0];
        float tabCenter = (tab[0] + tab[2]) * 0.5f;
        float chevronY = tab[1] + tabWidth * 0.22f;
        // The chevron's ends move 3 dp down when closed and up when open, pointing it the other
        // way.
        float chevronOffset = dp * (inventoryBar.open ? -3f : 3f);
        paint.setColor(0xFFE7D5AB);
        paint.setStrokeWidth(2f * dp);
        canvas.drawLine(tabCenter - 6f * dp, chevronY + chevronOffset,
                tabCenter, chevronY - chevronOffset, paint);
        canvas.drawLine(tabCenter, chevronY - chevronOffset,
                tabCenter + 6f * dp, chevronY + chevronOffset, paint);

        // Tab artwork: the equipped weapon; while open with none equipped,
        // the bar's current weapon.
        int weaponSlot = (weaponSlots >>> IOS_WEAPON_SHIFT) & 0xF;
        // Image index 0 means no weapon equipped; the table entry is then null and drawIosSprite
        // draws nothing.
        int weaponImage = weaponSlot == 0 && inventoryBar.open
                ? inventoryBar.currentImage(0) : weaponSlot;
        String weaponSprite = IOS_WEAPON_SPRITES[weaponImage];
        drawIosSprite(canvas, weaponSprite, tab[0] + tabWidth * 0.20f, tab[1] + tabWidth * 0.36f,
                tab[2] - tabWidth * 0.20f, tab[3] - tabWidth * 0.04f);

        // Requests frames only while the open or close animation is running.
        if (inventoryBar.animating(now)) postInvalidateOnAnimation();
    }

    /**
     * Draws one row at its animated top, with its background, a highlight on the current cell and
     * each cell's sprite, clipped to the row so partly hidden cells are cut cleanly.
     */
    private void drawInventoryRow(Canvas canvas, int row, long now) {
        int cells = inventoryBar.count(row);
        if (cells == 0) return;
        float left = inventoryBar.rowLeft(row);
        float right = left + inventoryBar.rowWidth(row);
        float top = inventoryBar.rowTop(row, now);
        float cell = inventoryBar.cellSize();
        float bottom = top + cell;
        int restore = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setColor(0xED181B20);
        canvas.drawRect(left, top, right, bottom, paint);
        for (int index = 0; index < cells; ++index) {
            float cellLeft = inventoryBar.cellLeft(row, index);
            float cellRight = cellLeft + cell;
            // Cells wholly outside the visible row are skipped.
            if (cellRight <= left || cellLeft >= right) continue;
            if (inventoryBar.current(row, index)) {
                // Highlight the current cell, stronger in the active row.
                paint.setColor(inventoryBar.activeRow() == row ? 0xA099602B : 0x846D6754);
                canvas.drawRoundRect(cellLeft + 2f * dp, top + 2f * dp, cellRight - 2f * dp,
                        bottom - 2f * dp, 6f * dp, 6f * dp, paint);
            }
            int image = inventoryBar.image(row, index);
            String[] sprites = row == 0 ? IOS_WEAPON_SPRITES : IOS_ABILITY_SPRITES;
            // Icon insets are cell-relative (~8 vp on the 50 vp cell) so they
            // scale with whatever the cell size resolves to on this screen.
            float inset = cell * 0.16f;
            // Out-of-range or zero images draw no icon but leave the cell in place.
            if (image > 0 && image < sprites.length) {
                drawIosSprite(canvas, sprites[image], cellLeft + inset, top + inset,
                        cellRight - inset, bottom - inset);
            }
        }
        canvas.restoreToCount(restore);
    }

    /**
     * Draws the sprite layout. Each visible button uses iosRects at index * 4. Hand buttons get a
     * highlight when pressed and a weapon mask over the inactive hand, some actions get a vector
     * disc or a gear plate, and the stick gets a knob that follows the stick vector.
     */
    private void drawIos(Canvas canvas) {
        iosPlace();
        int pad = iosPad();
        int count = IosTouchLayout.count(pad);
        // Also stops if iosRects holds fewer buttons than the spec count.
        for (int i = 0; i < count && i * 4 + 3 < iosRects.length; i++) {
            if (!iosVisible(pad, i)) continue;
            IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, i);
            // A stick that is currently fully transparent is skipped.
            if (spec.role == 1 && TouchLayout.stickAlpha(stickVisibility, input.moving(), opacity) == 0f) continue;
            // Button rectangle in pixels; cx and cy are its centre.
            float left = iosRects[i * 4];
            float top = iosRects[i * 4 + 1];
            float right = iosRects[i * 4 + 2];
            float bottom = iosRects[i * 4 + 3];
            float cx = (left + right) * 0.5f;
            float cy = (top + bottom) * 0.5f;
            boolean pressed = iosPressed(i);
            String sprite = iosArtwork(spec, pressed);
            boolean primaryAction = spec.action == 1;
            boolean secondaryAction = spec.action == 2;
            // The primary button (the secondary one in a vehicle) gets no weapon mask.
            boolean unmasked = (vehicleFlags & IOS_ACTIVE_PLASMID) != 0 ? secondaryAction : primaryAction;
            if (sprite != null && (primaryAction || secondaryAction)) {
                // Pixels per layout unit for this button, so the highlight and mask offsets below,
                // given in layout units, follow its drawn size.
                float scale = (right - left) / spec.w;
                // Pad 1 uses larger artwork, hence the larger offsets and sizes.
                boolean large = pad == 1;
                if (pressed) {
                    float highlightLeft = left - (large ? (primaryAction ? 16f : 15f) : 8f) * scale;
                    float highlightTop = top - (large ? (primaryAction ? 15f : 14f) : primaryAction ? 7f : 8f) * scale;
                    float highlight = (large ? 96f : 50f) * scale;
                    drawIosSprite(canvas, "highlight", highlightLeft, highlightTop,
                            highlightLeft + highlight, highlightTop + highlight);
                }
                drawIosSprite(canvas, sprite, left, top, right, bottom);
                if (!unmasked && !pressed) {
                    float weaponLeft = left - (large ? (primaryAction ? 22f : 23f) : primaryAction ? 12f : 11f) * scale;
                    float weaponTop = top - (large ? (primaryAction ? 21f : 19f) : 11f) * scale;
                    float weaponSize = (large ? 108f : 57f) * scale;
                    drawIosSprite(canvas, "weapon_mask", weaponLeft, weaponTop,
                            weaponLeft + weaponSize, weaponTop + weaponSize);
                }
            } else if (spec.action == 4 || spec.action == 2097152) {
                // Vector fallback: a filled disc with a glyph.
                float radius = Math.min(right - left, bottom - top) * 0.5f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pressed ? 0xC0CBBF9D : 0x9012161C);
                canvas.drawCircle(cx, cy, radius, paint);
                TouchIcons.draw(canvas, paint, spec.action == 4 ? 3 : 2, cx, cy,
                        radius * 1.4f, 0xFFE7D5AB);
            } else if (spec.action == 16) {
                // Gear plate with the item sprite inset at layout fractions.
                drawIosSprite(canvas, "use_gear", left, top, right, bottom);
                float buttonWidth = right - left;
                float buttonHeight = bottom - top;
                drawIosSprite(canvas, sprite, left + IosTouchLayout.useButtonFraction(pad, 0) * buttonWidth,
                        top + IosTouchLayout.useButtonFraction(pad, 1) * buttonHeight,
                        left + buttonWidth * IosTouchLayout.useButtonFraction(pad, 2),
                        top + buttonHeight * IosTouchLayout.useButtonFraction(pad, 3));
            } else {
                drawIosSprite(canvas, sprite, left, top, right, bottom);
            }
            // Caption 1 reads Rescue and any other caption reads Harvest, drawn over the button at
            // about half its height.
            if (spec.caption != 0) {
                String caption = spec.caption == 1 ? text("Rescue", "Спасти") : text("Harvest", "Собрать");
                drawText(canvas, caption, cx, cy, (bottom - top) * 0.53f, (right - left) * 0.90f, 0xFFE7D5AB);
            }
            if (spec.role == 1) {
                float radius = Math.min(right - left, bottom - top) * 0.5f;
                // The knob radius is 0.4888889 of the pad radius and travels the rest; a 90 px pad
                // radius gives a 44 px knob and 46 px of travel.
                float knob = radius * 0.4888889f;
                float travel = radius - knob;
                float knobX = cx + input.moveX() * travel;
                float knobY = cy - input.moveY() * travel;
                drawIosSprite(canvas, "knob", knobX - knob, knobY - knob,
                        knobX + knob, knobY + knob);
            }
        }
        // The selector is drawn last so it lies over the buttons.
        if (iosSelectorOpen) drawIosSelector(canvas);
    }

    /** Three-slot weapon or ability selector. */
    private void drawIosSelector(Canvas canvas) {
        // Each slot image is a five-bit field, slot 0 lowest: items 0x443 give image 3 in slot 0,
        // 2 in slot 1 and 1 in slot 2; image 0 leaves the slot empty.
        for (int slot = 0; slot < 3; ++slot) {
            int image = (iosSelectorItems >>> (slot * 5)) & 0x1F;
            if (image == 0) continue;
            float left = iosSelectorRects[slot * 4];
            float top = iosSelectorRects[slot * 4 + 1];
            float right = iosSelectorRects[slot * 4 + 2];
            float bottom = iosSelectorRects[slot * 4 + 3];
            // The slot under the finger gets the highlight plate, the others the mask plate.
            drawIosSprite(canvas, slot == iosSelectorSelected ? "highlight" : "weapon_mask",
                    left, top, right, bottom);
            float inset = (right - left) * 0.15f;
            // Row 0 draws weapon sprites, row 1 ability sprites, inset 15% of the slot width.
            String sprite = iosSelectorRow == 0 ? IOS_WEAPON_SPRITES[image] : IOS_ABILITY_SPRITES[image];
            drawIosSprite(canvas, sprite, left + inset, top + inset, right - inset, bottom - inset);
        }
    }

    /** Draws a named sprite stretched to the rectangle; does nothing when it is missing. */
    private void drawIosSprite(Canvas canvas, String name, float left, float top, float right, float bottom) {
        if (name == null) return;
        Bitmap bitmap = iosSprite(name);
        if (bitmap == null) return;
        iosSpriteRect.set(left, top, right, bottom);
        canvas.drawBitmap(bitmap, null, iosSpriteRect, iosPaint);
    }

    /**
     * Draws the pie: dark disc, highlighted sector for the selection, spokes, slot icons or labels
     * on a ring at 70% of the radius, a hub at 36%, and a title bubble.
     */
    private void drawPie(Canvas canvas) {
        int slots = pieItems.length;
        if (slots == 0) return;
        float pieRadius = pieR;
        float centerRadius = pieRadius * 0.36f;
        // Sectors are centred on their slot with slot 0 at the top: with six slots slot 0 spans
        // -120 to -60 degrees and slot 1 -60 to 0.
        float sector = 360f / slots;
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xE8101317);
        canvas.drawCircle(pieX, pieY, pieRadius, paint);
        if (pieSelected >= 0) {
            paint.setColor(0xF0FFAE42);
            canvas.drawArc(pieX - pieRadius, pieY - pieRadius, pieX + pieRadius, pieY + pieRadius,
                    -90f - sector * 0.5f + pieSelected * sector, sector, true, paint);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * dp); paint.setColor(0x40FFFFFF);
        for (int i = 0; i < slots; ++i) {
            // Spokes run from the hub edge to the rim on the sector borders.
            double radians = Math.toRadians(-90f - sector * 0.5f + i * sector);
            canvas.drawLine(pieX + (float) Math.cos(radians) * centerRadius,
                    pieY + (float) Math.sin(radians) * centerRadius,
                    pieX + (float) Math.cos(radians) * pieRadius,
                    pieY + (float) Math.sin(radians) * pieRadius, paint);
        }
        canvas.drawCircle(pieX, pieY, pieRadius - 0.75f * dp, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xF5181C22); canvas.drawCircle(pieX, pieY, centerRadius, paint);
        // Labels sit on the same ring that nodeBounds and the accessibility tree use.
        float labelRadius = pieRing();
        // Slot captions shrink to fit the caption width.
        float labelWidth = pieCaptionWidth(slots);
        for (int i = 0; i < slots; ++i) {
            // Slot centres use sectorAngle with sine for x and negative cosine for y, so angle 0
            // is straight up.
            double angle = TouchLayout.sectorAngle(i, slots);
            float x = pieX + (float) Math.sin(angle) * labelRadius;
            float y = pieY - (float) Math.cos(angle) * labelRadius;
            int tint = i == pieSelected ? 0xFF101317 : 0xFFFFFFFF;
            int icon = pieIcon(pieItems[i]);
            if (icon != 0) {
                TouchIcons.draw(canvas, paint, icon, x, y - 8f * dp, 24f * dp, tint);
                drawText(canvas, pieLabel(pieItems[i], false), x, y + 14f * dp, 11f * dp, labelWidth, tint);
            } else {
                drawText(canvas, pieLabel(pieItems[i], false), x, y, 24f * dp, labelWidth, tint);
            }
        }
        // Centre: the selected item's icon or label, or a default glyph when
        // nothing is selected.
        int centralItem = pieSelected >= 0 ? pieItems[pieSelected] : 0;
        // With nothing selected the hub shows a fixed glyph; a selected item shows its icon, or
        // its short label when it has none.
        int centralIcon = centralItem != 0 ? pieIcon(centralItem) : 25;
        if (centralIcon != 0) {
            TouchIcons.draw(canvas, paint, centralIcon, pieX, pieY,
                    Math.min(30f * dp, centerRadius * 1.1f), centralItem != 0 ? ACCENT : 0xB0FFFFFF);
        } else {
            drawText(canvas, pieLabel(centralItem, false), pieX, pieY, 24f * dp, centerRadius * 1.6f, ACCENT);
        }
        // Title bubble above the dial, or below it when there is no room above.
        String title = centralItem != 0 ? pieLabel(centralItem, true)
                : pieHint != null ? pieHint
                : pieKind == PIE_ABILITIES
                ? text("Choose an ability", "Выберите способность")
                : text("Choose an action", "Выберите действие");
        paint.setTextSize(14f * dp);
        float titleWidth = Math.min(paint.measureText(title), pieTitleWidth());
        // The title sits 22 dp above the dial when 40 dp of room remain above it within the safe
        // area, otherwise below.
        float titleY = pieY - pieR - safe.top >= 40f * dp
                ? pieY - pieR - 22f * dp : pieY + pieR + 22f * dp;
        float[] titleBubble = {pieX - titleWidth * 0.5f - 16f * dp, titleY - 16f * dp,
                pieX + titleWidth * 0.5f + 16f * dp, titleY + 16f * dp};
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xE8101317);
        canvas.drawRoundRect(titleBubble[0], titleBubble[1], titleBubble[2], titleBubble[3], 16f * dp, 16f * dp, paint);
        drawText(canvas, title, pieX, titleY, 14f * dp, pieTitleWidth(), centralItem != 0 ? ACCENT : 0xFFFFFFFF);
    }

    /**
     * Draws a tool pill: bitmap artwork when loaded, choosing pressed, then active, then normal,
     * or a rounded rectangle otherwise; the label is at most 42% of the pill height.
     */
    private void drawPill(Canvas canvas, float[] rect, String text, boolean active) {
        paint.setStyle(Paint.Style.FILL);
        float height = rect[3] - rect[1];
        if (editorButtons[0] != null) {
            int state = 0;
            // The pressed pill is found by identity with the tools entry, not by position.
            if (toolPressed >= 0 && rect == tools[toolPressed]) state = 2;
            else if (active) state = 1;
            paint.setColor(0xFFFFFFFF);
            canvas.drawBitmap(editorButtons[state], null,
                    new RectF(rect[0], rect[1], rect[2], rect[3]), paint);
        } else {
            paint.setColor(active ? ACCENT : 0xE6101317);
            canvas.drawRoundRect(rect[0], rect[1], rect[2], rect[3], height * 0.5f,
                    height * 0.5f, paint);
        }
        drawText(canvas, text, (rect[0] + rect[2]) * 0.5f, (rect[1] + rect[3]) * 0.5f,
                Math.min(14f * dp, height * 0.42f), rect[2] - rect[0] - 16f * dp,
                0xFFF9D59F);
    }

    /**
     * Scales the text down to maxWidth and centres the glyphs on cy by moving the baseline half of
     * ascent plus descent; empty text or a non-positive width draws nothing.
     */
    private void drawText(Canvas canvas, String text, float cx, float cy, float size, float maxWidth, int color) {
        if (text == null || text.isEmpty() || maxWidth <= 0f) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        float measured = paint.measureText(text);
        if (measured > maxWidth) paint.setTextSize(size * maxWidth / measured);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) * 0.5f, paint);
    }

    /**
     * Draws the four pills and a help line under them; the Reset pill reads as a question and is
     * drawn active until resetDeadline.
     */
    private void drawTools(Canvas canvas) {
        if (tools[0] == null) return;
        boolean reset = SystemClock.uptimeMillis() < resetDeadline;
        for (int i = 0; i < tools.length; ++i) {
            boolean labelReset = i == TOOL_RESET && reset;
            String text = labelReset ? text("Reset?", "Сбросить?") : toolLabel(i);
            drawPill(canvas, tools[i], text, labelReset || toolPressed == i);
        }
        drawText(canvas, text("Drag to move. Pinch to resize. Tap Buttons for visibility.",
                        "Перетащите кнопку для перемещения, сведите пальцы для изменения размера. Показ — в меню «Кнопки»."),
                getWidth() * 0.5f, tools[0][3] + 20f * dp, 13f * dp, width() - 32f * dp, 0xFFFFFFFF);
    }

    /**
     * The gauge frame is drawn only while a finger rests on it; its corner radius is a quarter of
     * its height.
     */
    private void drawVitals(Canvas canvas) {
        float[] r = vitalsId >= 0 ? vitals() : null;
        if (r == null) return;
        float radius = (r[3] - r[1]) * 0.25f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33FFAE42);
        canvas.drawRoundRect(r[0], r[1], r[2], r[3], radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp * 2.4f);
        paint.setColor(ACCENT);
        canvas.drawRoundRect(r[0], r[1], r[2], r[3], radius, radius, paint);
    }

    /**
     * Editor gestures. A first finger on a pill presses it; elsewhere it grabs the nearest control
     * for dragging. A second finger at least 12 dp from the first starts a pinch resize. A pill
     * acts only if released over the same pill, and every event is consumed.
     */
    private boolean editTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        int index = ev.getActionIndex();
        int pointerId = ev.getPointerId(index);
        float x = ev.getX(index);
        float y = ev.getY(index);
        prepareClassicLayout();
        if (action == MotionEvent.ACTION_DOWN) {
            int tool = toolHit(x, y);
            // Only the first finger may press a pill; a second pill touch is ignored.
            if (tool >= 0 && toolId < 0) {
                toolId = pointerId;
                toolPressed = tool;
            } else if (editId < 0) {
                // Starts a drag only when no control is already being dragged.
                int control = hit(x, y);
                if (control >= 0) {
                    editId = pointerId;
                    editControl = control;
                    editDX = controlX[control] - x;
                    editDY = controlY[control] - y;
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && editId >= 0 && pinchId < 0) {
            int anchor = ev.findPointerIndex(editId);
            if (anchor >= 0) {
                float span = (float) Math.hypot(x - ev.getX(anchor), y - ev.getY(anchor));
                // A second finger closer than 12 dp is ignored, keeping the span ratio stable.
                if (span >= dp * 12f) {
                    pinchId = pointerId;
                    pinchSpan = span;
                    pinchSize = buttonSize(editControl) / dp;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int anchor = editId >= 0 ? ev.findPointerIndex(editId) : -1;
            int pinch = pinchId >= 0 ? ev.findPointerIndex(pinchId) : -1;
            if (anchor >= 0) {
                float edx = ev.getX(anchor), edy = ev.getY(anchor);
                if (pinch >= 0) {
                    float span = (float) Math.hypot(edx - ev.getX(pinch), edy - ev.getY(pinch));
                    // The size scales with the span: pinchSize 60 dp with the span going from 100
                    // to 200 px asks for 120 dp, which resizeEditedButton then clamps.
                    resizeEditedButton(pinchSize * span / pinchSpan);
                } else {
                    dragTo(editControl, edx + editDX, edy + editDY);
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // The pill finger is checked separately, so a finger can both release a pill and end a
            // drag in one event.
            if (pointerId == toolId) {
                int released = toolPressed;
                toolPressed = -1;
                toolId = -1;
                // The pill under the release point must match the pressed one, so sliding off a
                // pill cancels it.
                if (toolHit(x, y) == released) tool(released);
            }
            // Lifting the dragging finger also ends any pinch, since a pinch is measured from that
            // finger.
            if (pointerId == editId) {
                editId = -1;
                pinchId = -1;
            } else if (pointerId == pinchId) {
                // When only the pinch finger lifts, the drag offset is rebased on the remaining
                // finger so the control does not jump.
                pinchId = -1;
                int anchor = ev.findPointerIndex(editId);
                if (anchor >= 0) {
                    editDX = controlX[editControl] - ev.getX(anchor);
                    editDY = controlY[editControl] - ev.getY(anchor);
                }
            }
        }
        invalidate();
        return true;
    }

    /**
     * Settings, keyboard and mode are never editable, nor is any id whose action is 0.
     */
    private boolean editable(int control) {
        return control != 11
                && control != 10
                && control != 12
                && action(control) != 0;
    }

    /**
     * Leaves the editor. With save, each control's four keys are written, an empty string standing
     * for the default, and the activity persists them; otherwise the stored layout is reloaded,
     * dropping unsaved changes.
     */
    private void finishEditing(boolean save) {
        release();
        editing = false;
        layoutDirty = true;
        // A still-open options dialog is closed with the editor; its dismiss listener clears
        // editOptions.
        if (editOptions != null) editOptions.dismiss();
        PortPreferences prefs = preferences();
        if (save && prefs != null) {
            for (int i = 0; i < 19; i++) {
                prefs.put("touchX" + TouchLayout.NAMES[i], Float.isNaN(customX[i]) ? "" : Float.toString(customX[i]));
                prefs.put("touchY" + TouchLayout.NAMES[i], Float.isNaN(customY[i]) ? "" : Float.toString(customY[i]));
                prefs.put("touchSize" + TouchLayout.NAMES[i], customSize[i] > 0 ? Integer.toString(customSize[i]) : "");
                prefs.put("touchDisplay" + TouchLayout.NAMES[i],
                        customDisplay[i] >= 0 ? Integer.toString(customDisplay[i]) : "");
            }
            activity().savePortSettings(null);
        } else {
            loadCustomLayout(prefs);
        }
        // Settings deferred while editing can apply now that the editor is closed.
        applyPendingSettings();
        updateGyro();
        invalidate();
    }

    /** Whether the finger layer may act on gameplay-only controls right now. */
    private boolean gameplayAllows(int control) {
        // Gameplay controls need play, touch on, and a context other than 1.
        if (!playing || !touchEnabled
                || (cursorContext & 3L) == 1L) return false;
        // In a cinematic only pause (8) stays usable.
        if ((vehicleFlags & CONTEXT_CINEMATIC) != 0) {
            return control == 8;
        }
        // 0x4000 is CONTEXT_MOVEMENT_ONLY, which hides only Use (control 4).
        return (vehicleFlags & 0x4000) == 0
                || control != 4;
    }

    /**
     * Per-frame change in degrees from a gyro rate <b>radPerSec</b> (rad/s) and
     * the frame time <b>seconds</b>. Dead-zoned in proportion to the frame time
     * and clamped.
     */
    static float gyroDelta(float radPerSec, double seconds) {
        if (!Float.isFinite(radPerSec) || seconds <= 0 || seconds > 0.1) {
            return 0f;
        }
        // Converts to degrees over the frame. The dead zone is 0.4 degrees per second of frame
        // time: 1 rad/s over 0.01 s is 0.573 degrees, minus 0.004, giving 0.569; the magnitude is
        // capped at 25 with the sign restored.
        float deg = (float) (radPerSec * 180f / Math.PI * seconds);
        deg = Math.copySign(
                Math.min(25f, Math.max(0f, Math.abs(deg) - (float) (seconds * 0.4))),
                deg);
        return deg;
    }

    /** Whether the gyro should be listening for this gyro mode and state. */
    static boolean gyroWanted(
            int scheme,
            boolean allowed,
            boolean fireGate
    ) {
        // Scheme 2 always listens, 1 while firing, 3 while aiming, 4 on either, and 0 or any other
        // value never.
        return scheme == 2
                || (scheme == 1 && allowed)
                || (scheme == 3 && fireGate)
                || (scheme == 4 && (allowed || fireGate));
    }

    /** Whether the current hand availability permits this powered control. */
    private boolean handsAllow(int control) {
        // Context buttons 14-18 follow only their context flags outside the editor. After that,
        // with valid hand data, fire needs something held, alt needs a weapon and the plasmid
        // hand, and reload needs something held and either the plasmid hand or a non-melee item.
        int slots = weaponSlots;
        if (!editing) {
            if (control == 18) return (vehicleFlags & CONTEXT_HACK) != 0;
            if (control == 15) return (vehicleFlags & CONTEXT_RESCUE) != 0;
            if (control == 16) return (vehicleFlags & CONTEXT_HARVEST) != 0;
            if (control == 17) return (vehicleFlags & CONTEXT_REROLL) != 0;
            if (control == 14) return (vehicleFlags & CONTEXT_CAN_AIM) != 0;
        }
        // With no valid hand data every control passes, so the layout does not empty while the
        // engine has not reported.
        if (editing || (slots & HANDS_VALID) == 0) return true;
        boolean left = (slots & HANDS_HOLDING) != 0;
        boolean right = (slots & HANDS_PLASMID) != 0;
        switch (control) {
            case 0:
            case 13:
                return left;
            case 1:
                return (slots & HANDS_WEAPON) != 0 && right;
            case 5:
                return left && (right || (slots & HANDS_MELEE) == 0);
            default:
                return true;
        }
    }

    /**
     * Full strength uses the view's platform feedback. Lower strengths play a one-shot whose
     * amplitude scales with strength and whose length depends on the kind: strength 0.5 gives
     * amplitude round(127.5) = 128 for 40 ms on a long press.
     */
    private void haptic(int feedback) {
        // The negated comparison also rejects a NaN strength.
        if (!hapticOn || !(hapticStrength > 0f)) return;
        if (hapticStrength >= 1f) {
            performHapticFeedback(feedback);
            return;
        }
        int amplitude = Math.max(1, Math.min(255, Math.round(hapticStrength * 255f)));
        long duration = feedback == HapticFeedbackConstants.LONG_PRESS ? 40
                : feedback == HapticFeedbackConstants.CLOCK_TICK ? 12 : 18;
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the view's own haptic feedback.
        }
        // Used when no vibrator exists or it throws.
        performHapticFeedback(feedback);
    }

    /**
     * At least 1 px, so the fractions in dragTo and movementZone never divide by zero.
     */
    private float height() {
        return Math.max(1, getHeight() - safe.top - safe.bottom);
    }

    /**
     * Returns the nearest shown control whose circle, grown by 4 dp, holds the point. Controls are
     * ranked by distance to their rim: a point 30 px from a 40 px button (score -10) beats one 20
     * px from a 20 px button (score 0).
     */
    private int hit(float x, float y) {
        prepareClassicLayout();
        int best = -1;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 19; i++) {
            if (!shown[i]) continue;
            float distance = (float) Math.hypot(x - controlX[i], y - controlY[i]);
            float allowed = controlR[i] + dp * 4f;
            float score = distance - controlR[i];
            if (distance <= allowed && score < bestDistance) {
                bestDistance = score;
                best = i;
            }
        }
        return best;
    }

    private int icon(int control) {
        switch (control) {
            case 0:
            case 13:
                return 1;
            case 1:
                return 33;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
            case 15:
                return 5;
            case 5:
                return 30;
            case 6:
                return 12;
            case 7:
                return 13;
            case 8:
                return 14;
            case 9:
                return 15;
            case 10:
                return 23;
            case 11:
                return 24;
            case 14:
                return 2;
            case 16:
                return 36;
            case 17:
                return 30;
            case 18:
                return 39;
            default:
                // Ids without an icon of their own, such as 12, show a glyph that depends on
                // playing, as label() does.
                return playing ? 28 : 27;
        }
    }

    /**
     * Radial bit of the effective display mode.
     */
    private boolean inRadial(int control) {
        return (displayMode(control) & 2) != 0;
    }

    /**
     * Release test with a 12 dp margin, wider than the 4 dp used on press, so a finger that drifts
     * slightly still counts.
     */
    private boolean inside(int control, float x, float y) {
        return control >= 0
                && shown[control]
                && Math.hypot(x - controlX[control], y - controlY[control])
                <= controlR[control] + dp * 12f;
    }

    /** Whether the inventory bar should be shown. */
    private boolean inventoryBarVisible() {
        // The bar appears only in classic scheme 1 during engine-authoritative play with nothing
        // else open: no editor, pie or picker, no engine picker, no cinematic or movement-only
        // flag, and a placed tab.
        return touchScheme == 1 && touchEnabled && showWeaponBar
                && playing && !editing && !pieOpen && !weaponPicker
                && authoritative
                && (cursorContext & 3L) == 2
                && (weaponSlots & PICKER_ACTIVE) == 0
                && (vehicleFlags & 0x5000) == 0
                && inventoryBar.tab() != null;
    }

    /** Which buttons of the pad may be hit: every visible one that has a role. */
    private boolean[] iosAllow(int pad) {
        // One flag per pad button: visible and with a non-zero role.
        int count = IosTouchLayout.count(pad);
        boolean[] allowed = new boolean[count];
        for (int index = 0; index < count; index++) {
            IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, index);
            allowed[index] = spec.role != 0 && iosVisible(pad, index);
        }
        return allowed;
    }

    /**
     * Names are prefix plus index from 1 to slots - 1; index 0 stays null.
     */
    private static String[] iosEquipmentSprites(String prefix, int slots) {
        String[] sprites = new String[slots];
        for (int i = 1; i < slots; i++) sprites[i] = prefix + i;
        return sprites;
    }

    /**
     * Picks a button's artwork from live state: action 1 shows the equipped weapon, action 2 the
     * active ability, crouch shows stand while crouched, and reload a plasmid variant when the
     * second hand is active; any other case uses the spec's sprite.
     */
    private String iosArtwork(IosTouchLayout.Spec spec, boolean pressed) {
        switch (spec.action) {
            case 1:
                return IOS_WEAPON_SPRITES[(weaponSlots >>> IOS_WEAPON_SHIFT) & 0xF];
            case 2:
                return IOS_ABILITY_SPRITES[(vehicleFlags >>> IOS_ABILITY_SHIFT) & 0x1F];
            case 8:
                if ((vehicleFlags & IOS_CROUCHED) != 0) return "stand";
                break;
            case 8388608:
                if ((vehicleFlags & IOS_ACTIVE_PLASMID) != 0) {
                    return pressed ? "plasmid_reload_down" : "plasmid_reload";
                }
                break;
            default:
                break;
        }
        return spec.sprite(pressed);
    }

    /**
     * Routes a new sprite-layout finger in priority order: an open pie, the health gauge, the ammo
     * counter, a pad button within 8 dp, and finally a look drag on empty screen unless a
     * cinematic is running.
     */
    private void iosDown(int pointerId, float x, float y, long time) {
        // A pointer already tracked is ignored.
        if (iosSlot(pointerId) >= 0) return;
        if (pieOpen && pieDown(pointerId, x, y)) return;
        if (vitalsId < 0 && !pieOpen && vitalsHit(x, y)) {
            vitalsId = pointerId;
            vitalsX = x;
            vitalsY = y;
            postDelayed(vitalsHold, VITALS_HOLD_MS);
            haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            invalidate();
            return;
        }
        if (ammoId < 0 && ammoHit(x, y)) {
            ammoId = pointerId;
            ammoX = x;
            ammoY = y;
            ammoTime = time;
            postDelayed(ammoHold, 320);
            haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }
        int pad = iosPad();
        int hit = IosTouchLayout.hit(pad, iosRects, iosAllow(pad), x, y, dp * 8f);
        if (hit >= 0) {
            IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, hit);
            if (spec.action == 64) {
                // Hold on this button opens the selector; a quick tap is handled on release.
                if (iosNextId >= 0) return;
                // The press takes a tracking slot so the button draws pressed; with all eight
                // slots busy it is not tracked and its hold never opens.
                int slot = iosFree();
                if (slot >= 0) {
                    iosIds[slot] = pointerId;
                    iosHits[slot] = hit;
                    iosNextId = pointerId;
                    iosNextHeld = false;
                    postDelayed(iosNextHold, 100);
                }
                return;
            }
            if (spec.action != 1 && spec.action != 2) {
                // Role 4 buttons are taps: most pulse on press, while pause (-1), 4096, Use (16)
                // and reload (8388608) wait for a release inside the button in iosUp.
                if (spec.role == 4) {
                    int slot = iosFree();
                    if (slot >= 0) {
                        iosIds[slot] = pointerId;
                        iosHits[slot] = hit;
                    }
                    if (spec.action != -1 && spec.action != 4096 && spec.action != 16 && spec.action != 8388608) {
                        input.pulse(spec.action);
                    }
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                    return;
                }
                // Role 1 is the stick (mode 1) and any other role uses mode 3; only role 3 holds
                // its action bit while pressed.
                int mode = spec.role == 1 ? 1 : 3;
                int action = spec.role == 3 ? spec.action : 0;
                if (input.down(pointerId, x, y, action, mode, time)) {
                    int slot = iosFree();
                    if (slot >= 0) {
                        iosIds[slot] = pointerId;
                        iosHits[slot] = hit;
                    }
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                return;
            }
            int slot = iosFree();
            // With no free slot the hand press is ignored entirely.
            if (slot < 0) return;
            // Pressing the hand that is already active fires; the other one switches on release.
            boolean active = (spec.action == 2) == ((vehicleFlags & IOS_ACTIVE_PLASMID) != 0);
            // The active hand holds bit 1 to fire; the other hand holds no bit and only looks,
            // then switches hands on release.
            if (input.down(pointerId, x, y, active ? 1 : 0, 3, time)) {
                iosIds[slot] = pointerId;
                iosHits[slot] = hit;
                iosSwitchOnRelease[slot] = !active;
            }
            return;
        }
        // In a cinematic, empty-screen touches start nothing.
        if ((vehicleFlags & CONTEXT_CINEMATIC) != 0) return;
        // Mode 2 is a look drag, tracked with hit -1 so its release goes through the slot path
        // without any button action.
        if (input.down(pointerId, x, y, 0, 2, time)) {
            int slot = iosFree();
            if (slot >= 0) {
                iosIds[slot] = pointerId;
                iosHits[slot] = -1;
            }
        }
    }

    /**
     * First free tracking slot, or -1 when all eight are in use.
     */
    private int iosFree() {
        for (int i = 0; i < iosIds.length; i++) {
            if (iosIds[i] < 0) return i;
        }
        return -1;
    }

    private void iosMove(int pointerId, float x, float y, long time) {
        // The next-weapon finger only moves the selector highlight; it never looks.
        if (pointerId == iosNextId) {
            iosSelectorSelected = iosSelectorOpen ? iosSelectorHit(x, y) : -1;
            invalidate();
            return;
        }
        // Fingers owned by the shared gestures are routed through the classic move handler.
        if (pointerId == swallowed || pointerId == vitalsId || pointerId == ammoId || pointerId == pieId) {
            pointerMove(pointerId, x, y, time);
            return;
        }
        // A pointer neither in a slot nor owned by TouchInput, such as a press that found no slot,
        // is ignored.
        if (iosSlot(pointerId) < 0 && !input.owns(pointerId)) return;
        if (pointerId == weaponId) {
            weaponMove(x, y);
            return;
        }
        input.move(pointerId, x, y, time);
    }

    /**
     * Sprite-layout touch entry. Places the layout on every event, points TouchInput's movement
     * stick at button 0's rectangle, then routes down, move and up events; every event is
     * consumed.
     */
    private boolean iosOnTouch(MotionEvent ev) {
        iosPlace();
        input.movementStick(staticStick, (iosRects[0] + iosRects[2]) * 0.5f, (iosRects[1] + iosRects[3]) * 0.5f,
                Math.min(iosRects[2] - iosRects[0], iosRects[3] - iosRects[1]) * 0.5f, true);
        int action = ev.getActionMasked();
        int index = ev.getActionIndex();
        // A cancelled gesture clears everything, including tracked slots and the selector.
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseInput();
            return true;
        }
        // Asks for move events as they arrive rather than batched per frame, lowering stick and
        // look latency.
        if (action == MotionEvent.ACTION_DOWN) requestUnbufferedDispatch(ev);
        long time = ev.getEventTime();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            iosDown(ev.getPointerId(index), ev.getX(index), ev.getY(index), time);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Replay the batched history first, then the current sample.
            for (int h = 0; h <= ev.getHistorySize(); h++) {
                for (int p = 0; p < ev.getPointerCount(); p++) {
                    boolean past = h < ev.getHistorySize();
                    iosMove(ev.getPointerId(p), past ? ev.getHistoricalX(p, h) : ev.getX(p),
                            past ? ev.getHistoricalY(p, h) : ev.getY(p),
                            past ? ev.getHistoricalEventTime(h) : time);
                }
            }
            invalidate();
            return true;
        }
        // Only the released pointer is handled; the remaining fingers keep their state.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            iosUp(ev.getPointerId(index), ev.getX(index), ev.getY(index), time);
            invalidate();
        }
        return true;
    }

    /**
     * Scheme 3 uses pad 1, the larger artwork; scheme 2 uses pad 0.
     */
    private int iosPad() {
        return touchScheme == 3 ? 1 : 0;
    }

    /**
     * Pause button: unless the pause action takes it, releases all input and
     * sends the pause pulse. Without an authoritative game the overlay marks
     * itself paused right away.
     */
    private void iosPause() {
        // Kept apart from activate because the sprite layout has no utility slots; the logic
        // matches activate's pause case.
        if (pauseAction != null && pauseAction.getAsBoolean()) return;
        release();
        input.pulse(128);
        if (!authoritative) {
            playing = false;
            pausedByControl = true;
            layoutDirty = true;
        }
        updateGyro();
        invalidate();
    }

    /**
     * Recomputes every sprite rectangle from the cutout-safe area; bounds are at least 1 px wide
     * and tall so a zero-size view still yields a layout.
     */
    private void iosPlace() {
        float left = cutoutSafe.left;
        float top = cutoutSafe.top;
        float right = Math.max(left + 1, getWidth() - cutoutSafe.right);
        float bottom = Math.max(top + 1, getHeight() - cutoutSafe.bottom);
        float scale = IosTouchLayout.scaleForDensity(
                iosPad(), right - left, bottom - top, iosUiScale, dp * 48f);
        iosRects = IosTouchLayout.place(
                iosPad(), left, top, right, bottom, scale, top, bottom);
    }

    /**
     * Whether any tracked finger holds that button.
     */
    private boolean iosPressed(int id) {
        for (int held : iosHits) if (held == id) return true;
        return false;
    }

    /**
     * True only while touch is enabled and the scheme is 2 or 3.
     */
    private boolean iosScheme() {
        return touchEnabled && (touchScheme == 2
                || touchScheme == 3);
    }

    /**
     * Slot under the point among non-empty slots, or -1.
     */
    private int iosSelectorHit(float x, float y) {
        for (int i = 0; i < 3; i++) {
            if (((iosSelectorItems >>> (i * 5)) & 0x1f) == 0) continue;
            int o = i * 4;
            if (x >= iosSelectorRects[o] && x <= iosSelectorRects[o + 2]
                    && y >= iosSelectorRects[o + 1]
                    && y <= iosSelectorRects[o + 3]) return i;
        }
        return -1;
    }

    private int iosSlot(int id) {
        for (int index = 0; index < iosIds.length; index++) {
            if (iosIds[index] == id) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Loads ios/<name>.png from the assets once and returns the cached bitmap afterwards,
     * including a cached null.
     */
    private Bitmap iosSprite(String name) {
        if (iosSprites.containsKey(name)) {
            return iosSprites.get(name);
        }
        Bitmap decoded = null;
        try (InputStream input = getContext().getAssets().open("ios/" + name + ".png")) {
            decoded = BitmapFactory.decodeStream(input);
            if (decoded == null) {
                throw new IOException("Invalid image");
            }
        } catch (IOException ex) {
            Log.w("MireRen", "Original iOS sprite unavailable: " + name, ex);
        }
        // Failed lookups are cached as null so the asset is not retried every frame.
        iosSprites.put(name, decoded);
        return decoded;
    }

    /**
     * Ends a sprite-layout finger. Shared gestures go to pointerUp; a tracked button acts only if
     * the release is still over it within 8 dp; the TouchInput contact, if any, is ended last.
     */
    private void iosUp(int id, float x, float y, long now) {
        if (id == swallowed
                || id == vitalsId
                || id == ammoId
                || id == pieId) {
            pointerUp(id, x, y, now);
            return;
        }
        int slot = iosSlot(id);
        if (slot >= 0) {
            int control = iosHits[slot];
            iosHits[slot] = -1;
            iosIds[slot] = -1;
            if (control >= 0) {
                int pad = iosPad();
                IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, control);
                boolean inside = IosTouchLayout.hit(
                        pad,
                        iosRects,
                        iosAllow(pad),
                        x,
                        y,
                        dp * 8.0f
                ) == control;
                // Releasing the next-weapon finger over a selector slot picks it; a quick release
                // on the button with no hold sends the next-weapon pulse.
                if (id == iosNextId) {
                    removeCallbacks(iosNextHold);
                    int selector = iosSelectorOpen ? iosSelectorHit(x, y) : -1;
                    if (selector >= 0) {
                        // Row 0 sends code 8 and row 1 code 9, with the slot image minus one:
                        // image 3 in the weapon row sends (8, 2).
                        int index = iosSelectorRow == 0 ? 8 : 9;
                        // Selector items are packed as five-bit codes, one per slot.
                        int code = (iosSelectorItems >>> selector * 5 & 31) - 1;
                        GameActivity.nativeTouchWeapon(
                                index,
                                code,
                                cursorContext
                        );
                    } else if (!iosNextHeld && inside) {
                        input.pulse(64);
                    }
                    iosNextId = -1;
                    iosNextHeld = false;
                    iosSelectorOpen = false;
                    iosSelectorSelected = -1;
                    invalidate();
                    return;
                }
                // Releasing the inactive hand inside its button switches hands with pulse 2;
                // sliding off first cancels the switch.
                if (iosSwitchOnRelease[slot]) {
                    iosSwitchOnRelease[slot] = false;
                    if (inside) {
                        input.pulse(2);
                    }
                }
                // Reload acts on release: with the second hand active it sends weapon code 10,
                // otherwise the reload pulse.
                if (spec.action == 8388608
                        && inside) {
                    if ((vehicleFlags & IOS_ACTIVE_PLASMID) != 0) {
                        GameActivity.nativeTouchWeapon(10, 0, cursorContext);
                    } else {
                        input.pulse(8388608);
                    }
                }
                // Pause, Use and 4096 act only on release inside; Use sends the search-again bit
                // instead when CONTEXT_REROLL is set.
                if ((spec.action == 16
                        || spec.action == -1
                        || spec.action == 4096)
                        && IosTouchLayout.hit(
                        pad,
                        iosRects,
                        iosAllow(pad),
                        x,
                        y,
                        dp * 8.0f
                ) == control) {
                    if (spec.action == -1) {
                        iosPause();
                    } else if (spec.action == 16
                            && (vehicleFlags & CONTEXT_REROLL) != 0) {
                        input.pulse(8388608);
                    } else {
                        input.pulse(spec.action);
                    }
                }
            }
        }
        // Any finger that started TouchInput contact ends it here, after the button handling.
        if (input.owns(id)) {
            input.up(id, x, y, now);
        }
    }

    /**
     * Buttons 10 and above are hidden while the selector is open.
     */
    private boolean iosVisible(int pad, int index) {
        if (iosSelectorOpen && index >= 10) {
            return false;
        }
        IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, index);
        // In a cinematic only pause remains.
        if ((vehicleFlags & CONTEXT_CINEMATIC) != 0) {
            return spec.action == IosTouchLayout.PAUSE;
        }
        // A non-zero gate lists vehicleFlags bits of which at least one must be set.
        if (spec.gate != 0 && (vehicleFlags & spec.gate) == 0) {
            return false;
        }
        if (spec.action == IosTouchLayout.USE && !showUse) {
            return false;
        }
        if (spec.action == IosTouchLayout.FIRE && !handsAllow(0)) {
            return false;
        }
        if (spec.action == IosTouchLayout.ALT && !handsAllow(1)) {
            return false;
        }
        // && binds before ||, so only actions RELOAD and NEXT depend on handsAllow(5); every other
        // action passes.
        return spec.action != IosTouchLayout.RELOAD && spec.action != IosTouchLayout.NEXT || handsAllow(5);
    }

    /**
     * On-screen and default spoken names, English or Russian by text().
     */
    private String label(int index) {
        switch (index) {
            case 0:
                return text("Fire", "Огонь");
            case 1:
                return text("Weapon / plasmid", "Оружие / плазмид");
            case 2:
                return text("Jump", "Прыжок");
            case 3:
                return text("Crouch", "Присесть");
            case 4:
                return text("Use", "Использовать");
            case 5:
                return text("Reload / EVE / select", "Зарядить / EVE / выбор");
            case 6:
                return text("Ammo up (Q)", "Патроны вверх (Q)");
            case 7:
                return text("More", "Ещё");
            case 8:
                return text("Pause", "Пауза");
            case 9:
                return text("Quick save", "Быстрое сохранение");
            case 10:
                return text("Additional settings", "Дополнительно");
            case 11:
                return text("Keyboard", "Клавиатура");
            case 13:
                return text("Fire 2", "Огонь 2");
            case 14:
                return text("Aim", "Прицел");
            case 15:
                return text("Rescue", "Спасти");
            case 16:
                return text("Harvest ADAM", "Собрать ADAM");
            case 17:
                return text("Search again", "Обыскать ещё");
            case 18:
                return text("Hack", "Взлом");
            default:
                // Ids without a case fall to Menu or Play depending on playing, as icon() does.
                return text(playing ? "Menu" : "Play", playing ? "Меню" : "Игра");
        }
    }

    /**
     * Resets every override to its default, then reads the stored ones, keeping positions inside
     * 0-1 on both axes, sizes within TouchLayout's dp range and valid display modes. A null
     * preferences object simply leaves the defaults.
     */
    private void loadCustomLayout(PortPreferences preferences) {
        Arrays.fill(customX, Float.NaN);
        Arrays.fill(customY, Float.NaN);
        Arrays.fill(customSize, 0);
        Arrays.fill(customDisplay, -1);
        if (preferences == null) {
            return;
        }
        for (int item = 0; item < TouchLayout.COUNT; item++) {
            String name = TouchLayout.NAMES[item];
            float x = preferences.getFloat("touchX" + name, Float.NaN);
            float y = preferences.getFloat("touchY" + name, Float.NaN);
            // A missing key reads as NaN, which fails these comparisons and so leaves the default.
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                customX[item] = x;
                customY[item] = y;
            }
            int size = preferences.getInt("touchSize" + name, 0);
            int placement = preferences.getInt("touchDisplay" + name, -1);
            if (size >= TouchLayout.MIN_DP && size <= TouchLayout.MAX_DP) {
                customSize[item] = size;
            }
            // More (7) keeps only its screen bit, so it can never be placed in the radial menu.
            if (TouchLayout.validDisplay(placement)) {
                customDisplay[item] = item == 7
                        ? placement & 1
                        : placement;
            }
        }
    }

    /**
     * Loads the pill bitmaps and editor font once. Any failure clears all three bitmaps so
     * drawPill falls back to vector pills; the font is read only after the bitmaps load.
     */
    private void loadEditorStyle() {
        if (editorStyleLoaded) {
            return;
        }
        editorStyleLoaded = true;
        String[] names = {
                "native-editor-button-up.png",
                "native-editor-button-over.png",
                "native-editor-button-down.png"
        };
        try {
            for (int index = 0; index < 3; index++) {
                try (InputStream texture = getContext().getAssets().open(names[index])) {
                    editorButtons[index] = BitmapFactory.decodeStream(texture);
                    if (editorButtons[index] == null) {
                        throw new IOException("Invalid native editor skin: " + names[index]);
                    }
                }
            }
            editorFont = Typeface.createFromAsset(getContext().getAssets(),
                    "native-editor-font.ttf");
        } catch (IOException | RuntimeException ex) {
            Arrays.fill(editorButtons, null);
            Log.w("MireRen", "Native editor assets unavailable", ex);
        }
    }

    /**
     * Sets the bit and saves it at once, so a hint is not repeated even if the app stops soon
     * after.
     */
    private void markHint(int bit) {
        hintsSeen |= bit;
        PortPreferences preferences = preferences();
        if (preferences != null) {
            preferences.put("touchHints", hintsSeen);
            activity().savePortSettings(null);
        }
    }

    /**
     * Local play/menu switch used only without an authoritative engine and outside context 1.
     * Resuming after this overlay's own pause sends the pause pulse again, and a pending editor
     * request opens here once the context lacks bit 2.
     */
    private void mode(boolean playing) {
        if (authoritative) {
            return;
        }
        if ((cursorContext & 3) == 1) {
            return;
        }
        release();
        this.playing = playing;
        layoutDirty = true;
        if (playing && pausedByControl) {
            input.pulse(128);
            pausedByControl = false;
        }
        if (playing && layoutPending
                && (cursorContext & 2) == 0) {
            editLayout();
        }
        updateGyro();
        invalidate();
    }

    /**
     * Whether a free touch starts the movement stick: the left 40% of the safe width (the right
     * 40% when left-handed), below its top 35%. Right-handed on a 2000 x 1000 safe area at the
     * origin, (700, 500) maps to (0.35, 0.5) and moves.
     */
    private boolean movementZone(float x, float y) {
        float width = width();
        float height = height();
        float localX = (x - safe.left) / width;
        float localY = (y - safe.top) / height;
        float splitX = leftHanded ? 0.6f : 0.4f;
        return (leftHanded ? localX > splitX : localX < splitX)
                && localY > 0.35f;
    }

    /**
     * Virtual node under a point for hover: pie slots or centre while the pie is open, editor
     * pills, then controls.
     */
    private int nodeAt(float x, float y) {
        if (pieOpen) {
            int item = TouchLayout.pieHit(
                    x, y, pieX, pieY, pieR * 0.36f,
                    pieR, pieItems.length
            );
            // pieHit outside the dial gives no node.
            return item == TouchLayout.CENTER
                    ? NODE_PIE_CENTER
                    : item >= 0 ? NODE_PIE + item : -1;
        }
        if (editing) {
            int tool = toolHit(x, y);
            if (tool >= 0) {
                return NODE_TOOL + tool;
            }
        }
        return hit(x, y);
    }

    /**
     * Screen-reader bounds: tools use their rectangle, the pie centre the hub, pie slots a 48 dp
     * square on the label ring, and controls their circle's square.
     */
    private Rect nodeBounds(int node) {
        if (node >= NODE_TOOL) {
            float[] bounds = tools[node - NODE_TOOL];
            return new Rect((int) bounds[0], (int) bounds[1],
                    (int) bounds[2], (int) bounds[3]);
        }
        float centerX;
        float centerY;
        float radius;
        if (node == NODE_PIE_CENTER) {
            centerX = pieX;
            centerY = pieY;
            radius = pieR * 0.36f;
        } else if (node >= NODE_PIE) {
            double angle = TouchLayout.sectorAngle(
                    node - NODE_PIE, pieItems.length);
            centerX = pieX + (float) Math.sin(angle) * pieRing();
            centerY = pieY - (float) Math.cos(angle) * pieRing();
            radius = 24.0f * dp;
        } else {
            centerX = controlX[node];
            centerY = controlY[node];
            radius = controlR[node];
        }
        return new Rect((int) (centerX - radius), (int) (centerY - radius),
                (int) (centerX + radius), (int) (centerY + radius));
    }

    /**
     * The Reset pill gets a spoken two-tap hint; pie slots use the long labels.
     */
    private String nodeLabel(int node) {
        if (node == NODE_TOOL + TOOL_RESET) {
            return text("Reset layout, tap twice", "Сбросить раскладку, нажмите дважды");
        }
        if (node >= NODE_TOOL) {
            return toolLabel(node - NODE_TOOL);
        }
        if (node == NODE_PIE_CENTER) {
            return text("Close", "Закрыть");
        }
        if (node >= NODE_PIE) {
            return pieLabel(pieItems[node - NODE_PIE], true);
        }
        return accessibilityLabel(node);
    }

    /**
     * Which node ids currently exist: only pie nodes while the pie is open, tool nodes in the
     * editor once placed, otherwise shown controls.
     */
    private boolean nodeValid(int node) {
        if (pieOpen) {
            return node == NODE_PIE_CENTER || node >= NODE_PIE
                    && node < NODE_PIE + pieItems.length;
        }
        if (editing && node >= NODE_TOOL && node < NODE_TOOL + tools.length) {
            return tools[node - NODE_TOOL] != null;
        }
        return node >= 0 && node < TouchLayout.COUNT && shown[node];
    }

    /**
     * Shows a hint unless its bit is already seen or another hint is still up; the bit is marked
     * as soon as it is shown, not when the player acts on it.
     */
    private void offer(int bit, String english, String russian) {
        long now = SystemClock.uptimeMillis();
        if ((hintsSeen & bit) != 0
                || hintText != null && now < hintUntil) {
            return;
        }
        hintText = text(english, russian);
        hintUntil = now + HINT_MS;
        // Schedules a redraw just after expiry so drawHint clears the prompt.
        postInvalidateDelayed(HINT_MS + 50);
        invalidate();
        markHint(bit);
    }

    /**
     * Offers the first unseen hint whose condition holds, in a fixed priority, then checks again
     * 5550 ms later, just after that hint's 5500 ms display ends.
     */
    private void offerHint() {
        if (!playing || editing || !authoritative || !touchEnabled || !touchPrompts
                || (vehicleFlags & CONTEXT_CINEMATIC) != 0) {
            return;
        }
        // If a hint is still showing, the next check waits until 50 ms after it expires.
        long left = hintUntil - SystemClock.uptimeMillis();
        if (hintText != null && left > 0) {
            postDelayed(hintCheck, left + 50);
            return;
        }
        if ((hintsSeen & HINT_LOOK) == 0) {
            offer(HINT_LOOK, "Drag on the right to look · hold Fire and drag to aim while shooting",
                    "Ведите пальцем справа — обзор · держите «Огонь» и ведите — стрельба с прицеливанием");
        } else if (handsAllow(5) && (hintsSeen & HINT_WEAPON) == 0) {
            offer(HINT_WEAPON,
                    "Reload: tap · cycle: swipe · hold and drag to choose a weapon or plasmid",
                    "Перезарядка — касание · смена — смахивание · удерживайте и ведите, чтобы выбрать оружие или плазмид");
        } else if ((weaponSlots & HANDS_HOLDING) != 0 && (hintsSeen & HINT_AMMO) == 0) {
            offer(HINT_AMMO, "Hold the ammo counter to switch ammo types",
                    "Удерживайте счётчик патронов, чтобы сменить тип боеприпасов");
        } else if (vitalsControl && (vehicleFlags & CONTEXT_VITALS) != 0
                && (hintsSeen & HINT_VITALS) == 0) {
            offer(HINT_VITALS, "Health gauge: tap for a first aid kit · hold for more actions",
                    "Шкала здоровья: касание — аптечка · удержание — другие действия");
        } else if ((weaponSlots & HANDS_PLASMID) != 0
                && (hintsSeen & 256) == 0) {
            offer(256, "Reload refills EVE while holding a plasmid",
                    "Перезарядка с плазмидом пополняет EVE");
        } else {
            return;
        }
        // Reached only when a hint was offered; once none apply, the chain stops until a context
        // or hand change posts hintCheck again.
        postDelayed(hintCheck, 5550L);
    }

    /**
     * Opens the options dialog for the edited control, wrapped in a scroller; a second request
     * while one is open does nothing.
     */
    private void openButtonOptions() {
        if (editOptions != null) {
            return;
        }
        ScrollView scroller = new ScrollView(getContext());
        scroller.addView(new ButtonOptions());
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(text("Configure buttons", "Настройка кнопок"))
                .setView(scroller)
                .setPositiveButton(text("Back to layout", "К раскладке"), null)
                .create();
        editOptions = dialog;
        // Clears editOptions only if this dialog is still the current one.
        dialog.setOnDismissListener(closed -> {
            if (editOptions == closed) {
                editOptions = null;
            }
        });
        dialog.show();
    }

    /**
     * Opens a pie of the given kind centred at (x, y), or as close as the safe area allows. id is
     * the holding finger, -1 for a sticky pie, and source the control that opened it, -1 for the
     * gauge.
     */
    private void openPie(int id, float x, float y, int kind, int source) {
        closePie();
        pieItems = pieItems(kind);
        pieKind = kind;
        pieSource = source;
        pieOpen = true;
        pieId = id;
        pieSelected = -1;
        pieSticky = false;
        pieDragged = false;
        pieStartX = x;
        pieStartY = y;
        pieR = pieRadius(pieItems.length);
        // If the safe width is smaller than the dial, the max() bound makes the clamp pin the dial
        // to the left edge, and likewise to the top.
        pieX = clamp(x, safe.left + pieR, Math.max(safe.left + pieR, getWidth() - safe.right - pieR));
        pieY = clamp(y, safe.top + pieR, Math.max(safe.top + pieR, getHeight() - safe.bottom - pieR));
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        // The first actions pie gets a one-time title telling how to use it, worded for the gauge
        // or for More by source.
        pieHint = kind == PIE_ACTIONS && (hintsSeen & HINT_MORE) == 0
                ? pieSource < 0
                ? text("Hold the health gauge and slide toward an action",
                        "\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0448\u043a\u0430\u043b\u0443 \u0437\u0434\u043e\u0440\u043e\u0432\u044c\u044f \u0438 "
                        + "\u043f\u0440\u043e\u0432\u0435\u0434\u0438\u0442\u0435 \u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044e")
                : text("Hold More and slide toward an action",
                        "\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u00ab\u0415\u0449\u0451\u00bb "
                        + "\u0438 \u043f\u0440\u043e\u0432\u0435\u0434\u0438\u0442\u0435 \u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044e")
                : null;
        if (pieHint != null) markHint(HINT_MORE);
        invalidate();
    }

    /**
     * Caption width: the chord between neighbouring slots on a circle 20 dp inside the label ring,
     * capped at 64% of the radius, minus 6 dp. With six slots, pieR 200 px and dp 2 this is
     * min(88, 116) = 88 px.
     */
    private float pieCaptionWidth(int count) {
        return Math.min((float) ((pieRing() - dp * 20f) * 2f * Math.sin(Math.PI / Math.max(2, count)))
                - dp * 6f, pieR * 0.64f - dp * 6f);
    }

    /**
     * A touch while the pie is open and has no finger: outside the dial it closes the pie and
     * swallows the finger; inside it becomes the pie finger and selects the slot under it. A pie
     * that already has a finger ignores it.
     */
    private boolean pieDown(int id, float x, float y) {
        if (pieId >= 0) return false;
        int item = TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR,
                pieItems.length);
        if (item == -1) {
            closePie();
            swallowed = id;
            return true;
        }
        pieId = id;
        pieSticky = true;
        // Any hit code below -1 becomes no selection.
        pieSelected = Math.max(-1, item);
        invalidate();
        return true;
    }

    private int pieIcon(int code) {
        // Codes at or below -100 stand for radial action -100 - code.
        if (code <= PIE_CONTROL) return icon(PIE_CONTROL - code);
        switch (code) {
            case TOOLS: return 28;
            case MORE_MAIN: return 26;
            case ABILITIES: return 13;
            case SETTINGS: return 23;
            case 256: return 34;
            case 512: return 35;
            case 1024:
            case 524288: return 1;
            case 2048: return 5;
            case 4096: return 37;
            case 1048576: return 22;
            case 2097152: return 2;
            case 4194304: return 38;
            case 16777216: return 36;
            case 33554432: return 39;
            case 67108864: return 37;
            default: return 0;
        }
    }

    /**
     * Pie contents by kind. The actions list holds first aid, help, the Ammo and More submenus
     * and, when enabled in the radial, hack, rescue, harvest, zoom and any other control not
     * radial by default.
     */
    private int[] pieItems(int kind) {
        if (kind == PIE_ABILITIES) {
            return new int[] {8192, 16384, 32768, 65536, 131072, 262144, 1024, 524288, MORE_MAIN};
        }
        if (kind == PIE_TOOLS) {
            return new int[] {256, 512, 1048576, 4194304, SETTINGS, MORE_MAIN};
        }
        // 23 entries hold the eight fixed and optional codes plus every extra control.
        int[] items = new int[23];
        int count = 0;
        items[count++] = 16777216;
        if (inRadial(18)) items[count++] = 33554432;
        items[count++] = 4096;
        if (inRadial(15)) items[count++] = 2048;
        if (inRadial(16)) {
            items[count++] = 67108864;
        }
        items[count++] = ABILITIES;
        items[count++] = TOOLS;
        if (inRadial(14)) items[count++] = 2097152;
        // Extra actions not placed on screen by default are added as -100 - id.
        for (int id : TouchLayout.ORDER) {
            // Extra controls must be available in the radial right now, so their entries change
            // with context and hands.
            if (!TouchLayout.defaultRadial(id) && availableInRadial(id)) items[count++] = PIE_CONTROL - id;
        }
        return Arrays.copyOf(items, count);
    }

    /**
     * keyHints selects the long form used for titles and accessibility; without it the short
     * caption for the dial is returned.
     */
    private String pieLabel(int code, boolean keyHints) {
        if (code <= PIE_CONTROL) {
            int action = PIE_CONTROL - code;
            if (action == 5) return keyHints
                    ? text("Reload / EVE", "Зарядить / EVE")
                    : text("Reload", "Зарядить");
            if (action == 1 && !keyHints) return text("Switch", "Смена");
            return label(action);
        }
        for (int shortcut = 0; shortcut < 6; shortcut++) {
            // 8192 << n for n 0-5 are the six shortcut bits: 32768 is shortcut 2, labelled F3.
            if (code == 8192 << shortcut) {
                return keyHints ? text("Plasmid shortcut ", "Выбор плазмида ")
                        + (shortcut + 1) : "F" + (shortcut + 1);
            }
        }
        switch (code) {
            case TOOLS: return keyHints
                    ? text("Save, load and journals", "Сохранение, загрузка и журналы")
                    : text("More", "Далее");
            case MORE_MAIN: return keyHints ? text("Back to actions", "Назад к действиям")
                    : text("Back", "Назад");
            case ABILITIES: return keyHints ? text("Plasmids and ammo types", "Плазмиды и типы патронов")
                    : text("Ammo", "Патроны");
            case SETTINGS: return keyHints
                    ? text("Additional settings", "Дополнительно")
                    : text("Options", "Опции");
            case 256: return keyHints ? text("Quick save (F8)", "Быстрое сохранение (F8)")
                    : text("Save", "Сохр.");
            case 512: return keyHints ? text("Quick load (F9)", "Быстрая загрузка (F9)")
                    : text("Load", "Загр.");
            case 1024: return keyHints
                    ? text("Previous ammo type (Q)", "Предыдущие патроны (Q)")
                    : text("Ammo+", "Патр.+");
            case 2048: return keyHints
                    ? text("Rescue Little Sister (L)", "Спасти Сестричку (L)")
                    : text("Rescue", "Спасти");
            case 4096: return keyHints ? text("Context help (M)", "Помощь (M)")
                    : text("Help", "Помощь");
            case 524288: return keyHints
                    ? text("Next ammo type (B)", "Следующие патроны (B)")
                    : text("Ammo-", "Патр.-");
            case 1048576: return keyHints
                    ? text("Play unread audio log (T)", "Прослушать аудиодневник (T)")
                    : text("Log", "Журнал");
            case 2097152: return keyHints
                    ? text("Zoom cycle (Z)", "Режим прицела (Z)")
                    : text("Zoom", "Прицел");
            case 4194304: return keyHints
                    ? text("Toggle walking (Ctrl)", "Переключить ходьбу (Ctrl)")
                    : text("Walk", "Шаг");
            case 16777216: return keyHints ? text("First aid kit (F)", "Аптечка (F)")
                    : text("Heal", "Лечить");
            case 33554432: return keyHints ? text("Hack (V)", "Взлом (V)")
                    : text("Hack", "Взлом");
            case 67108864: return keyHints
                    ? text("Hint / harvest Little Sister (H)", "Подсказка / собрать ADAM (H)")
                    : text("Tip/ADAM", "Сов/ADAM");
            default: return "";
        }
    }

    /**
     * Updates the selection under the finger. A sticky pie selects by position on the dial; a
     * held-open pie selects by drag direction from the press point once the finger has moved 12
     * dp, so the dial need not lie under the finger.
     */
    private void pieMove(float x, float y) {
        int selected = pieSticky
                ? TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR,
                pieItems.length)
                : -1;
        if (!pieSticky) {
            if (Math.hypot(x - pieStartX, y - pieStartY) > dp * 12f) pieDragged = true;
            if (pieDragged) selected = TouchLayout.sector(x - pieStartX, y - pieStartY,
                    pieItems.length, dp * 24f);
        }
        // Out-of-dial and centre codes all become -1; a tick plays only when a real slot is
        // entered.
        selected = Math.max(-1, selected);
        if (selected != pieSelected) {
            pieSelected = selected;
            if (selected >= 0) haptic(HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    /**
     * Radius is 118 dp for up to 5 items, 128 dp for 6 to 9, plus 6 dp per extra item, so 12 items
     * give 146 dp; only a layoutScale above 1 enlarges it, and it is capped at 45% of the smaller
     * safe side.
     */
    private float pieRadius(int count) {
        float size = count <= 5 ? 118f : 128f + 6f * Math.max(0, count - 9);
        return Math.min(size * dp * Math.max(1f, layoutScale), Math.min(height(), width()) * 0.45f);
    }

    private float pieRing() {
        return pieR * 0.7f;
    }

    /**
     * Acts on a chosen pie code. Submenu codes reopen a pie at the same centre and source,
     * settings runs its action, and control codes are checked and mapped to their input bit before
     * the pulse.
     */
    private void pieSelect(int code) {
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        if (code == ABILITIES) {
            openPie(-1, pieX, pieY, PIE_ABILITIES, pieSource);
            return;
        }
        if (code == TOOLS) {
            openPie(-1, pieX, pieY, PIE_TOOLS, pieSource);
            return;
        }
        if (code == MORE_MAIN) {
            openPie(-1, pieX, pieY, PIE_ACTIONS, pieSource);
            return;
        }
        if (code == SETTINGS) {
            release();
            if (settingsAction != null) settingsAction.run();
            return;
        }
        if (code <= PIE_CONTROL) {
            int action = PIE_CONTROL - code;
            // A control that stopped being available while the pie was open does nothing.
            if (!availableInRadial(action)) return;
            if (action == 8) {
                activate(action);
                return;
            }
            // Reload maps to its input bit instead of the local WEAPON code, which pulse cannot
            // send.
            code = action == 5 ? 8388608 : action(action);
        }
        // Help (4096) is pulsed after a 120 ms delay; the other codes at once.
        if (code == 4096) input.pulseDelayed(code, 120L);
        else input.pulse(code);
    }

    private float pieTitleWidth() {
        return Math.min(pieR * 2.4f, width() - dp * 32f);
    }

    /**
     * A release without any drag keeps a held-open pie on screen as sticky. Otherwise lifting over
     * nothing keeps a sticky pie open; lifting on a slot or the centre, or any drag release,
     * closes it and sends the slot's code if there is one.
     */
    private void pieUp(float x, float y) {
        pieMove(x, y);
        if (!pieSticky && !pieDragged) {
            pieSticky = true;
            pieId = -1;
            pieSelected = -1;
            invalidate();
            return;
        }
        int item = pieSelected;
        boolean center = pieSticky && TouchLayout.pieHit(x, y, pieX, pieY,
                pieR * 0.36f, pieR, pieItems.length) == TouchLayout.CENTER;
        if (item < 0 && !center && pieSticky) {
            pieId = -1;
            pieSelected = -1;
        } else {
            int code = item >= 0 ? pieItems[item] : 0;
            closePie();
            if (code != 0) pieSelect(code);
        }
        invalidate();
    }

    /**
     * Routes a new classic finger in order: control hit, open pie, menu, health gauge, ammo
     * counter, weapon bar scrub, centre press, and finally a stick or look contact.
     */
    private void pointerDown(int id, float x, float y, long time) {
        int gesture = hit(x, y);
        // In a cinematic only the pause control reacts.
        if (playing && (vehicleFlags & CONTEXT_CINEMATIC) != 0
                && gesture != 8) return;
        if (pieOpen && pieDown(id, x, y)) return;
        if (gesture >= 0) {
            int action = action(gesture);
            if (action == MORE || action == ABILITIES) {
                openPie(id, x, y, action == MORE ? PIE_ACTIONS : PIE_ABILITIES, gesture);
                return;
            }
            if (action == WEAPON) {
                weaponDown(id, x, y, time);
                return;
            }
            if (action == 256) {
                scoresDown(id, x, y, time);
                return;
            }
            // Local actions and pause wait in a utility slot and act on release only if still
            // inside, so sliding off cancels them.
            if (action < 0 || action == 128) {
                for (int i = 0; i < utility.length; i++) {
                    if (utility[i] < 0) {
                        utility[i] = gesture;
                        utilityIds[i] = id;
                        break;
                    }
                }
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                return;
            }
            // Fire 2 (13) uses mode 4 while the stick is moving and mode 1 otherwise; every other
            // control uses mode 3.
            int mode = gesture != 13 ? 3
                    : input.moving() ? 4 : 1;
            if (playing && input.down(id, x, y, action, mode, time)) {
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return;
        }
        // Outside play an empty-screen touch drives the menu cursor.
        if (!playing) {
            uiDown(id, x, y);
            return;
        }
        if (vitalsId < 0 && !pieOpen && vitalsHit(x, y)) {
            vitalsId = id;
            vitalsX = x;
            vitalsY = y;
            postDelayed(vitalsHold, VITALS_HOLD_MS);
            haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            invalidate();
            return;
        }
        if (ammoId < 0 && ammoHit(x, y)) {
            ammoId = id;
            ammoX = x;
            ammoY = y;
            ammoTime = time;
            postDelayed(ammoHold, 320L);
            haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }
        // The scrub needs the contact to start; if no scrub can begin, the contact is ended at
        // once.
        if (scrubId < 0 && weaponBarHit(x, y)
                && input.down(id, x, y, 0, 4, time)) {
            if (!scrubStart(id, x, false)) input.up(id, x, y, time);
            return;
        }
        // A 112 dp square at the screen centre, offered when use or hack is possible and neither
        // rescue nor harvest flag (0xc0) is set.
        if (centerId < 0 && Math.abs(x - getWidth() * 0.5f) <= dp * 56f
                && Math.abs(y - getHeight() * 0.5f) <= dp * 56f
                && (vehicleFlags & 0x30) != 0
                && (vehicleFlags & 0xc0) == 0) {
            centerId = id;
            centerX = x;
            centerY = y;
            centerTime = time;
            centerContext = cursorContext;
            centerHeld = false;
            postDelayed(centerHold, CENTER_HOLD_MS);
        }
        // The centre press also starts a look or stick contact here, so looking still works from
        // the centre.
        input.down(id, x, y, 0,
                movementZone(x, y) ? 1 : 2, time);
    }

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
            // Moving past 1.5 times the touch slop turns the ammo press into a stick contact
            // started at the original point and time, so no motion is lost.
            if (Math.hypot(x - ammoX, y - ammoY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f) {
                removeCallbacks(ammoHold);
                ammoId = -1;
                input.down(id, ammoX, ammoY, 0, 1, ammoTime);
                input.move(id, x, y, time); // the drag continues from here
            }
        } else if (id == vitalsId) {
            // Dragging off the gauge cancels both the tap and the hold, and the rest of the drag
            // is ignored.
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
            // Engine-driven UIs use the gesture helper; other menus move the shared cursor unless
            // the engine owns a text UI.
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
            if (playing) {
                input.move(id, x, y, time);
            }
        }
    }

    /** Ends the gesture that owns the released pointer. */
    private void pointerUp(int id, float x, float y, long time) {
        // A centre press is checked before the normal routing, because the same finger also owns a
        // look contact that is ended below.
        if (id == centerId) {
            removeCallbacks(centerHold);
            centerId = -1;
            // Counts as a tap only if the hold never fired, it was shorter than CENTER_HOLD_MS,
            // the context is unchanged, use is offered, and the finger stayed within touch slop.
            if (!centerHeld && playing && !editing
                    && time - centerTime < CENTER_HOLD_MS && centerContext == cursorContext
                    && centerContext == GameActivity.nativeTouchContext()) {
                int flags = vehicleFlags;
                if ((flags & CONTEXT_USE) != 0
                        && (flags & 0xc0) == 0
                        && Math.hypot(x - centerX, y - centerY)
                        <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    input.pulse(16); // short center-screen tap
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        }
        // A swallowed finger's release is consumed and the marker cleared.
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
            // With vitalsControl off the gauge still swallows the tap, having been hittable only
            // for the radial.
            if (vitalsControl) {
                input.pulse(1 << 24);
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                markHint(HINT_VITALS);
            }
            invalidate();
        } else {
            int slot = utilitySlot(id);
            if (slot >= 0) {
                int action = utility[slot];
                utility[slot] = -1;
                // activate runs only if the finger is still over the control, within 12 dp.
                if (inside(action, x, y)) {
                    activate(action);
                }
            } else if (id == menuId) {
                if (uiInput.active()) {
                    uiInput.end(x, y);
                } else if (!authoritative || (cursorContext & 3L) != 3L) {
                    // rendered menus: release through the shared cursor
                    GameActivity.nativePointer(x / getWidth(), y / getHeight(), false);
                    // Releases the engine's cursor button; a refusal re-reads context.
                    if (!GameActivity.nativeTouch(0, 0, 0, 0, 0, cursorContext)) {
                        syncContext();
                    }
                }
                menuId = -1;
                // Reported as a click for accessibility services.
                performClick();
            } else if (playing) {
                input.up(id, x, y, time);
            }
        }
    }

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
        // No stick or inventory tab exists outside classic play; clearing them makes drawing and
        // hit tests skip both.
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
        // Only a static or always-visible stick claims its area, so the inventory tab avoids it; a
        // floating stick does not.
        if (classicStick != null && (staticStick || stickVisibility == 2)) {
            occupied.add(classicStick);
        }
        // The tab is 48 dp times the control scale; the bar rows span the safe width less 8 dp on
        // each side.
        float tab = 48f * scale * dp;
        float[] barTab = TouchLayout.inventoryTab(left, top, right, bottom, tab, dp,
                occupied, reserved);
        inventoryBar.layout(barTab, left + 8f * dp, right - 8f * dp, tab);
    }

    /** Whether a control is currently drawn as pressed. */
    private boolean pressed(int id) {
        // Positive input bits held in TouchInput draw pressed, as do utility presses, active
        // weapon and scrub gestures, the pie's source control and the control picked in the
        // editor.
        int bit = action(id);
        if (bit > 0 && (input.held() & bit) != 0) {
            return true;
        }
        for (int held : utility) {
            if (held == id) {
                return true;
            }
        }
        if (bit == WEAPON) {
            return weaponId >= 0
                    || scrubId >= 0 && scrubButton;
        }
        if ((bit == MORE || bit == ABILITIES)
                && pieOpen && pieSource == id) {
            return true;
        }
        return editing && id == editControl;
    }

    /** Reads the packed weapon and vehicle details from the engine. */
    private void readDetails() {
        long details = GameActivity.nativeTouchDetails();
        // The low 32 bits are weaponSlots and the high 32 vehicleFlags. Changes in the hand bits
        // and bit 0x8000 (mask 0x1F8000) move controls; changes in the weapon image bits 23-26
        // only change drawing.
        int weapon = (int) details;
        int detailChanges = weaponSlots ^ weapon;
        if ((detailChanges & 0x1F8000) != 0) {
            layoutDirty = true;
            invalidate();
        }
        if ((detailChanges & 0x7800000) != 0) {
            invalidate();
        }
        weaponSlots = weapon;

        // Both a change in the vitals or cinematic bits (0x3000) and a change in the plasmid hand
        // reschedule the hint check 1.5 s ahead.
        int vehicle = (int) (details >>> 32);
        // re-arm the hint check
        if (((vehicle ^ vehicleFlags) & 0x3000) != 0
                || (detailChanges & HANDS_PLASMID) != 0) {
            if (playing) {
                removeCallbacks(hintCheck);
                postDelayed(hintCheck, 1500);
            }
        }
        if (vehicle != vehicleFlags) {
            // Entering a cinematic or movement-only state (0x5000 bits newly set) during play
            // drops held input, or closes the editor without saving for a cinematic.
            boolean entered = (~vehicleFlags & vehicle & 0x5000) != 0;
            vehicleFlags = vehicle;
            if (entered && playing) {
                if (editing && (vehicle & CONTEXT_CINEMATIC) != 0) {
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
        // True only for an authoritative context with mode 3 that is both the current one and
        // still the engine's live one.
        return authoritative && (context & 3L) == 3L
                && context == cursorContext && context == GameActivity.nativeTouchContext();
    }

    private void refreshInventory() {
        // Redraws only when the bar reports its contents changed.
        if (inventoryBar.update(GameActivity.nativeTouchInventory(cursorContext))) {
            invalidate();
        }
    }

    /** Clears all gestures and held actions. */
    private void releaseInput() {
        // Resets every gesture owner to -1 and tells TouchInput, UiTouchInput and an open engine
        // picker to drop their state. It neither closes the keyboard nor cancels the inventory
        // bar; release() adds those.
        removeCallbacks(uiPoll);
        removeCallbacks(weaponHold);
        removeCallbacks(vitalsHold);
        removeCallbacks(ammoHold);
        removeCallbacks(centerHold);
        centerId = -1;
        ammoId = -1;
        vitalsId = -1;
        centerHeld = false;
        // Cancel code 7 with 15 closes an open engine picker, as cancelWeapon does.
        if (weaponPicker && (weaponSlots & PICKER_ACTIVE) != 0) {
            GameActivity.nativeTouchWeapon(7, 0xF, cursorContext);
        }
        // Null checks let this run during construction, before both inputs exist.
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
        // Unregisters the gyro even if the current state would want it; the next updateGyro call
        // re-registers.
        stopGyro();
        clearIosPointers();
        invalidate();
    }

    private void resetLayout() {
        // The first tap arms a three-second window and announces it; only a tap inside that window
        // clears the custom layout, which still needs Done to save.
        long now = SystemClock.uptimeMillis();
        if (now > resetDeadline) {
            resetDeadline = now + RESET_CONFIRM_MS;
            postInvalidateDelayed(RESET_CONFIRM_MS);
            announceForAccessibility(text("Tap Reset again to confirm.",
                    "Нажмите «Сброс» ещё раз для подтверждения."));
            invalidate();
            return;
        }
        loadCustomLayout(null);
        resetDeadline = 0;
        layoutDirty = true;
        invalidate();
    }

    private void resizeEditedButton(float size) {
        // Rounded to whole dp within TouchLayout's limits.
        customSize[editControl] = Math.round(clamp(size, TouchLayout.MIN_DP, TouchLayout.MAX_DP));
        layoutDirty = true;
        invalidate();
    }

    private void rumbleStop() {
        // Only cancels a vibration that rumblePoll started, so other one-shots are not cut short.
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
        // A second finger on scores while one is held is ignored.
        if (scoresId >= 0) {
            return;
        }
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        // When latched, any press switches the latch off and swallows the finger.
        if (input.latched(256)) {
            input.toggle(256);
            swallowed = id;
            return;
        }
        // Otherwise the bit is held while the finger stays down.
        if (input.down(id, x, y, 256, 4, time)) {
            scoresId = id;
            scoresTime = SystemClock.uptimeMillis();
        }
    }

    private void scoresUp(float x, float y, long time) {
        // A release within SCORES_TAP_MS latches the bit on; a longer hold just releases it.
        int id = scoresId;
        scoresId = -1;
        if (SystemClock.uptimeMillis() - scoresTime < SCORES_TAP_MS) {
            input.toggle(256);
        }
        input.up(id, x, y, time);
    }

    private void scrubMove(float x) {
        // The index is recomputed from the total offset since the start, not from the last step,
        // so fast drags do not drift.
        int index = TouchLayout.weaponIndex(scrubStart, x - scrubX, scrubStep, scrubSlots.length);
        if (scrubId >= 0 && index != scrubIndex) {
            scrubIndex = index;
            // Code 1 previews the slot; a refusal ends the scrub and re-reads the context.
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
        // The equipped slot code sits in weaponSlots bits 10-13.
        int current = slots >> 10 & 0xf;
        int[] available = TouchLayout.weaponSlots(slots);
        int index = -1;
        // Keeps the last match if a code repeats.
        for (int i = 0; i < available.length; i++) {
            if (available[i] == current) {
                index = i;
            }
        }
        // Needs the bar shown, at least two slots, and the equipped one among them.
        if ((slots & BAR_SHOWN) != 0 && available.length >= 2 && index >= 0) {
            float[] bar = weaponBar();
            scrubId = id;
            scrubSlots = available;
            scrubIndex = index;
            scrubStart = index;
            scrubX = x;
            scrubButton = button;
            // Pixels per slot, from the bar's fifth value and kept between 36 and 64 dp: at dp 2 a
            // value of 150 becomes 128.
            scrubStep = clamp(bar != null ? bar[4] : 48f * dp, dp * 36f, dp * 64f);
            if (!button) {
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return true;
        }
        return false;
    }

    private void scrubUp(float x, float y, long time) {
        // A final move first, so the release point decides the slot.
        scrubMove(x);
        int id = scrubId;
        scrubId = -1;
        if (id < 0) {
            return;
        }
        boolean changed = scrubIndex != scrubStart;
        // Commits with code 2 when the slot changed and code 3 otherwise.
        GameActivity.nativeTouchWeapon(changed ? 2 : 3, scrubSlots[scrubIndex], cursorContext);
        if (changed) {
            haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        input.up(id, x, y, time);
        if (changed && !scrubButton) {
            markHint(HINT_WEAPON);
        }
    }

    /** Toggles the soft keyboard while a text-entry UI is current. */
    private void showKeyboard() {
        // Opens the keyboard for a live engine text UI, or closes it if already requested.
        syncContext();
        if (!textUi(cursorContext)) {
            return;
        }
        if (imeRequested) {
            hideKeyboard();
            return;
        }
        // All touch input is dropped before the keyboard appears.
        releaseInput();
        imeSession += 1L;
        imeRequested = true;
        // The keyboard needs this view focused; without focus the request is abandoned.
        if (!requestFocus()) {
            imeRequested = false;
            return;
        }
        long context = cursorContext;
        InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            imeRequested = false;
            return;
        }
        // Restarting the input makes the system ask onCreateInputConnection for a connection in
        // the current context.
        manager.restartInput(this);
        // Shown one message later, and only if the request and the same text context still stand.
        post(() -> {
            // the UI may have changed before the post ran
            if (imeRequested && textUi(context)) {
                manager.showSoftInput(GameControls.this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void startPicker() {
        // The picker holds bit 1 << 27 on the weapon finger; if TouchInput refuses, the whole
        // weapon gesture is cancelled.
        if (!input.hold(weaponId, 1 << 27)) {
            cancelWeapon();
            return;
        }
        weaponPicker = true;
        haptic(HapticFeedbackConstants.LONG_PRESS);
        // Sends the current offset right away so a finger that moved during the hold selects at
        // once.
        weaponStick(weaponLastX, weaponLastY);
        invalidate();
    }

    private void startRumble() {
        // Restarts the poll from scratch, or stops any rumble when haptics are off.
        removeCallbacks(rumblePoll);
        if (hapticOn && hapticStrength > 0f) {
            postDelayed(rumblePoll, 40L);
            return;
        }
        rumbleStop();
    }

    private void stopGyro() {
        // Unregisters only when registered, and clears the timestamp so the next session starts
        // fresh.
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
        // A negative vehicle value marks a non-authoritative engine.
        authoritative = vehicle >= 0;
        int nextProfile = profileOverride > 0 ? profileOverride : Math.max(0, vehicle);
        if (profile != nextProfile) {
            profile = nextProfile;
            layoutDirty = true;
            invalidate();
        }
        // Details are read before the context comparison, so the flags are current when the new
        // context is handled.
        readDetails();
        if (context != cursorContext) {
            int oldWeaponId = weaponId;
            // A picker open across a switch into mode 3 survives: clearing weaponPicker keeps
            // releaseInput from sending the picker cancel, and the weapon finger is restored
            // afterwards.
            boolean aliveWhilePicking = weaponPicker
                    && (weaponSlots & PICKER_ACTIVE) != 0
                    && (context & 3L) == 3L;
            cursorContext = context;
            if (aliveWhilePicking) {
                weaponPicker = false;
            }
            release();
            // Play state follows the context's low bits whenever the context changes.
            playing = (context & 3L) == 2L;
            pausedByControl = false;
            if (aliveWhilePicking) {
                // keep the open picker on the same pointer
                weaponId = oldWeaponId;
                weaponPicker = true;
                pickerRow = -1;
                weaponStick(weaponLastX, weaponLastY);
            }
            // Leaving play discards unsaved editor changes.
            if (editing && !playing) {
                finishEditing(false);
            }
            layoutDirty = true;
            updateGyro();
            invalidate();
            // Prompts restart 1.5 s after entering play.
            removeCallbacks(hintCheck);
            if (playing && !editing) {
                postDelayed(hintCheck, 1500);
            }
        }
        // A pending editor request opens as soon as play runs without a cinematic.
        if (layoutPending && (context & 3L) == 2L
                && (vehicleFlags & CONTEXT_CINEMATIC) == 0) {
            editLayout();
        }
    }

    /** Picks the English or Russian text by the language setting; Russian is the default. */
    private String text(String english, String russian) {
        PortPreferences preferences = preferences();
        // Missing preferences, or a missing language key, select Russian.
        return preferences == null || "RUS".equals(preferences.getString("language", "RUS"))
                ? russian : english;
    }

    /** Runs an editor toolbar button. */
    private void tool(int index) {
        // 0 saves, 1 resets, 2 opens options, 3 cancels.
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
        // Each pill's hit area extends 6 dp beyond its rectangle.
        for (int i = 0; i < tools.length; i++) {
            float[] bounds = tools[i];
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
        // Only one finger drives a menu at a time.
        if (menuId >= 0) {
            return;
        }
        // Touching a menu closes any open keyboard.
        hideKeyboard();
        // Engine text UIs go through uiInput; a failed begin re-reads the context.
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
            // Other menus press the engine cursor button at the touch point; the release in
            // pointerUp lets it go.
            if (GameActivity.nativeTouch(0, 0, 0, 0, 1, cursorContext)) {
                menuId = id;
            } else {
                syncContext();
            }
        }
    }

    /** Registers or drops the gyro listener as the current state wants it. */
    private void updateGyro() {
        // Can run during construction before input exists.
        if (input == null) {
            return;
        }
        // Gyro runs only focused, visible, in play, outside the editor, pie and cinematics, and as
        // the gyro mode asks: firing means fire held or CONTEXT_FIRING, the gate is CONTEXT_AIMING
        // (0x400).
        boolean active = focused && isShown() && playing && !editing && !pieOpen
                && (vehicleFlags & CONTEXT_CINEMATIC) == 0
                && gyroWanted(gyroMode, (input.held() & 1) != 0 || (vehicleFlags & CONTEXT_FIRING) != 0,
                (vehicleFlags & 0x400) != 0);
        // A state change drops the last timestamp so no stale interval is integrated.
        if (active != gyroActive) {
            sensorTime = 0L;
            gyroActive = active;
        }
        if (active && gyro != null && !gyroListening) {
            // A failed registration leaves gyroListening false, so the next call retries.
            gyroListening = sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        } else if (!active) {
            stopGyro();
        }
    }

    /**
     * When More is hidden from the screen and any control is set to appear in the radial, the
     * health gauge stays hittable as the way to open the pie, even with vitalsControl off.
     */
    private boolean useGaugeForRadial() {
        if ((displayMode(7) & 1) != 0) return false;
        for (int style : customDisplay) if (style >= 0 && (style & 2) != 0) return true;
        return false;
    }

    /**
     * Utility slot owned by a pointer, or -1.
     */
    private int utilitySlot(int id) {
        for (int i = 0; i < utility.length; i++) if (utility[i] >= 0 && utilityIds[i] == id) return i;
        return -1;
    }

    /**
     * Both the base rules and the hand rules must pass.
     */
    private boolean visible(int index) { return baseVisible(index) && handsAllow(index); }

    /**
     * Coarse visual fingerprint: held bits, stick offset quantised to 1/24 of full travel, pie
     * selection and picker state; small moves that would not change the drawing do not redraw.
     */
    private void visualState(int[] out) {
        boolean moving = input.moving();
        out[0] = input.held();
        // MIN_VALUE marks an idle stick distinctly from a centred one.
        out[1] = moving ? Math.round(input.moveX() * 24) : Integer.MIN_VALUE;
        out[2] = moving ? Math.round(input.moveY() * 24) : 0;
        out[3] = pieOpen ? pieSelected : -3;
        out[4] = weaponPicker ? 1 : 0;
    }

    private float[] vitals() {
        // (vehicleFlags & 0x3000) must be exactly 0x2000: vitals shown and no cinematic.
        if (!playing || editing || (vehicleFlags & 0x3000) != 0x2000)
            return null;
        if (!vitalsControl && !useGaugeForRadial()) return null;
        // The gauge rectangle comes from TouchLayout and clears the HUD controls.
        return TouchLayout.vitals(getWidth(), getHeight(), uiScale, hudControlClearStage());
    }

    private boolean vitalsHit(float x, float y) {
        float[] r = vitals();
        return r != null && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    private float[] weaponBar() {
        if (!playing || editing || (weaponSlots & BAR_SHOWN) == 0) return null;
        // The bar's slot count is the number of set bits in the low ten bits of weaponSlots.
        return TouchLayout.weaponBar(0, 0, getWidth(), getHeight(), uiScale,
                Integer.bitCount(weaponSlots & 0x3ff));
    }

    private boolean weaponBarHit(float x, float y) {
        float[] r = weaponBar();
        // 8 dp of margin on three sides and no lower bound, so touches below the bar still hit it.
        return r != null && x >= r[0] - dp * 8 && x <= r[2] + dp * 8 && y >= r[1] - dp * 8;
    }

    private void weaponDown(int pointer, float x, float y, long when) {
        // Only one weapon finger at a time, and only if TouchInput accepts the contact.
        if (weaponId >= 0 || !input.down(pointer, x, y, 0, 4, when)) return;
        weaponId = pointer;
        weaponPicker = false;
        weaponSwipe = 0;
        weaponSwiped = false;
        pickerRow = -1;
        pickerStep = 0;
        weaponLastX = weaponX = x;
        weaponLastY = weaponY = y;
        postDelayed(weaponHold, PICK_HOLD_MS);
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Mostly horizontal moves, |dx| at least 1.4 |dy|, step the weapon; each change in the swipe
     * step sends one pulse in its direction, limited by allowWeaponStep. Any move past touch slop
     * also cancels the pending picker.
     */
    private void weaponMove(float x, float y) {
        weaponLastX = x;
        weaponLastY = y;
        if (weaponPicker) { weaponStick(x, y); return; }
        float dx = x - weaponX, dy = y - weaponY;
        if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            removeCallbacks(weaponHold);
        if (Math.abs(dx) >= Math.abs(dy) * 1.4f) {
            // TouchLayout turns the offset into a step count, so swiping back toward the press
            // point steps back.
            int step = TouchLayout.weaponSwipeStep(dx, dy, dp);
            if (weaponSwipe != step) {
                weaponSwiped = true;
                int sign = step > weaponSwipe ? 1 : -1;
                weaponSwipe = step;
                if (input.allowWeaponStep(System.nanoTime())) {
                    // Step the weapon selection in the direction of the swipe.
                    input.pulse(sign > 0 ? 64 : 32);
                    weaponTick();
                }
            }
        }
    }

    /**
     * Picker steering: more than 24 dp up picks row 0, more than 24 dp down row 1, and between is
     * neutral. The column is the x offset in 48 dp steps, limited to ±15 and sent as 0-30: at dp
     * 1, 100 px right gives round(2.08) = 2, sent as 17.
     */
    private void weaponStick(float x, float y) {
        if ((weaponSlots & PICKER_ACTIVE) == 0) return;
        float dy = y - weaponY;
        int row = dy < -dp * 24 ? 0 :
                dy > dp * 24 ? 1 : -1;
        int step = Math.max(-15,
                Math.min(15, Math.round((x - weaponX) / (dp * 48))));
        // Only changes are sent.
        if (row == pickerRow && step == pickerStep) return;
        pickerRow = row; pickerStep = step;
        // Only a chosen row sends a selection; the neutral middle row selects nothing.
        if (row >= 0 && GameActivity.nativeTouchWeapon(row == 0 ? 4 : 5,
                step + 15, cursorContext)) weaponTick();
    }

    /**
     * Selection tick: the predefined tick at full strength, otherwise a 20 ms one-shot at the
     * scaled amplitude; without a working vibrator the view's clock-tick feedback is used.
     */
    private void weaponTick() {
        if (!hapticOn || !(hapticStrength > 0)) return;
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                if (hapticStrength >= 1f)
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
                else vibrator.vibrate(VibrationEffect.createOneShot(20L,
                        Math.max(1, Math.min(255, Math.round(hapticStrength * 255))))); return;
            }
        } catch (RuntimeException ignored) {}
        haptic(HapticFeedbackConstants.CLOCK_TICK);
    }

    /**
     * Ends the weapon gesture. An open picker takes the final position, then confirm code 6 with a
     * chosen row or cancel code 7 without one; otherwise a short unswiped tap within 1.5 times the
     * touch slop sends the reload pulse.
     */
    private void weaponUp(float x, float y, long when) {
        removeCallbacks(weaponHold);
        int id = weaponId;
        weaponId = -1;
        if (weaponPicker) {
            weaponStick(x, y);
            // Releasing the picker confirms the chosen row, or cancels when none is chosen.
            if ((weaponSlots & PICKER_ACTIVE) != 0)
                GameActivity.nativeTouchWeapon(pickerRow >= 0 ? 6 : 7, 15, cursorContext);
            weaponPicker = false;
            input.stick(0, 0);
            input.up(id, x, y, when);
            return;
        }
        // Takes the final swipe step before the contact ends.
        weaponMove(x, y);
        input.up(id, x, y, when);
        // A short tap without a swipe sends a primary tap on release.
        float dx = x - weaponX, dy = y - weaponY;
        if (!weaponSwiped && Math.hypot(dx, dy)
                <= ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f)
            input.pulse(8388608);
    }

    /**
     * At least 1 px, like height().
     */
    private float width() { return Math.max(1, getWidth() - safe.left - safe.right); }

    /**
     * Whether an input prompt may be shown now: nothing in progress and not context 1.
     */
    boolean canOfferInputPrompt() {
        return !editing && !pieOpen && !imeRequested && menuId < 0 && !input.hasContacts()
                && (cursorContext & 3L) != 1L;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // With touch exploration on, hover moves drive the virtual nodes; otherwise the normal
        // hover path applies.
        AccessibilityManager manager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isTouchExplorationEnabled())
            return super.dispatchHoverEvent(event);
        // Hover exit clears the hovered node; the return value reports whether a node lies under
        // the finger.
        int node = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? -1
                : nodeAt(event.getX(), event.getY());
        if (node != hovered) {
            accessibilityEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            hovered = node;
            accessibilityEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        }
        return node >= 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Layout is rebuilt before super.draw runs onDraw, so the overlays below use the same
        // layout.
        prepareClassicLayout();
        super.draw(canvas);
        // The classic stick and the inventory bar are painted over the regular controls.
        if (!iosScheme()) drawClassicStick(canvas);
        if (inventoryBarVisible()) drawInventoryBar(canvas);
    }

    void editLayout() {
        // Release all touch input before the full-screen editor takes over.
        release();
        // The editor starts with control 0 selected, so it is highlighted and preselected in the
        // options dialog.
        editing = true;
        layoutPending = false;
        layoutDirty = true;
        resetDeadline = 0;
        editControl = 0;
        invalidate();
        announceForAccessibility(text("Drag a control. Tap Done to save.",
                "Перетащите кнопки. Нажмите «Готово» для сохранения."));
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() { return accessibility; }

    /**
     * Back closes, in order, the keyboard, the editor without saving, then the pie; false leaves
     * Back to the activity.
     */
    boolean handleBack() {
        if (imeRequested) { hideKeyboard(); return true; }
        if (editing) { finishEditing(false); return true; }
        if (pieOpen) { closePie(); return true; }
        return false;
    }

    /**
     * Closes the keyboard if it was requested or seen, bumping imeSession so the old connection
     * goes stale.
     */
    void hideKeyboard() {
        if (!imeRequested && !imeWasVisible) return;
        imeSession++;
        imeWasVisible = imeRequested = false;
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            /* Restarting the input drops the current connection; the new session number makes
             * any late commits or deletions from it ignored. */
            imm.restartInput(this);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * HUD clearance in stage units for the current height, passed to TouchLayout when reserving
     * HUD areas.
     */
    float hudClearStage() { return TouchLayout.hudClear(dp, getHeight()); }

    /**
     * In the sprite scheme the clearance is the lower of the bottom edges of buttons 2 and 3 plus
     * 6 dp, converted to 720-unit stage space; at 1440 px height and dp 2 a 300 px bottom becomes
     * 156 units, plus a fixed offset from VITALS_STAGE.
     */
    float hudControlClearStage() {
        if (!iosScheme()) return hudClearStage();
        iosPlace();
        float bottom = Math.max(iosRects[10], iosRects[14]);
        return (bottom + dp * 6) * 720f / Math.max(1, getHeight()) +
                (40 - TouchLayout.VITALS_STAGE[0]) * 1.5f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // An open or animating inventory bar is reset before the safe area changes.
        inventoryBar.cancel();
        /* Inset changes resize the layout, so release every finger and held input before
         * applying the new safe area. */
        releaseInput();
        boolean keyboard;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            safe.set(bars.left, bars.top, bars.right, bars.bottom);
            keyboard = insets.isVisible(WindowInsets.Type.ime());
        } else {
            int bottom = insets.getSystemWindowInsetBottom();
            int navigation = insets.getStableInsetBottom();
            keyboard = bottom > navigation;
            /* Before API 30 the keyboard shows up in the ordinary bottom inset, so a bottom inset
             * above the stable one means the keyboard is open; the safe area keeps only the
             * smaller of the two. */
            safe.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), Math.min(bottom, navigation));
        }
        if (keyboard) imeWasVisible = true;
        else if (imeWasVisible) hideKeyboard();
        cutoutSafe.set(0, 0, 0, 0);
        // Gesture insets exist from API 29 and keep the classic stick clear of the bottom swipe
        // area.
        bottomGestureInset = Build.VERSION.SDK_INT >= 29 ? insets.getSystemGestureInsets().bottom : 0;
        // Cutout insets widen the classic safe area and also form the sprite layout's own bounds.
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                cutoutSafe.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                safe.left = Math.max(safe.left, cutout.getSafeInsetLeft());
                safe.top = Math.max(safe.top, cutout.getSafeInsetTop());
                safe.right = Math.max(safe.right, cutout.getSafeInsetRight());
                safe.bottom = Math.max(safe.bottom, cutout.getSafeInsetBottom());
            }
        }
        layoutDirty = true;
        invalidate();
        return insets;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the context heartbeat and rumble once attached; both are removed on detach.
        post(contextPoll);
        startRumble();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // The view reports itself as a text editor only while the keyboard is requested for an
        // authoritative text UI.
        return imeRequested && authoritative &&
                (cursorContext & 3L) == 3L;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (!onCheckIsTextEditor()) return null;
        // Plain text with no suggestions, no fullscreen extract view and a Done action.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Opt out of fullscreen extraction; the editor is invisible over the game view.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE;
        outAttrs.initialSelStart = outAttrs.initialSelEnd = 0;

        // The connection is bound to the context and session at creation; later changes make it
        // stale.
        final long context = cursorContext;
        final long session = ++imeSession;
        // Commits and deletions go to the engine in that context.
        final TouchText text = new TouchText(new TouchText.Sink() {
            @Override public boolean commit(String value) { return GameActivity.nativeText(value, context); }
            @Override public boolean delete(int characters) { return GameActivity.nativeDelete(characters, context); }
        });
        return new BaseInputConnection(this, false) {
            // The connection is only usable while its session is current and the game still
            // shows the text prompt; otherwise the keyboard is closed.
            private boolean ready() {
                if (imeRequested && session == imeSession &&
                        textUi(context)) return true;
                // A current session in a dead context also closes the keyboard.
                if (session == imeSession) hideKeyboard();
                return false;
            }
            @Override public boolean commitText(CharSequence value, int newCursorPosition) {
                // Only a cursor position of 1, after the new text, is accepted.
                return ready() && newCursorPosition == 1 && text.commit(value);
            }
            @Override public boolean setComposingText(CharSequence value, int newCursorPosition) {
                return ready() && newCursorPosition == 1 && text.compose(value);
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                return ready() && text.delete(before, after);
            }
            @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                return ready() && text.deleteCodePoints(before, after);
            }
            @Override public boolean finishComposingText() {
                return ready() && text.finish();
            }
            // The engine keeps the text, so nothing after the cursor is exposed, and only
            // text.before is offered before it.
            @Override public CharSequence getTextAfterCursor(int n, int flags) { return ""; }
            @Override public CharSequence getTextBeforeCursor(int n, int flags) {
                return ready() ? text.before(n) : ""; }
            @Override public CharSequence getSelectedText(int flags) { return null; }
            @Override public int getCursorCapsMode(int reqModes) { return 0; }
            @Override public boolean performEditorAction(int editorAction) {
                if (!ready()) return false;
                // Finish any composition before closing the keyboard.
                boolean finished = text.finish(); hideKeyboard(); return finished;
            }
            @Override public boolean sendKeyEvent(KeyEvent event) {
                if (!ready()) return false;
                int key = event.getKeyCode();
                // Delete acts on key-down; key-up is consumed without effect.
                if (key == KeyEvent.KEYCODE_DEL)
                    return event.getAction() != KeyEvent.ACTION_DOWN || text.backspace();
                // Enter and Back submit on key-down; the matching key-up is consumed.
                if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK)
                    return event.getAction() == KeyEvent.ACTION_DOWN ? performEditorAction(EditorInfo.IME_ACTION_DONE) : true;
                int unicode = event.getUnicodeChar(); // respects the active layout and modifiers
                return event.getAction() == KeyEvent.ACTION_DOWN && unicode > 0 &&
                        text.commit(new String(Character.toChars(unicode)));
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view discards unsaved layout edits and stops every posted task and the
        // vibrator.
        if (editing) finishEditing(false);
        removeCallbacks(contextPoll);
        removeCallbacks(uiPoll);
        removeCallbacks(hintCheck);
        removeCallbacks(rumblePoll);
        rumbleStop();
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilds only when draw() did not already do it.
        if (layoutDirty) buildLayout();
        // The sprite layout replaces all classic drawing during play.
        if (iosScheme() && playing && !editing) {
            drawIos(canvas);
            return;
        }
        Typeface previous = paint.getTypeface();
        // The editor darkens the screen and uses its own font, restored after drawing.
        if (editing) {
            loadEditorStyle();
            if (editorFont != null) paint.setTypeface(editorFont);
            canvas.drawColor(0x8C0B0D10);
            paint.setStyle(Paint.Style.FILL);
        }
        drawVitals(canvas);
        for (int i = 0; i < shown.length; i++) if (shown[i]) drawControl(canvas, i);
        if (editing) {
            for (int i = 0; i < shown.length; i++) if (shown[i]) drawEditorCaption(canvas, i);
            drawTools(canvas);
        }
        // The hint is hidden while the pie is open.
        if (pieOpen) drawPie(canvas);
        else drawHint(canvas);
        paint.setTypeface(previous);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // While the keyboard is requested, Back arrives here. Consume the press and release and
        // close the keyboard on release.
        if (keyCode == KeyEvent.KEYCODE_BACK && imeRequested) {
            if (event.getAction() == KeyEvent.ACTION_UP) hideKeyboard();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Samples while inactive or from another sensor only reset the reference.
        if (!gyroActive || event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            // Forget the last timestamp so the next gyro session starts fresh.
            sensorTime = 0L;
            return;
        }
        // Without a display the rotation is taken as 0.
        Display display = getDisplay();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        long lastTime = this.sensorTime;
        sensorTime = event.timestamp;
        // Reset the reference across a display rotation rather than integrating across it.
        if (rotation != sensorRotation) {
            sensorRotation = rotation;
            return;
        }
        // Frame time in seconds; a first sample or a gap over 0.1 s is skipped.
        double delta = (event.timestamp - lastTime) * 1e-9;
        if (lastTime == 0L || delta <= 0 || delta > 0.1) return;
        float up, right;
        // Maps device axes to screen up and right for the current rotation: at 90 degrees device y
        // is up and negated x is right.
        switch (rotation) {
            case Surface.ROTATION_90:
                up = event.values[1];
                right = -event.values[0];
                break;
            case Surface.ROTATION_180:
                up = -event.values[0];
                right = -event.values[1];
                break;
            case Surface.ROTATION_270:
                up = -event.values[1];
                right = event.values[0];
                break;
            case Surface.ROTATION_0:
            default:
                up = event.values[0];
                right = event.values[1];
                break;
        }
        // The turn to the right feeds the first look axis and the upward turn the second, each
        // scaled by gyroSensitivity and converted to camera counts.
        input.relativeLook(cameraCounts(gyroDelta(right, delta) * gyroSensitivity),
                cameraCounts(gyroDelta(up, delta) * gyroSensitivity));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size change may be a rotation; release all input held on the old layout.
        release();
        // The new layout is built on the next draw.
        layoutDirty = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Context is synced before every event so routing uses the current mode.
        syncContext();
        if (iosScheme() && playing && !editing) return iosOnTouch(event);
        int action = event.getActionMasked(), index = event.getActionIndex();
        // A cancel resets the inventory bar and every gesture.
        if (action == MotionEvent.ACTION_CANCEL) {
            inventoryBar.cancel();
            releaseInput();
            return true;
        }
        if (editing) return editTouch(event);
        prepareClassicLayout();
        // Tells TouchInput where the classic stick rests, or that there is none.
        if (classicStick != null) input.movementStick(staticStick, (classicStick[0] + classicStick[2]) * 0.5f,
                (classicStick[1] + classicStick[3]) * 0.5f, (classicStick[2] - classicStick[0]) * 0.5f, false);
        else input.movementStick(false, 0f, 0f, 0f, false);
        if (!inventoryBarVisible()) inventoryBar.hide();
        int id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        long time = event.getEventTime();
        if (action == MotionEvent.ACTION_DOWN && playing) requestUnbufferedDispatch(event);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // The inventory bar gets first chance at a new finger; otherwise normal routing runs.
            if (!inventoryBarVisible() || !inventoryBar.down(id, x, y, time)) pointerDown(id, x, y, time);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            visualState(visualBefore);
            // Replays batched history before the current sample, routing each pointer to the bar
            // or its gesture.
            for (int historical = 0; historical <= event.getHistorySize(); historical++) {
                for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                    boolean past = historical < event.getHistorySize();
                    int pointerId = event.getPointerId(pointer);
                    float pointerX = past ? event.getHistoricalX(pointer, historical) : event.getX(pointer);
                    float pointerY = past ? event.getHistoricalY(pointer, historical) : event.getY(pointer);
                    if (inventoryBar.owns(pointerId)) {
                        inventoryBar.move(pointerId, pointerX, pointerY, ViewConfiguration.get(getContext()).getScaledTouchSlop());
                        invalidate();
                    }
                    else pointerMove(pointerId, pointerX, pointerY, past ? event.getHistoricalEventTime(historical) : time);
                }
            }
            visualState(visualAfter);
            if (!Arrays.equals(visualBefore, visualAfter)) invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // A bar finger's release takes a final move, opens, closes or selects; opening
            // refreshes the contents, and a selection the engine accepts ticks.
            if (inventoryBar.owns(id)) {
                boolean wasOpen = inventoryBar.open;
                inventoryBar.move(id, x, y, ViewConfiguration.get(getContext()).getScaledTouchSlop());
                InventoryBar.Selection selection = inventoryBar.up(id, x, y, time);
                if (!wasOpen && inventoryBar.open) refreshInventory();
                if (selection != null && GameActivity.nativeTouchInventorySelect(
                        selection.phase, selection.image, selection.itemClass, cursorContext)) weaponTick();
            }
            else pointerUp(id, x, y, time);
            if (!inventoryBarVisible()) inventoryBar.hide();
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * Losing focus drops all input; regaining it only re-checks the gyro.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        if (!hasFocus) release();
        else updateGyro();
    }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Full reset: inventory bar, keyboard and every gesture.
     */
    void release() {
        inventoryBar.cancel();
        hideKeyboard();
        releaseInput();
    }

    /**
     * Rereads every touch preference, clamping each to its range, then reloads the custom layout,
     * pushes options to the engine and TouchInput, and reads the engine state. Input is released
     * first because positions and sizes may change.
     */
    void reloadSettings() {
        release();
        settingsPending = false;
        // Density is reread here, so a density change takes effect on the next reload.
        dp = getResources().getDisplayMetrics().density;
        PortPreferences preferences = preferences();
        int deadZone = 12;
        if (preferences != null) {
            sensitivity = clamp(preferences.getFloat("touchSensitivity", 0.22f), 0.04f, 3f);
            scale = clamp(preferences.getFloat("touchScale", 1f), 0.65f, 1.6f);
            opacity = clamp(preferences.getFloat("touchOpacity", 0.65f), 0.2f, 1f);
            int storedDeadZone = preferences.getInt("touchStickDeadZone", 12);
            if (PortPreferences.validStickDeadZone(storedDeadZone)) deadZone = storedDeadZone;
            stickVisibility = preferences.getInt("touchStickVisibility", 1);
            if (stickVisibility < 0 || stickVisibility > 2) stickVisibility = 1;
            staticStick = preferences.getBoolean("touchStaticStick", false);
            showWeaponBar = preferences.getBoolean("touchWeaponBar", true);
            uiScale = TouchLayout.clampUiScale(preferences.getFloat("uiScale",
                    TouchLayout.defaultUiScale(getResources().getConfiguration().smallestScreenWidthDp)));
            leftHanded = preferences.getBoolean("touchLeftHanded", false);
            showMore = preferences.getBoolean("touchMore", false);
            vitalsControl = preferences.getBoolean("touchVitals", true);
            boolean enabled = preferences.getBoolean("touchEnabled", true);
            int defaultScheme = enabled ? 1 : 0;
            int scheme = preferences.getInt("touchScheme", defaultScheme);
            // Stored schemes outside 0-3 fall back to 1 when touch is enabled, else 0.
            if (scheme < 0 || scheme > 3) scheme = defaultScheme;
            touchEnabled = enabled;
            // With touch enabled, scheme 0 falls back to scheme 1.
            touchScheme = enabled && scheme == 0 ? 1 : scheme;
            iosUiScale = clamp(preferences.getFloat("iosUiScale", 1f), 0.5f, 2f);
            hapticOn = preferences.getBoolean("haptic", true);
            hapticStrength = clamp(preferences.getFloat("hapticStrength", 1f), 0f, 1f);
            touchAimAssist = preferences.getBoolean("touchAimAssist", false);
            showUse = preferences.getBoolean("touchUse", true);
            touchPrompts = preferences.getBoolean("touchPrompts", true);
            invertY = preferences.getBoolean("touchInvertY", false);
            gyroMode = Math.max(0, Math.min(4, preferences.getInt("touchGyro", 0)));
            profileOverride = Math.max(0, Math.min(4, preferences.getInt("touchVehicleProfile", 0)));
            gyroSensitivity = clamp(preferences.getFloat("touchGyroSensitivity", 1f), 0.1f, 5f);
            hintsSeen = preferences.getInt("touchHints", 0);
        }
        loadCustomLayout(preferences);
        // The engine is told 4 for the sprite scheme, otherwise 1 or 0 for prompts on or off.
        GameActivity.nativeTouchOptions(touchEnabled, iosScheme() ? 4 : touchPrompts ? 1 : 0);
        GameActivity.nativeTouchAim(touchAimAssist);
        startRumble();
        // Look sensitivity is divided by dp so the same physical drag turns the same amount on any
        // density: 0.22 gives 0.88 counts per dp.
        input.configure(scale * 60f * dp, cameraCounts(sensitivity) / dp,
                preferences != null ? clamp(preferences.getFloat("touchAltSensitivity", 1f), 0.1f, 3f) : 1f, invertY);
        input.deadZone(deadZone);
        input.density(dp);
        input.acceleration(preferences == null || preferences.getBoolean("touchAcceleration", true));
        // The menu scroll step is 24 dp times uiScale.
        uiInput.configure(ViewConfiguration.get(getContext()).getScaledTouchSlop(), dp * 24f * uiScale);
        // Authoritative state and profile are set directly here; syncContext does the same on
        // later polls.
        int vehicle = GameActivity.nativeTouchVehicle();
        authoritative = vehicle >= 0;
        profile = profileOverride > 0 ? profileOverride : Math.max(0, vehicle);
        readDetails();
        setContentDescription(text("Touch controls. Drag on the right to look; tap screen center to use, hold it to hack.",
                "\u0421\u0435\u043d\u0441\u043e\u0440\u043d\u043e\u0435 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435. \u0412\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u043b\u044c\u0446\u0435\u043c \u0441\u043f\u0440\u0430\u0432\u0430 \u0434\u043b\u044f \u043e\u0431\u0437\u043e\u0440\u0430; \u043a\u0430\u0441\u0430\u043d\u0438\u0435 \u0446\u0435\u043d\u0442\u0440\u0430 \u2014 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435, \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 \u2014 \u0432\u0437\u043b\u043e\u043c."));
        layoutDirty = true;
        updateGyro();
        invalidate();
    }

    /**
     * Marks the editor as wanted and opens it at once if already playing without a cinematic.
     */
    void requestLayoutEditor() {
        layoutPending = true;
        syncContext();
    }

    /**
     * Defers the reload until applyPendingSettings finds nothing in progress.
     */
    void requestSettingsReload() {
        settingsPending = true;
        applyPendingSettings();
    }

    void setPauseAction(BooleanSupplier pauseAction) {
        this.pauseAction = pauseAction;
    }

    void setSettingsAction(Runnable settingsAction) {
        this.settingsAction = settingsAction;
    }

    /**
     * Dialog content for the control in editControl: a spinner over the editable controls, a size
     * slider and the two display checkboxes, all writing straight into the custom arrays and
     * marking the layout dirty.
     */
    private final class ButtonOptions extends LinearLayout {
        private final TextView sizeLabel;
        private final SeekBar size;
        private final CheckBox screen, radial;
        private boolean refreshing;

        ButtonOptions() {
            super(GameControls.this.getContext());
            setOrientation(VERTICAL);
            int pad = Math.round(dp * 24);
            setPadding(pad, 0, pad, 0);
            // Only editable controls in layout order are offered; the spinner starts on the
            // current editControl.
            int[] ids = Arrays.stream(TouchLayout.ORDER).filter(GameControls.this::editable).toArray();
            String[] labels = new String[ids.length];
            int selected = 0;
            for (int i = 0; i < ids.length; i++) {
                labels[i] = label(ids[i]);
                if (ids[i] == editControl) selected = i;
            }
            Spinner spinner = new Spinner(getContext());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(dp * 48)));
            spinner.setSelection(selected);
            sizeLabel = new TextView(getContext());
            addView(sizeLabel);
            size = new SeekBar(getContext());
            // Slider range 0-156 stands for 44-200 dp, offset by 44.
            size.setMax(156);
            size.setContentDescription(text("Button size", "Размер кнопки"));
            addView(size, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(dp * 44)));
            screen = new CheckBox(getContext()); screen.setText(text("Show on screen", "Показывать на экране"));
            addView(screen);
            radial = new CheckBox(getContext()); radial.setText(text("Show in radial menu", "Показывать в радиальном меню"));
            addView(radial);
            refresh();
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    editControl = ids[position];
                    refresh();
                    GameControls.this.invalidate();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekbar, int value, boolean fromUser) {
                    if (!fromUser) return;
                    // Only user moves resize; programmatic progress from refresh is ignored by
                    // fromUser.
                    resizeEditedButton(value + 44f);
                    showSize(customSize[editControl]);
                }
                public void onStartTrackingTouch(SeekBar seekbar) {}
                public void onStopTrackingTouch(SeekBar seekbar) {}
            });
            // Display mode bits: 1 = on screen, 2 = in radial menu
            screen.setOnCheckedChangeListener((button, checked) -> place(1, checked));
            radial.setOnCheckedChangeListener((button, checked) -> place(2, checked));
        }

        /**
         * Starts from the effective mode, so toggling one bit fixes the other bit as an explicit
         * override.
         */
        private void place(int bit, boolean enabled) {
            if (refreshing) return;
            int mode = displayMode(editControl);
            customDisplay[editControl] = enabled ? mode | bit : mode & ~bit;
            layoutDirty = true;
            GameControls.this.invalidate();
        }

        /**
         * refreshing keeps the checkbox listeners from writing while the controls are being set.
         */
        private void refresh() {
            refreshing = true;
            int mode = displayMode(editControl);
            screen.setChecked((mode & 1) != 0);
            radial.setChecked((mode & 2) != 0);
            // More cannot be placed in the radial, matching loadCustomLayout.
            radial.setEnabled(editControl != 7);
            // Pause keeps its fixed size; the slider shows it disabled.
            boolean fixed = editControl == 8;
            int sizeDp = fixed ? (int) TouchLayout.SIZE[8]
                    : customSize[editControl] > 0 ? customSize[editControl] : Math.round(buttonSize(editControl) / dp);
            size.setEnabled(!fixed);
            size.setProgress(sizeDp - 44);
            showSize(sizeDp);
            refreshing = false;
        }

        private void showSize(int sizeDp) {
            sizeLabel.setText(text("Size", "Размер") + "  " + sizeDp + " dp");
        }
    }
}
