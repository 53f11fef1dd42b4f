package org.mireren.port;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Touch-control overlay for the game: it draws the controls, turns touches and gyroscope samples
 * into input, hosts the soft-keyboard connection for text prompts and supplies the accessibility
 * node tree.
 */
final class GameControls extends View implements SensorEventListener {
    private final TouchInput input;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect safe = new Rect();
    private final Rect cutoutSafe = new Rect();
    private final InventoryBar inventoryBar = new InventoryBar();
    /**
     * Indexed by control number, as is customDisplay; a control is drawn only while its entry here
     * is true.
     */
    private final boolean[] shown = new boolean[19];
    private final int[] customDisplay = new int[19];
    /**
     * A negative entry marks an empty utility slot; utilityIds holds the matching id at the same
     * index.
     */
    private final int[] utility = new int[10];
    private final int[] utilityIds = new int[10];
    private float dp;
    private float gyroSensitivity = 1f;
    private float uiScale = 1f;
    private boolean vitalsControl = true;
    private final Runnable uiPoll;
    private boolean editing;
    private int editControl;
    private Typeface editorFont;
    private int sensorRotation;
    private float weaponX, weaponY, weaponLastX, weaponLastY;
    private int weaponId, weaponSwipe, menuId, pickerStep;
    private int pickerRow;
    private int vehicleFlags;
    private boolean authoritative, playing, pieOpen, weaponPicker, gyroActive,
            weaponSwiped;
    private int weaponSlots;
    private long cursorContext;
    private long sensorTime;
    private boolean layoutDirty, layoutPending;
    private long resetDeadline;
    private int bottomGestureInset;
    private boolean hapticOn = true;
    private float hapticStrength = 1f;
    private Vibrator vibrator;
    private boolean imeRequested, imeWasVisible;
    private long imeSession;
    private float[] iosRects;
    private int hovered;
    private int pieSelected;

    private final Runnable contextPoll;
    private final Runnable rumblePoll;
    private final Runnable weaponHold;
    private final Runnable hintCheck;
    private final AccessibilityNodeProvider accessibility;

    private boolean useGaugeForRadial() {
        // Bit 1 of display mode 7 turns the gauge off; negative style entries are skipped.
        if ((displayMode(7) & 1) != 0) return false;
        for (int style : customDisplay) if (style >= 0 && (style & 2) != 0) return true;
        return false;
    }

    private int utilitySlot(int id) {
        // Empty slots are skipped, so a stale id left in utilityIds cannot match; the first match
        // wins and -1 means none.
        for (int i = 0; i < utility.length; i++) if (utility[i] >= 0 && utilityIds[i] == id) return i;
        return -1;
    }

    private boolean visible(int index) { return baseVisible(index) && handsAllow(index); }

    private void visualState(int[] out) {
        boolean moving = input.moving();
        out[0] = input.held();
        // Integer.MIN_VALUE in out[1] marks "not moving"; while moving, the axes are scaled by 24
        // and rounded, so a moveX of 0.5 becomes 12.
        out[1] = moving ? Math.round(input.moveX() * 24) : Integer.MIN_VALUE;
        out[2] = moving ? Math.round(input.moveY() * 24) : 0;
        // -3 stands for a closed pie.
        out[3] = pieOpen ? pieSelected : -3;
        out[4] = weaponPicker ? 1 : 0;
    }

    private float[] vitals() {
        // The masked vehicle bits must equal 0x2000 exactly; other bits in the mask, or neither,
        // hide the vitals.
        if (!playing || editing || (vehicleFlags & 0x3000) != 0x2000)
            return null;
        if (!vitalsControl && !useGaugeForRadial()) return null;
        return TouchLayout.vitals(getWidth(), getHeight(), uiScale, hudControlClearStage());
    }

    private boolean vitalsHit(float x, float y) {
        float[] r = vitals();
        return r != null && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    private float[] weaponBar() {
        if (!playing || editing || (weaponSlots & 0x4000) == 0) return null;
        // The slot count is the number of set bits among the low ten; 0b1011 gives three slots.
        return TouchLayout.weaponBar(0, 0, getWidth(), getHeight(), uiScale,
                Integer.bitCount(weaponSlots & 0x3ff));
    }

    private boolean weaponBarHit(float x, float y) {
        float[] r = weaponBar();
        // The hit box reaches 8 dp past the bar on the left, right and top, and has no lower
        // bound.
        return r != null && x >= r[0] - dp * 8 && x <= r[2] + dp * 8 && y >= r[1] - dp * 8;
    }

    private void weaponDown(int pointer, float x, float y, long when) {
        // Only one finger drives the weapon control; a second one is ignored until the first
        // lifts.
        if (weaponId >= 0 || !input.down(pointer, x, y, 0, 4, when)) return;
        weaponId = pointer;
        weaponPicker = false;
        weaponSwipe = 0;
        weaponSwiped = false;
        pickerRow = -1;
        pickerStep = 0;
        weaponLastX = weaponX = x;
        weaponLastY = weaponY = y;
        // The hold timer is cancelled by moving past touch slop or by lifting the finger.
        postDelayed(weaponHold, 300L);
        haptic(1);
    }

    private void weaponMove(float x, float y) {
        weaponLastX = x;
        weaponLastY = y;
        if (weaponPicker) { weaponStick(x, y); return; }
        float dx = x - weaponX, dy = y - weaponY;
        if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            removeCallbacks(weaponHold);
        // Only mostly horizontal drags step the weapon: dx must be at least 1.4 times dy, so dx 70
        // with dy 50 just qualifies.
        if (Math.abs(dx) >= Math.abs(dy) * 1.4f) {
            int step = TouchLayout.weaponSwipeStep(dx, dy, dp);
            if (weaponSwipe != step) {
                weaponSwiped = true;
                int sign = step > weaponSwipe ? 1 : -1;
                // The step is recorded even when the rate limit refuses it, so a skipped step is
                // not replayed later.
                weaponSwipe = step;
                if (input.allowWeaponStep(System.nanoTime())) {
                    // Step the weapon selection in the direction of the swipe.
                    input.pulse(sign > 0 ? 64 : 32);
                    weaponTick();
                }
            }
        }
    }

    private void weaponStick(float x, float y) {
        if ((weaponSlots & 0x200000) == 0) return;
        float dy = y - weaponY;
        // A row is picked only beyond 24 dp above (row 0) or below (row 1) the touch-down point.
        int row = dy < -dp * 24 ? 0 :
                dy > dp * 24 ? 1 : -1;
        // Each 48 dp of horizontal travel is one step, clamped to -15..15 and sent as 0..30; with
        // dp 2, dx 130 px rounds to 1 and sends 16.
        int step = Math.max(-15,
                Math.min(15, Math.round((x - weaponX) / (dp * 48))));
        // Native calls happen only when the row or step changes.
        if (row == pickerRow && step == pickerStep) return;
        pickerRow = row; pickerStep = step;
        // Only a chosen row sends a selection; the neutral middle row selects nothing.
        if (row >= 0 && GameActivity.nativeTouchWeapon(row == 0 ? 4 : 5,
                step + 15, cursorContext)) weaponTick();
    }

    private void weaponTick() {
        // The negated comparison also rejects a NaN strength.
        if (!hapticOn || !(hapticStrength > 0)) return;
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                // Full strength uses the system tick; lower strengths use a 20 ms pulse with
                // amplitude clamped to 1..255, so 0.5 gives 128. Without a vibrator, or when
                // vibrating throws, the fallback haptic runs.
                if (hapticStrength >= 1f)
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
                else vibrator.vibrate(VibrationEffect.createOneShot(20L,
                        Math.max(1, Math.min(255, Math.round(hapticStrength * 255))))); return;
            }
        } catch (RuntimeException ignored) {}
        haptic(4);
    }

    private void weaponUp(float x, float y, long when) {
        removeCallbacks(weaponHold);
        int id = weaponId;
        // Cleared before the release work, so a new touch-down is accepted as soon as this
        // returns.
        weaponId = -1;
        if (weaponPicker) {
            // Applies the final finger position before confirming.
            weaponStick(x, y);
            // Releasing the picker confirms the chosen row, or cancels when none is chosen.
            if ((weaponSlots & 0x200000) != 0)
                GameActivity.nativeTouchWeapon(pickerRow >= 0 ? 6 : 7, 15, cursorContext);
            weaponPicker = false;
            input.stick(0, 0);
            input.up(id, x, y, when);
            return;
        }
        // Processes the last movement first, so a swipe step reached at lift-off still counts.
        weaponMove(x, y);
        input.up(id, x, y, when);
        // A short tap without a swipe sends a primary tap on release.
        float dx = x - weaponX, dy = y - weaponY;
        // A tap allows 1.5 times the touch slop of drift.
        if (!weaponSwiped && Math.hypot(dx, dy)
                <= ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f)
            input.pulse(8388608);
    }

    /**
     * At least 1, so widths derived from it never reach zero.
     */
    private float width() { return Math.max(1, getWidth() - safe.left - safe.right); }

    boolean canOfferInputPrompt() {
        // Cursor contexts whose low two bits equal 1 never get a prompt.
        return !editing && !pieOpen && !imeRequested && menuId < 0 && !input.hasContacts()
                && (cursorContext & 3L) != 1L;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        AccessibilityManager manager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isTouchExplorationEnabled())
            return super.dispatchHoverEvent(event);
        // Hover exit maps to no node, so the last hovered node receives its exit event.
        int node = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? -1
                : nodeAt(event.getX(), event.getY());
        if (node != hovered) {
            accessibilityEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            hovered = node;
            accessibilityEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        }
        // Hover is consumed only over a node.
        return node >= 0;
    }

    @Override
    public void draw(Canvas canvas) {
        prepareClassicLayout();
        super.draw(canvas);
        // The classic stick and the inventory bar are painted over the regular controls.
        if (!iosScheme()) drawClassicStick(canvas);
        if (inventoryBarVisible()) drawInventoryBar(canvas);
    }

    void editLayout() {
        // Release all touch input before the full-screen editor takes over.
        release();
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

    boolean handleBack() {
        // One Back closes only the innermost layer: keyboard first, then editor, then pie.
        if (imeRequested) { hideKeyboard(); return true; }
        if (editing) { finishEditing(false); return true; }
        if (pieOpen) { closePie(); return true; }
        return false;
    }

    void hideKeyboard() {
        if (!imeRequested && !imeWasVisible) return;
        // Bumping the session before restarting the input makes the old connection stale.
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

    float hudClearStage() { return TouchLayout.hudClear(dp, getHeight()); }

    float hudControlClearStage() {
        if (!iosScheme()) return hudClearStage();
        // iosPlace fills iosRects, so it must run before they are read.
        iosPlace();
        float bottom = Math.max(iosRects[10], iosRects[14]);
        // Pixels become 720-unit stage space: a bottom of 600 px with dp 2 and a height of 1080
        // gives 612 * 720 / 1080 = 408, before the vitals offset is added.
        return (bottom + dp * 6) * 720f / Math.max(1, getHeight()) +
                (40 - TouchLayout.VITALS_STAGE[0]) * 1.5f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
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
        // Remembers that the keyboard was seen, so its later disappearance ends the keyboard
        // session.
        if (keyboard) imeWasVisible = true;
        else if (imeWasVisible) hideKeyboard();
        cutoutSafe.set(0, 0, 0, 0);
        bottomGestureInset = Build.VERSION.SDK_INT >= 29 ? insets.getSystemGestureInsets().bottom : 0;
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                cutoutSafe.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                // On each side the safe area is the larger of the bar inset and the cutout inset.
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
        post(contextPoll);
        startRumble();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Only cursor contexts with both low bits set accept text.
        return imeRequested && authoritative &&
                (cursorContext & 3L) == 3L;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (!onCheckIsTextEditor()) return null;
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Opt out of fullscreen extraction; the editor is invisible over the game view.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE;
        outAttrs.initialSelStart = outAttrs.initialSelEnd = 0;

        // Captured so the connection keeps sending to the context and session it was created for,
        // even after cursorContext changes.
        final long context = cursorContext;
        final long session = ++imeSession;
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
                // Only the current session may close the keyboard; a stale connection just refuses
                // input.
                if (session == imeSession) hideKeyboard();
                return false;
            }
            @Override public boolean commitText(CharSequence value, int newCursorPosition) {
                boolean ready = ready();
                // Text is accepted only with the cursor placed after it.
                return ready && newCursorPosition == 1 && text.commit(value);
            }
            @Override public boolean setComposingText(CharSequence value, int newCursorPosition) {
                boolean ready = ready();
                return ready && newCursorPosition == 1 && text.compose(value);
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                boolean ready = ready();
                return ready && text.delete(before, after);
            }
            @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                boolean ready = ready();
                return ready && text.deleteCodePoints(before, after);
            }
            @Override public boolean finishComposingText() {
                boolean ready = ready();
                return ready && text.finish();
            }
            // Text is only ever appended, so nothing lies after the cursor.
            @Override public CharSequence getTextAfterCursor(int n, int flags) { return ""; }
            @Override public CharSequence getTextBeforeCursor(int n, int flags) {
                return ready() ? text.before(n) : ""; }
            @Override public CharSequence getSelectedText(int flags) { return null; }
            @Override public int getCursorCapsMode(int reqModes) { return 0; }
            @Override public boolean performEditorAction(int editorAction) {
                boolean ready = ready();
                if (!ready) return false;
                // Finish any composition before closing the keyboard.
                boolean finished = text.finish(); hideKeyboard(); return finished;
            }
            @Override public boolean sendKeyEvent(KeyEvent event) {
                if (!ready()) return false;
                int key = event.getKeyCode();
                if (key == KeyEvent.KEYCODE_DEL)
                    return event.getAction() != KeyEvent.ACTION_DOWN || text.backspace();
                // Enter and Back submit on key-down; the matching key-up is consumed.
                if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK)
                    return event.getAction() == KeyEvent.ACTION_DOWN ? performEditorAction(EditorInfo.IME_ACTION_DONE) : true;
                int unicode = event.getUnicodeChar(); // respects the active layout and modifiers
                // Only key-down with a printable code point commits; toChars also covers
                // supplementary characters.
                return event.getAction() == KeyEvent.ACTION_DOWN && unicode > 0 &&
                        text.commit(new String(Character.toChars(unicode)));
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // The editor is closed and callbacks removed so no poll or rumble runs after detach.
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
        // The layout is rebuilt lazily on the next draw after any inset, size or edit change.
        if (layoutDirty) buildLayout();
        if (iosScheme() && playing && !editing) {
            drawIos(canvas);
            return;
        }
        // The editor font goes on the shared paint, so the previous typeface is restored at the
        // end.
        Typeface previous = paint.getTypeface();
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
        if (pieOpen) drawPie(canvas);
        else drawHint(canvas);
        paint.setTypeface(previous);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // While the keyboard is requested, Back arrives here. Consume the press and release and
        // close the keyboard on release.
        if (keyCode == KeyEvent.KEYCODE_BACK && imeRequested) {
            // Both the press and the release are consumed; the keyboard closes on release.
            if (event.getAction() == KeyEvent.ACTION_UP) hideKeyboard();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!gyroActive || event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            // Forget the last timestamp so the next gyro session starts fresh.
            sensorTime = 0L;
            return;
        }
        Display display = getDisplay();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        long lastTime = this.sensorTime;
        sensorTime = event.timestamp;
        // Reset the reference across a display rotation rather than integrating across it.
        if (rotation != sensorRotation) {
            sensorRotation = rotation;
            return;
        }
        // Nanoseconds to seconds: samples 5 ms apart give 0.005. A missing previous sample, a
        // non-positive gap or a gap over 0.1 s is dropped instead of producing a jump.
        double delta = (event.timestamp - lastTime) * 1e-9;
        if (lastTime == 0L || delta <= 0 || delta > 0.1) return;
        float up, right;
        // Maps device axes to screen up and right for the current display rotation.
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
        input.relativeLook(cameraCounts(gyroDelta(right, delta) * gyroSensitivity),
                cameraCounts(gyroDelta(up, delta) * gyroSensitivity));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size change may be a rotation; release all input held on the old layout.
        release();
        layoutDirty = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
