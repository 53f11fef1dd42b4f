package org.mireren.port;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import java.util.function.BooleanSupplier;

final class GameControls extends View implements SensorEventListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect safe = new Rect();
    private final Rect cutoutSafe = new Rect();
    private final InventoryBar inventoryBar = new InventoryBar();
    private boolean showWeaponBar = true;
    private final float[] controlX = new float[19];
    private final float[] controlY = new float[19];
    private final float[] controlR = new float[19];
    private final float[] customX = new float[19];
    private final float[] customY = new float[19];
    private final boolean[] shown = new boolean[19];
    private final int[] customSize = new int[19];
    private final int[] customDisplay = new int[19];
    private boolean touchEnabled = true;
    private int touchScheme = 1;
    private float iosUiScale = 1f;
    private float hapticStrength = 1f;
    private boolean hapticOn = true;
    private float[] iosRects;
    private final int[] iosIds;
    private final int[] iosHits;
    private final boolean[] iosSwitchOnRelease;
    private int iosNextId;
    private boolean iosNextHeld;
    private final Runnable iosNextHold;
    private boolean iosSelectorOpen;
    private int iosSelectorItems;
    private int iosSelectorSelected;
    private float[] iosSelectorRects;
    private int editId;
    private int editControl;
    private int pinchId;
    private float editDX, editDY, pinchSpan, pinchSize;
    private AlertDialog editOptions;
    private boolean editing;
    private long cursorContext;
    private Vibrator vibrator;
    private boolean layoutDirty;
    private int toolId, toolPressed;
    private float dp;
    private boolean playing;
    private boolean authoritative;
    private boolean pausedByControl;
    private BooleanSupplier pauseAction;
    private boolean pieOpen;
    private boolean weaponPicker;
    private boolean staticStick;
    private int vehicleFlags;
    private int weaponSlots;
    private int weaponId;
    private int ammoId;
    private float ammoX, ammoY;
    private long ammoTime;
    private final Runnable ammoHold;
    private int pieId;
    private int swallowed;
    private int vitalsId;
    private float vitalsX, vitalsY;
    private final Runnable vitalsHold;
    private final TouchInput input;

    private void drawVitals(Canvas canvas) {
        float[] r = vitalsId >= 0 ? vitals() : null;
        if (r == null) return;
        // The corner radius is a quarter of the box height. Fill and outline are drawn on the same
        // rect.
        float radius = (r[3] - r[1]) * 0.25f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33FFAE42);
        canvas.drawRoundRect(r[0], r[1], r[2], r[3], radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp * 2.4f);
        paint.setColor(0xFFFFAE42);
        canvas.drawRoundRect(r[0], r[1], r[2], r[3], radius, radius, paint);
    }

    private boolean editTouch(MotionEvent ev) {
        int mask = ev.getActionMasked();
        int index = ev.getActionIndex();
        int pointerId = ev.getPointerId(index);
        float x = ev.getX(index);
        float y = ev.getY(index);
        // Positions must be current before hit testing or computing drag offsets.
        prepareClassicLayout();
        if (mask == MotionEvent.ACTION_DOWN) {
            int tool = toolHit(x, y);
            // A toolbar tool is only taken when no other finger already holds one. Otherwise the
            // first finger on a button becomes the drag finger.
            if (tool >= 0 && toolId < 0) {
                toolId = pointerId;
                toolPressed = tool;
            } else if (editId < 0) {
                int control = hit(x, y);
                if (control >= 0) {
                    editId = pointerId;
                    editControl = control;
                    editDX = controlX[control] - x;
                    editDY = controlY[control] - y;
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        } else if (mask == MotionEvent.ACTION_POINTER_DOWN && editId >= 0 && pinchId < 0) {
            int anchor = ev.findPointerIndex(editId);
            if (anchor >= 0) {
                float span = (float) Math.hypot(x - ev.getX(anchor), y - ev.getY(anchor));
                // A second finger closer than 12 dp is ignored, which keeps pinchSpan from being
                // near zero when it is later used as a divisor.
                if (span >= dp * 12f) {
                    pinchId = pointerId;
                    pinchSpan = span;
                    // The starting size is kept in dp so the ratio below scales it directly.
                    pinchSize = buttonSize(editControl) / dp;
                }
            }
        } else if (mask == MotionEvent.ACTION_MOVE) {
            int anchor = editId >= 0 ? ev.findPointerIndex(editId) : -1;
            int scale = pinchId >= 0 ? ev.findPointerIndex(pinchId) : -1;
            if (anchor >= 0) {
                float edx = ev.getX(anchor), edy = ev.getY(anchor);
                if (scale >= 0) {
                    float span = (float) Math.hypot(edx - ev.getX(scale), edy - ev.getY(scale));
                    // Example: starting size 60 dp, starting span 100 px, current span 150 px
                    // gives 90 dp.
                    resizeEditedButton(pinchSize * span / pinchSpan);
                } else {
                    dragTo(editControl, edx + editDX, edy + editDY);
                }
            }
        } else if (mask == MotionEvent.ACTION_UP || mask == MotionEvent.ACTION_POINTER_UP) {
            if (pointerId == toolId) {
                int released = toolPressed;
                toolPressed = -1;
                toolId = -1;
                // The tool runs only if the finger lifts over the same tool it pressed.
                if (toolHit(x, y) == released) tool(released);
            }
            if (pointerId == editId) {
                editId = -1;
                pinchId = -1;
            } else if (pointerId == pinchId) {
                pinchId = -1;
                int anchor = ev.findPointerIndex(editId);
                if (anchor >= 0) {
                    // After the pinch finger lifts, the offset is taken again from the remaining
                    // finger so the button does not jump when dragging resumes.
                    editDX = controlX[editControl] - ev.getX(anchor);
                    editDY = controlY[editControl] - ev.getY(anchor);
                }
            }
        }
        invalidate();
        return true;
    }

    private boolean editable(int control) {
        // Controls 10, 11 and 12, and any control whose action is 0, cannot be edited.
        return control != 11
                && control != 10
                && control != 12
                && action(control) != 0;
    }

    private void finishEditing(boolean save) {
        release();
        editing = false;
        layoutDirty = true;
        if (editOptions != null) editOptions.dismiss();
        PortPreferences prefs = preferences();
        if (save && prefs != null) {
            for (int i = 0; i < 19; i++) {
                // Unset values are stored as empty strings: a NaN position, a size of zero or
                // less, or a negative display value.
                prefs.put("touchX" + TouchLayout.NAMES[i], Float.isNaN(customX[i]) ? "" : Float.toString(customX[i]));
                prefs.put("touchY" + TouchLayout.NAMES[i], Float.isNaN(customX[i]) ? "" : Float.toString(customY[i]));
                prefs.put("touchSize" + TouchLayout.NAMES[i], customSize[i] > 0 ? Integer.toString(customSize[i]) : "");
                prefs.put("touchDisplay" + TouchLayout.NAMES[i],
                        customDisplay[i] >= 0 ? Integer.toString(customDisplay[i]) : "");
            }
            activity().savePortSettings(null);
        } else {
            // Without saving, the stored layout is reloaded, which discards the edits.
            loadCustomLayout(prefs);
        }
        applyPendingSettings();
        updateGyro();
        invalidate();
    }

    /** Whether the finger layer may act on gameplay-only controls right now. */
    private boolean gameplayAllows(int control) {
        // Only the low two bits of cursorContext matter, and the value 1 blocks gameplay controls.
        if (!playing || !touchEnabled
                || (cursorContext & 3L) == 1L) return false;
        // While flag 0x1000 is set, only control 8 is allowed.
        if ((vehicleFlags & 0x1000) != 0) {
            return control == 8;
        }
        return (vehicleFlags & 0x4000) == 0
                || control != 4;
    }

    /**
     * Per-frame change in degrees from a gyro <b>rate</b> (rad/s) and the
     * frame <b>dt</b> in seconds. Dead-zoned in proportion to the frame time
     * and clamped.
     */
    static float gyroDelta(float radPerSec, double seconds) {
        // Rejects a non-finite rate, a non-positive frame time and any frame longer than 0.1 s, so
        // a stall or resume never turns into one large jump.
        if (!Float.isFinite(radPerSec) || seconds <= 0 || seconds > 0.1) {
            return 0f;
        }
        // Example: 1 rad/s over 0.016 s is about 0.917 degrees. The dead zone is 0.016 * 0.4 =
        // 0.0064, leaving about 0.910. The magnitude is capped at 25 and the sign of the raw value
        // is kept.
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
        // Scheme 2 always listens, and scheme 4 listens when either condition holds. Any other
        // scheme value never listens.
        return scheme == 2
                || (scheme == 1 && allowed)
                || (scheme == 3 && fireGate)
                || (scheme == 4 && (allowed || fireGate));
    }

    /** Whether the current hand availability permits this powered control. */
    private boolean handsAllow(int control) {
        int slots = weaponSlots;
        // Outside editing, controls 14 to 18 are each gated by their own vehicle flag bit.
        if (!editing) {
            if (control == 18) return (vehicleFlags & 0x20) != 0;
            if (control == 15) return (vehicleFlags & 0x40) != 0;
            if (control == 16) return (vehicleFlags & 0x80) != 0;
            if (control == 17) return (vehicleFlags & 0x100) != 0;
            if (control == 14) return (vehicleFlags & 0x800) != 0;
        }
        // The hand checks below apply only when bit 0x100000 of weaponSlots is set. In edit mode
        // every control passes.
        if (editing || (slots & 0x100000) == 0) return true;
        boolean left = (slots & 0x10000) != 0;
        boolean right = (slots & 0x40000) != 0;
        switch (control) {
            case 0:
            case 13:
                return left;
            case 1:
                return (slots & 0x20000) != 0 && right;
            case 5:
                return left && (right || (slots & 0x80000) == 0);
            default:
                return true;
        }
    }

    private void haptic(int feedback) {
        // Writing the test as !(x > 0) also rejects NaN.
        if (!hapticOn || !(hapticStrength > 0f)) return;
        if (hapticStrength >= 1f) {
            performHapticFeedback(feedback);
            return;
        }
        // Example: strength 0.5 rounds 127.5 to amplitude 128. The range is 1 to 255, so a small
        // positive strength still vibrates.
        int amplitude = Math.max(1, Math.min(255, Math.round(hapticStrength * 255f)));
        long duration = feedback == HapticFeedbackConstants.LONG_PRESS ? 40
                : feedback == HapticFeedbackConstants.CLOCK_TICK ? 12 : 18;
        // Any failure from the vibrator, or no vibrator at all, falls back to the view's haptic
        // feedback.
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the view's own haptic feedback.
        }
        performHapticFeedback(feedback);
    }

    private float height() {
        // Never less than 1, so callers can divide by it.
        return Math.max(1, getHeight() - safe.top - safe.bottom);
    }

    private int hit(float x, float y) {
        prepareClassicLayout();
        int best = -1;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 19; i++) {
            if (!shown[i]) continue;
            float distance = (float) Math.hypot(x - controlX[i], y - controlY[i]);
            float allowed = controlR[i] + dp * 4f;
            // The score is the distance to the button's edge, not its centre. A tap 30 px from the
            // centre of a 40 px button scores -10 and beats a tap 10 px from a 15 px button, which
            // scores -5. Taps up to 4 dp outside the edge still count.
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
                return playing ? 28 : 27;
        }
    }

    private boolean inRadial(int control) {
        return (displayMode(control) & 2) != 0;
    }

    private boolean inside(int control, float x, float y) {
        // The tolerance here is 12 dp past the edge, wider than the 4 dp that hit() accepts.
        return control >= 0
                && shown[control]
                && Math.hypot(x - controlX[control], y - controlY[control])
                <= controlR[control] + dp * 12f;
    }

    /** Whether the inventory bar should be shown. */
    private boolean inventoryBarVisible() {
        // The bar is only used by the classic scheme 1, and cursorContext must have low bits equal
        // to 2.
        return touchScheme == 1 && touchEnabled && showWeaponBar
                && playing && !editing && !pieOpen && !weaponPicker
                && authoritative
                && (cursorContext & 3L) == 2
                && (weaponSlots & 0x200000) == 0
                && (vehicleFlags & 0x5000) == 0
                && inventoryBar.tab() != null;
    }

    /** Which buttons of the pad may be hit: every visible one that has a role. */
    private boolean[] iosAllow(int pad) {
        int count = IosTouchLayout.count(pad);
        boolean[] allowed = new boolean[count];
        for (int index = 0; index < count; index++) {
            IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, index);
            allowed[index] = spec.role != 0 && iosVisible(pad, index);
        }
        return allowed;
    }

    private static final String[] IOS_WEAPON_SPRITES = iosEquipmentSprites("weapon_", 16);
    private static final String[] IOS_ABILITY_SPRITES = iosEquipmentSprites("ability_", 32);

    private static String[] iosEquipmentSprites(String prefix, int slots) {
        String[] sprites = new String[slots];
        // Index 0 is left null, so a zero field in the flags gives null artwork instead of falling
        // through to spec.sprite.
        for (int i = 1; i < slots; i++) sprites[i] = prefix + i;
        return sprites;
    }

    private String iosArtwork(IosTouchLayout.Spec spec, boolean pressed) {
        switch (spec.action) {
            case 1:
                // Four bits give 0 to 15, matching the 16-entry table. The five ability bits give
                // 0 to 31 for the 32 entries.
                return IOS_WEAPON_SPRITES[(weaponSlots >>> 23) & 0xF];
            case 2:
                return IOS_ABILITY_SPRITES[(vehicleFlags >>> 16) & 0x1F];
            case 8:
                if ((vehicleFlags & 0x20000000) != 0) return "stand";
                break;
            case 8388608:
                if ((vehicleFlags & 0x10000000) != 0) {
                    return pressed ? "plasmid_reload_down" : "plasmid_reload";
                }
                break;
            default:
                break;
        }
        return spec.sprite(pressed);
    }

    private void iosDown(int pointerId, float x, float y, long time) {
        // A pointer already holding a slot is not handled twice.
        if (iosSlot(pointerId) >= 0) return;
        // Checks run in priority order: pie, vitals, ammo, pad buttons, and finally the free look
        // area.
        if (pieOpen && pieDown(pointerId, x, y)) return;
        if (vitalsId < 0 && !pieOpen && vitalsHit(x, y)) {
            vitalsId = pointerId;
            vitalsX = x;
            vitalsY = y;
            postDelayed(vitalsHold, 320);
            haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            invalidate();
            return;
        }
        if (ammoId < 0 && ammoHit(x, y)) {
            ammoId = pointerId;
            ammoX = x;
            ammoY = y;
            ammoTime = time;
            // Holding the finger for 320 ms starts the hold action.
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
                if (spec.role == 4) {
                    int slot = iosFree();
                    if (slot >= 0) {
                        iosIds[slot] = pointerId;
                        iosHits[slot] = hit;
                    }
                    // These actions are not pulsed on press. Other role-4 actions pulse even when
                    // no slot is free, but the press is then not tracked.
                    if (spec.action != -1 && spec.action != 4096 && spec.action != 16 && spec.action != 8388608) {
                        input.pulse(spec.action);
                    }
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                    return;
                }
                // Role 1 is sent as mode 1 and every other role as mode 3. Only role 3 carries its
                // action.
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
            if (slot < 0) return;
            // Pressing the hand that is already active fires; the other one switches on release.
            boolean active = (spec.action == 2) == ((vehicleFlags & 0x10000000) != 0);
            if (input.down(pointerId, x, y, active ? 1 : 0, 3, time)) {
                iosIds[slot] = pointerId;
                iosHits[slot] = hit;
                iosSwitchOnRelease[slot] = !active;
            }
            return;
        }
        // While flag 0x1000 is set, a touch that misses every button does nothing.
        if ((vehicleFlags & 0x1000) != 0) return;
        if (input.down(pointerId, x, y, 0, 2, time)) {
            int slot = iosFree();
            if (slot >= 0) {
                iosIds[slot] = pointerId;
                // -1 marks a slot held by a free look finger rather than a pad button.
                iosHits[slot] = -1;
            }
        }
    }

    private int iosFree() {
        for (int i = 0; i < iosIds.length; i++) {
            // A negative id marks a free slot. The result is -1 when every slot is taken.
            if (iosIds[i] < 0) return i;
        }
        return -1;
    }

    private void iosMove(int pointerId, float x, float y, long time) {
        // The selector finger only updates the highlighted item, and only while the selector is
        // open.
        if (pointerId == iosNextId) {
            iosSelectorSelected = iosSelectorOpen ? iosSelectorHit(x, y) : -1;
            invalidate();
            return;
        }
        if (pointerId == swallowed || pointerId == vitalsId || pointerId == ammoId || pointerId == pieId) {
            pointerMove(pointerId, x, y, time);
            return;
        }
        // Pointers that neither a slot nor the input owns are dropped.
        if (iosSlot(pointerId) < 0 && !input.owns(pointerId)) return;
        if (pointerId == weaponId) {
            weaponMove(x, y);
            return;
        }
        input.move(pointerId, x, y, time);
    }

    private boolean iosOnTouch(MotionEvent ev) {
        // Layout is rebuilt on every event so the rects follow the current size and insets, and
        // the movement stick is centred on rect 0.
        iosPlace();
        input.movementStick(staticStick, (iosRects[0] + iosRects[2]) * 0.5f, (iosRects[1] + iosRects[3]) * 0.5f,
                Math.min(iosRects[2] - iosRects[0], iosRects[3] - iosRects[1]) * 0.5f, true);
        int mask = ev.getActionMasked();
        int index = ev.getActionIndex();
        if (mask == MotionEvent.ACTION_CANCEL) {
            releaseInput();
            return true;
        }
        // Asks the platform for unbuffered delivery of this gesture's events, lowering input
        // latency.
        if (mask == MotionEvent.ACTION_DOWN) requestUnbufferedDispatch(ev);
        long time = ev.getEventTime();
        if (mask == MotionEvent.ACTION_DOWN || mask == MotionEvent.ACTION_POINTER_DOWN) {
            iosDown(ev.getPointerId(index), ev.getX(index), ev.getY(index), time);
            invalidate();
            return true;
        }
        if (mask == MotionEvent.ACTION_MOVE) {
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
        if (mask == MotionEvent.ACTION_UP || mask == MotionEvent.ACTION_POINTER_UP) {
            iosUp(ev.getPointerId(index), ev.getX(index), ev.getY(index), time);
            invalidate();
        }
        return true;
    }

    private int iosPad() {
        // Scheme 3 uses pad 1, and every other scheme uses pad 0.
        return touchScheme == 3 ? 1 : 0;
    }

    /**
     * Pause button: unless the pause action takes it, releases all input and
     * sends the pause pulse. Without an authoritative game the overlay marks
     * itself paused right away.
     */
    private void iosPause() {
        // If the pause action returns true it has handled the pause and nothing else happens.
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

    private void iosPlace() {
        float left = cutoutSafe.left;
        float top = cutoutSafe.top;
        // Right and bottom stay at least 1 px past left and top, so a zero size never reaches the
        // scale calculation.
        float right = Math.max(left + 1, getWidth() - cutoutSafe.right);
        float bottom = Math.max(top + 1, getHeight() - cutoutSafe.bottom);
        float dropBottom = bottom;
        float scale = IosTouchLayout.scaleForDensity(
                iosPad(), right - left, bottom - top, iosUiScale, dp * 48f);
        iosRects = IosTouchLayout.place(
                iosPad(), left, top, right, bottom, scale, top, dropBottom);
    }

    private boolean iosPressed(int id) {
        for (int held : iosHits) if (held == id) return true;
        return false;
    }

    private boolean iosScheme() {
        return touchEnabled && (touchScheme == 2
                || touchScheme == 3);
    }

    private int iosSelectorHit(float x, float y) {
        for (int i = 0; i < 3; i++) {
            // iosSelectorItems packs three 5-bit fields, one per item. A zero field means an empty
            // item, which is skipped.
            if (((iosSelectorItems >>> (i * 5)) & 0x1f) == 0) continue;
            // Each item has four floats in the order left, top, right, bottom. Edges count as
            // inside.
            int o = i * 4;
            if (x >= iosSelectorRects[o] && x <= iosSelectorRects[o + 2]
                    && y >= iosSelectorRects[o + 1]
                    && y <= iosSelectorRects[o + 3]) return i;
        }
        return -1;
    }

}
