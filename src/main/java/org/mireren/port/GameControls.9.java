package org.mireren.port;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class GameControls extends View implements SensorEventListener {
    private boolean authoritative;
    private float[] classicStick;
    private long cursorContext;
    private float dp;
    private boolean editing;
    private boolean focused;
    private int gyroMode;
    private int hintsSeen;
    private boolean invertY;
    private boolean layoutPending;
    private boolean leftHanded;
    private BooleanSupplier pauseAction;
    private boolean playing;
    private int profile;
    private int profileOverride;
    private Runnable settingsAction;
    private boolean settingsPending;
    private boolean showMore;
    private boolean staticStick;
    private boolean touchAimAssist;
    private final InventoryBar inventoryBar = new InventoryBar();
    private int stickVisibility = 1;
    private boolean showWeaponBar = true;
    private final int[] customSize = new int[19];
    private final int[] customDisplay = new int[19];
    private float scale = 1f;
    private float opacity = 0.65f;
    private float sensitivity = 0.22f;
    private float gyroSensitivity = 1f;
    private float uiScale = 1f;
    private boolean vitalsControl = true;
    private boolean touchEnabled = true;
    private boolean showUse = true;
    private boolean touchPrompts = true;
    private int touchScheme = 1;
    private float iosUiScale = 1f;
    private float hapticStrength = 1f;
    private boolean hapticOn = true;
    private boolean layoutDirty;
    private int editControl;
    private final int[] visualBefore;
    private final int[] visualAfter;
    private final TouchInput input;
    private final UiTouchInput uiInput;

    @Override public boolean onTouchEvent(MotionEvent event) {
        syncContext();
        // While playing outside the editor, the iOS scheme takes every event, including cancel,
        // before any handling below.
        if (iosScheme() && playing && !editing) return iosOnTouch(event);
        int action = event.getActionMasked(), index = event.getActionIndex();
        // Cancel returns before the editor check, so editTouch never sees it; all held input and
        // the inventory bar are released instead.
        if (action == MotionEvent.ACTION_CANCEL) {
            inventoryBar.cancel();
            releaseInput();
            return true;
        }
        if (editing) return editTouch(event);
        prepareClassicLayout();
        // Stick center is the midpoint of classicStick x0..x2 and y1..y3, and radius is half the x
        // span; {100,500,300,700} gives center (200,600), radius 100.
        if (classicStick != null) input.movementStick(staticStick, (classicStick[0] + classicStick[2]) * 0.5f,
                (classicStick[1] + classicStick[3]) * 0.5f, (classicStick[2] - classicStick[0]) * 0.5f, false);
        else input.movementStick(false, 0f, 0f, 0f, false);
        if (!inventoryBarVisible()) inventoryBar.hide();
        int id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        long time = event.getEventTime();
        // Only the first down while playing asks for unbuffered dispatch, so later moves arrive
        // per event rather than batched per frame.
        if (action == MotionEvent.ACTION_DOWN && playing) requestUnbufferedDispatch(event);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // The inventory bar gets first claim on a new pointer; pointerDown runs only when the
            // bar is hidden or declines it.
            if (!inventoryBarVisible() || !inventoryBar.down(id, x, y, time)) pointerDown(id, x, y, time);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // State is snapshotted before and after the move batch so a redraw is requested only
            // on a visible change; inventory moves invalidate on their own.
            visualState(visualBefore);
            // The loop runs historySize + 1 times; earlier passes replay batched samples oldest
            // first, and the last pass uses the current coordinates. With 3 historical samples
            // each pointer is fed 4 times.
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
            if (inventoryBar.owns(id)) {
                // Inventory contents are refreshed only when this up is what opened the bar.
                boolean wasOpen = inventoryBar.open;
                inventoryBar.move(id, x, y, ViewConfiguration.get(getContext()).getScaledTouchSlop());
                InventoryBar.Selection selection = inventoryBar.up(id, x, y, time);
                if (!wasOpen && inventoryBar.open) refreshInventory();
                // weaponTick runs only when the native side accepts the selection.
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

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        // Losing focus drops all held input so nothing stays pressed; regaining it re-evaluates
        // the gyro.
        if (!hasFocus) release();
        else updateGyro();
    }

    @Override public boolean performClick() {
        // super is still called so accessibility click handling runs; the result is always
        // reported as handled.
        super.performClick();
        return true;
    }

    void release() {
        inventoryBar.cancel();
        hideKeyboard();
        releaseInput();
    }

    void reloadSettings() {
        // Held input is released first so no press carries over across a settings change.
        release();
        settingsPending = false;
        dp = getResources().getDisplayMetrics().density;
        PortPreferences preferences = preferences();
        // 12 is used when preferences are absent or the stored dead zone is rejected.
        int deadZone = 12;
        if (preferences != null) {
            sensitivity = clamp(preferences.getFloat("touchSensitivity", 0.22f), 0.04f, 3f);
            scale = clamp(preferences.getFloat("touchScale", 1f), 0.65f, 1.6f);
            opacity = clamp(preferences.getFloat("touchOpacity", 0.65f), 0.2f, 1f);
            int storedDeadZone = preferences.getInt("touchStickDeadZone", 12);
            if (PortPreferences.validStickDeadZone(storedDeadZone)) deadZone = storedDeadZone;
            stickVisibility = preferences.getInt("touchStickVisibility", 1);
            // Values outside 0..2 fall back to 1.
            if (stickVisibility < 0 || stickVisibility > 2) stickVisibility = 1;
            staticStick = preferences.getBoolean("touchStaticStick", false);
            showWeaponBar = preferences.getBoolean("touchWeaponBar", true);
            uiScale = TouchLayout.clampUiScale(preferences.getFloat("uiScale",
                    TouchLayout.defaultUiScale(getResources().getConfiguration().smallestScreenWidthDp)));
            leftHanded = preferences.getBoolean("touchLeftHanded", false);
            showMore = preferences.getBoolean("touchMore", false);
            vitalsControl = preferences.getBoolean("touchVitals", true);
            boolean enabled = preferences.getBoolean("touchEnabled", true);
            // The fallback scheme follows the enabled flag: 1 when touch is on, 0 when off.
            int defaultScheme = enabled ? 1 : 0;
            int scheme = preferences.getInt("touchScheme", defaultScheme);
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
            // Both gyro mode and vehicle profile override are held to 0..4.
            gyroMode = Math.max(0, Math.min(4, preferences.getInt("touchGyro", 0)));
            profileOverride = Math.max(0, Math.min(4, preferences.getInt("touchVehicleProfile", 0)));
            gyroSensitivity = clamp(preferences.getFloat("touchGyroSensitivity", 1f), 0.1f, 5f);
            hintsSeen = preferences.getInt("touchHints", 0);
        }
        loadCustomLayout(preferences);
        // Option mode is 4 for the iOS scheme, otherwise 1 with prompts on and 0 with them off.
        GameActivity.nativeTouchOptions(touchEnabled, iosScheme() ? 4 : touchPrompts ? 1 : 0);
        GameActivity.nativeTouchAim(touchAimAssist);
        startRumble();
        // Stick radius is scale * 60 dp in pixels (scale 1 at density 2 gives 120 px); look counts
        // are divided by density so speed is per dp, not per pixel.
        input.configure(scale * 60f * dp, cameraCounts(sensitivity) / dp,
                preferences != null ? clamp(preferences.getFloat("touchAltSensitivity", 1f), 0.1f, 3f) : 1f, invertY);
        input.deadZone(deadZone);
        input.density(dp);
        input.acceleration(preferences == null || preferences.getBoolean("touchAcceleration", true));
        uiInput.configure(ViewConfiguration.get(getContext()).getScaledTouchSlop(), dp * 24f * uiScale);
        int vehicle = GameActivity.nativeTouchVehicle();
        // A negative vehicle from native marks it as not authoritative.
        authoritative = vehicle >= 0;
        // A nonzero override wins; otherwise the native vehicle is used, floored at 0.
        profile = profileOverride > 0 ? profileOverride : Math.max(0, vehicle);
        readDetails();
        setContentDescription(text("Touch controls. Drag on the right to look; tap screen center to use, hold it to hack.",
                "\u0421\u0435\u043d\u0441\u043e\u0440\u043d\u043e\u0435 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435. \u0412\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u043b\u044c\u0446\u0435\u043c \u0441\u043f\u0440\u0430\u0432\u0430 \u0434\u043b\u044f \u043e\u0431\u0437\u043e\u0440\u0430; \u043a\u0430\u0441\u0430\u043d\u0438\u0435 \u0446\u0435\u043d\u0442\u0440\u0430 \u2014 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435, \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 \u2014 \u0432\u0437\u043b\u043e\u043c."));
        layoutDirty = true;
        updateGyro();
        invalidate();
    }

    void requestLayoutEditor() {
        layoutPending = true;
        syncContext();
    }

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

//--- Custom layout editor and button options ---//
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
            // Only editable controls are listed, in TouchLayout.ORDER.
            int[] ids = Arrays.stream(TouchLayout.ORDER).filter(GameControls.this::editable).toArray();
            String[] labels = new String[ids.length];
            int selected = 0;
            for (int i = 0; i < ids.length; i++) {
                labels[i] = label(ids[i]);
                // If editControl is not in the list, the first entry stays selected.
                if (ids[i] == editControl) selected = i;
            }
            Spinner spinner = new Spinner(getContext());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            addView(spinner, new LinearLayout.LayoutParams(-1, Math.round(dp * 48)));
            spinner.setSelection(selected);
            sizeLabel = new TextView(getContext());
            addView(sizeLabel);
            size = new SeekBar(getContext());
            // Progress 0..156 maps to 44..200 dp through the +44 offset.
            size.setMax(156);
            size.setContentDescription(text("Button size", "Размер кнопки"));
            addView(size, new LinearLayout.LayoutParams(-1, Math.round(dp * 44)));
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
                    // Changes made by refresh are ignored so they do not resize the button.
                    if (!fromUser) return;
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

        private void place(int bit, boolean enabled) {
            // refresh sets the checkboxes programmatically; this guard keeps those calls from
            // writing back into customDisplay.
            if (refreshing) return;
            int mode = displayMode(editControl);
            // Only the given bit is set or cleared; the other display bit is kept.
            customDisplay[editControl] = enabled ? mode | bit : mode & ~bit;
            layoutDirty = true;
            GameControls.this.invalidate();
        }

        private void refresh() {
            refreshing = true;
            int mode = displayMode(editControl);
            screen.setChecked((mode & 1) != 0);
            radial.setChecked((mode & 2) != 0);
            // Control 7 can never be toggled for the radial menu.
            radial.setEnabled(editControl != 7);
            // Control 8 always shows TouchLayout.SIZE[8] and its slider is disabled.
            boolean fixed = editControl == 8;
            int shown = fixed ? (int) TouchLayout.SIZE[8]
                    : customSize[editControl] > 0 ? customSize[editControl] : Math.round(buttonSize(editControl) / dp);
            size.setEnabled(!fixed);
            size.setProgress(shown - 44);
            showSize(shown);
            refreshing = false;
        }

        private void showSize(int sizeDp) {
            sizeLabel.setText(text("Size", "Размер") + "  " + sizeDp + " dp");
        }
    }
}
