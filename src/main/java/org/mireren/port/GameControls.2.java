package org.mireren.port;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

final class GameControls extends View implements SensorEventListener {
    private boolean authoritative;
    private float[] classicStick;
    private long cursorContext;
    private float dp;
    private boolean editing;
    private Typeface editorFont;
    private boolean imeRequested;
    private boolean iosNextHeld;
    private boolean iosSelectorOpen;
    private boolean leftHanded;
    private BooleanSupplier pauseAction;
    private boolean pausedByControl;
    private boolean pieOpen;
    private boolean playing;
    private int profile;
    private Runnable settingsAction;
    private boolean settingsPending;
    private boolean showMore;
    private boolean staticStick;
    private int vehicleFlags;
    private boolean weaponPicker;
    private int weaponSlots;
    private float weaponX;
    private float weaponY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect safe = new Rect();
    private int stickVisibility = 1;
    private final float[] controlX = new float[19];
    private final float[] controlY = new float[19];
    private final float[] controlR = new float[19];
    private final float[] customX = new float[19];
    private final float[] customY = new float[19];
    private final boolean[] shown = new boolean[19];
    private final int[] customSize = new int[19];
    private final int[] customDisplay = new int[19];
    private final ArrayList<float[]> occupied = new ArrayList<>();
    private final ArrayList<float[]> reserved = new ArrayList<>();
    private float scale = 1.0f;
    private float layoutScale = 1.0f; // fitted down for short touch surfaces
    private float opacity = 0.65f; // touch layer opacity
    private float uiScale = 1.0f;
    private boolean touchEnabled = true;
    private boolean showUse = true;
    private final int[] iosIds;
    private final int[] iosHits;
    private final boolean[] iosSwitchOnRelease;
    private int iosNextId;
    private int iosSelectorSelected;
    private final Runnable iosNextHold;
    private int menuId;
    private boolean layoutDirty;
    private final float[][] tools;
    private final Rect editorTextBounds;
    private int weaponId;
    private int pieId;
    private int pieSelected;
    private int pieSource;
    private final Runnable weaponHold;
    private final TouchInput input;

    /**
     * Sends an event for virtual control id through the parent. It does nothing for a negative id,
     * while the view is detached, or for an id that nodeValid rejects.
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
     * Ids 5, 7 and 9 get a longer spoken description than their visible label. Every other id
     * falls back to label(id).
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
        // Ids 0 and 13 map to the same bit, so both controls trigger one input. Ids without a case
        // return 0 and do nothing in activate.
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
                return -5;
            case 7:
                return -1;
            case 8:
                return 128;
            case 10:
                return -3;
            case 11:
                return -4;
            case 12:
                return -2;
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

    private void activate(int id) {
        // Only local actions and the 128 bit are handled here. Other input bits pass through to
        // invalidate only.
        switch (action(id)) {
            case -8:
                release();
                input.pulse(256);
                break;
            case -4:
                showKeyboard();
                break;
            case -3:
                release();
                if (settingsAction != null) {
                    settingsAction.run();
                }
                break;
            case -2:
                mode(!playing);
                break;
            case 128:
                // A pause handler that returns true consumes the press, so nothing is released or
                // pulsed.
                if (pauseAction != null && pauseAction.getAsBoolean()) {
                    break;
                }
                release();
                input.pulse(128);
                // Without an authoritative state source, pause is tracked locally and the layout
                // is rebuilt on the next pass.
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

    private GameActivity activity() {
        return (GameActivity) getContext();
    }

    private boolean ammoHit(float x, float y) {
        if (!playing || editing || (weaponSlots & 0x10000) == 0 || (weaponSlots & 0x80000) != 0) {
            return false;
        }
        // Hit areas are sized against a 720-unit-high reference. For example, a 1440 px tall view
        // gives unit 2, so with uiScale 1 the left-side box spans x 16 to 420 px.
        float unit = getHeight() / 720.0F;
        if (iosScheme()) {
            float margin = unit * 8.0F;
            return x >= getWidth() - uiScale * 260.0F * unit && x <= getWidth() - margin
                    && y >= margin && y <= (uiScale * 140.0F + 8.0F) * unit;
        }
        return x >= 8.0F * unit && x <= uiScale * 210.0F * unit && y >= ammoHudTop()
                && y <= getHeight() - unit * 12.0F;
    }

    private float ammoHudTop() {
        // For example, height 1440 with uiScale 1 gives 1440 - 280 = 1160.
        return getHeight() - uiScale * 140.0F * getHeight() / 720.0F;
    }

    private void applyPendingSettings() {
        // Settings are deferred until nothing is mid-interaction: no editor, no contacts, no open
        // menu, no keyboard request, and cursorContext's low two bits not both set.
        if (settingsPending && !editing && (cursorContext & 3L) != 3L && menuId < 0 && !input.hasContacts()
                && !imeRequested) {
            reloadSettings();
        }
    }

    private boolean availableInRadial(int id) {
        return inRadial(id) && id != 7 && editable(id) && gameplayAllows(id) && handsAllow(id);
    }

    private boolean baseVisible(int id) {
        if (editing) {
            return editable(id) && id != 8;
        }
        // Ids 10 and 12 ignore displayMode. They show only when not authoritative and
        // cursorContext's low bits are not 1.
        if (id != 10 && id != 12) {
            return editable(id) && gameplayAllows(id) && (displayMode(id) & 1) != 0;
        }
        return !authoritative && (cursorContext & 3L) != 1L;
    }

    private void buildLayout() {
        // The flag is cleared first, so a change that sets it during the build schedules another
        // rebuild.
        layoutDirty = false;
        occupied.clear();
        reserved.clear();
        layoutScale = TouchLayout.fitScale(scale, height() / dp);
        boolean active = editing || playing;
        // HUD areas are reserved only while playing or editing. Otherwise default controls may sit
        // over them.
        if (active) {
            TouchLayout.reserveHud(0.0F, 0.0F, getWidth(), getHeight(), uiScale, hudClearStage(), reserved);
        }
        float left = safe.left;
        float top = safe.top;
        float right = getWidth() - safe.right;
        float bottom = getHeight() - safe.bottom;
        float shiftX = 0.0F;
        float shiftY = 0.0F;
        if (active) {
            ArrayList<float[]> cluster = new ArrayList<>();
            boolean customized = false;
            for (int id : TouchLayout.CLUSTER) {
                if (baseVisible(id) && (displayMode(id) & 1) != 0) {
                    // A set custom position or a nonzero custom size counts as customization.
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
            if (shift != null) {
                shiftX = shift[0];
                shiftY = shift[1];
            }
        }
        shown[8] = visible(8);
        // The pause control is placed before the others, so its corner is already occupied when
        // they are placed.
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
                if (hidden != (pass >= 2) || custom != (pass % 2 == 0)) {
                    continue;
                }
                shown[id] = visible(id);
                if (!shown[id]) {
                    continue;
                }
                float size = buttonSize(id);
                float[] anchor = TouchLayout.anchor(id, left, top, right, bottom, dp, layoutScale, leftHanded);
                if (custom) {
                    // Custom positions are fractions of the safe area. For a mirrored control with
                    // left-handed layout, a stored 0.25 lands at 0.75 of the width.
                    anchor[0] = left + (leftHanded && TouchLayout.mirrored(id) ? 1.0F - customX[id] : customX[id])
                            * width();
                    anchor[1] = customY[id] * height() + top;
                } else if (TouchLayout.clustered(id)) {
                    anchor[0] += shiftX;
                    anchor[1] += shiftY;
                }
                float[] rect;
                if (custom) {
                    // Custom placements skip the occupied and reserved lists, so they can overlap
                    // other controls.
                    rect = TouchLayout.place(anchor[0], anchor[1], size, left, top, right, bottom, dp * 4.0F, 0.0F,
                            null, null);
                } else {
                    rect = TouchLayout.place(anchor[0], anchor[1], size, left, top, right, bottom, dp * 4.0F,
                            dp * 4.0F, occupied, active ? reserved : null);
                }
                // A control that cannot be placed is hidden rather than overlapped.
                if (rect == null) {
                    shown[id] = false;
                } else {
                    occupied.add(rect);
                    controlX[id] = (rect[0] + rect[2]) * 0.5F;
                    controlY[id] = (rect[1] + rect[3]) * 0.5F;
                    controlR[id] = size * 0.5F;
                }
            }
        }
        if (editing) {
            buildTools();
        }
    }

    private void buildTools() {
        paint.setTextSize(dp * 14.0F);
        float gap = dp * 10.0F;
        float toolHeight = dp * 40.0F;
        // Starting at -gap makes the total n widths plus n-1 gaps.
        float total = -gap;
        float[] widths = new float[tools.length];
        // Each tool is capped so that n tools and n+1 gaps fit. For example, width 800 with 3
        // tools and a 10 px gap gives (800 - 40) / 3, about 253 px each.
        float maxWidth = (width() - (tools.length + 1) * gap) / tools.length;
        for (int i = 0; i < tools.length; i++) {
            // The 96 dp minimum applies first, so maxWidth still wins on narrow screens.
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

    private float buttonSize(int id) {
        if (customSize[id] == 0) {
            return TouchLayout.size(id, dp, layoutScale);
        }
        // A custom size in dp is capped at the shorter side minus 8 dp, but the cap is never below
        // 44 dp. For example, with dp 2, size 80 and a 300x200 area: min(160, max(88, 184)) = 160.
        return Math.min(customSize[id] * dp, Math.max(dp * 44.0F, Math.min(width(), height()) - dp * 8.0F));
    }

    static float cameraCounts(float value) {
        // For example, 1.5 becomes 6.
        return value * 4.0F;
    }

    private void cancelWeapon() {
        // The pending hold is removed first, so it cannot open the picker after the cancel.
        removeCallbacks(weaponHold);
        if (weaponPicker && (weaponSlots & 0x200000) != 0) {
            GameActivity.nativeTouchWeapon(7, 15, cursorContext);
        }
        if (weaponId >= 0) {
            // The stick is zeroed before the tracked pointer is released at its last known
            // position.
            input.stick(0.0F, 0.0F);
            input.up(weaponId, weaponX, weaponY);
        }
        // -1 marks that no pointer is tracking the weapon control.
        weaponId = -1;
        weaponPicker = false;
        invalidate();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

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

    private void closePie() {
        // Closing an already closed pie is a no-op and skips the redraw.
        if (!pieOpen) return;
        pieOpen = false;
        pieId = -1;
        pieSelected = -1;
        pieSource = -1;
        invalidate();
    }

    private boolean deploys() {
        return !editing && profile != 0 && (vehicleFlags & 1) != 0;
    }

    private int displayMode(int id) {
        // A negative customDisplay means the default applies. Bit 1 means displayed and bit 2
        // means radial.
        if (customDisplay[id] >= 0) {
            return customDisplay[id];
        }
        // Id 13 is never displayed by default. Ids 7 and 4 follow showMore and showUse.
        if (id != 13 && (id != 7 || showMore) && (id != 4 || showUse)) {
            return (TouchLayout.defaultRadial(id) ? 2 : 0) | 1;
        }
        return 0;
    }

    private void dragTo(int id, float x, float y) {
        if (id < 0) {
            return;
        }
        // Positions are stored as clamped fractions of the safe area, so they survive size
        // changes.
        float relX = clamp((x - safe.left) / width(), 0.0F, 1.0F);
        float relY = clamp((y - safe.top) / height(), 0.0F, 1.0F);
        // Mirrored controls are stored in right-handed terms and flipped back in buildLayout.
        customX[id] = leftHanded && TouchLayout.mirrored(id) ? 1.0F - relX : relX;
        customY[id] = relY;
        layoutDirty = true;
    }

    private void drawClassicStick(Canvas canvas) {
        if (!playing || !touchEnabled || editing || pieOpen || (vehicleFlags & 0x1000) != 0) {
            return;
        }
        boolean moving = input.moving();
        float stickAlpha = TouchLayout.stickAlpha(stickVisibility, moving, opacity);
        if (!(stickAlpha != 0.0F && (moving || classicStick != null))) {
            return;
        }
        float radius = scale * 60.0F * dp;
        // A static stick, or an idle one, uses the size of the classic stick rectangle.
        if (classicStick != null && (staticStick || !moving)) {
            radius = (classicStick[2] - classicStick[0]) * 0.5F;
        }
        float anchorX = moving ? input.anchorX() : (classicStick[0] + classicStick[2]) * 0.5F;
        float anchorY = moving ? input.anchorY() : (classicStick[1] + classicStick[3]) * 0.5F;
        paint.setColor(-1583701);
        paint.setAlpha(Math.round(stickAlpha * 255.0F));
        paint.setStrokeWidth(dp * 2.0F);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(anchorX, anchorY, radius, paint);
        if (moving) {
            paint.setStyle(Paint.Style.FILL);
            // Screen y grows downward, so moveY is subtracted. The knob travels up to 0.62 of the
            // ring radius.
            canvas.drawCircle(anchorX + input.moveX() * radius * 0.62F, anchorY - input.moveY() * radius * 0.62F,
                    radius * 0.34F, paint);
        }
        // Style and alpha are restored because the paint is shared with later draws.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    private void drawControl(Canvas canvas, int id) {
        float x = controlX[id];
        float y = controlY[id];
        float radius = controlR[id];
        // Ids 15 and up get a caption below the button outside the editor.
        if (!editing && id >= 15) {
            drawText(canvas, label(id), x, dp * 10.0F + (y + radius), dp * 11.0F, dp * 110.0F, -1);
        }
        boolean pressed = pressed(id);
        float alpha;
        if (!pressed && !editing) {
            alpha = opacity;
        } else {
            // Pressed controls and all controls in the editor stay at least 0.82 opaque.
            alpha = Math.max(0.82F, opacity);
        }
        if (editing && !pressed && (displayMode(id) & 1) == 0) {
            alpha *= 0.5F;
        }
        paint.setStyle(Paint.Style.FILL);
        if (pressed) {
            paint.setColor(1442819650);
            canvas.drawCircle(x, y, dp * 3.0F + radius, paint);
        }
        // The alpha fraction goes into the top byte. For example, opacity 0.65 gives 165.
        paint.setColor((int) (alpha * 255.0F) << 24 | 0x12161c);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((pressed ? 2.4F : 1.2F) * dp);
        paint.setColor(pressed ? -20926 : (int) (110.0F * alpha) << 24 | 0xffffff);
        // The ring is inset by half the stroke so the outline stays within the radius.
        canvas.drawCircle(x, y, radius - paint.getStrokeWidth() * 0.5F, paint);
        int iconColor = pressed ? -20926 : (int) (Math.min(1.0F, alpha + 0.35F) * 255.0F) << 24 | 0xffffff;
        TouchIcons.draw(canvas, paint, icon(id), x, y, Math.min(dp * 34.0F, 1.05F * radius), iconColor);
        if (id == 9 && input.latched(256)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-20926);
            float offset = radius * 0.7F;
            canvas.drawCircle(x + offset, y - offset, dp * 3.5F, paint);
        }
    }

    private void drawEditorCaption(Canvas canvas, int id) {
        float radius = controlR[id];
        drawEditorLabel(canvas, label(id), controlX[id], controlY[id] + radius + dp * 11.0F, dp * 11.0F,
                Math.max(radius * 2.0F + dp * 24.0F, dp * 80.0F), -1);
    }

    private void drawEditorLabel(Canvas canvas, String s, float x, float y, float textSize, float maxWidth, int color) {
        if (s == null || s.isEmpty()) {
            return;
        }
        if (editorFont != null) {
            s = s.replace('\u0451', '\u0435').replace('\u0401', '\u0415');
        }
        float left = safe.left + dp * 4.0F;
        float right = getWidth() - safe.right - dp * 4.0F;
        float top = safe.top + dp * 4.0F;
        float bottom = getHeight() - safe.bottom - dp * 4.0F;
        float available = Math.min(maxWidth, right - left);
        if (!(available > 0.0F && bottom > top)) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        float measured = paint.measureText(s);
        // The first shrink fits the advance width. The second also fits the glyph bounds plus a 2
        // px margin, and the available height.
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
        // Offsetting by half of ascent plus descent centers the text vertically on y.
        float baseline = y - (fontMetrics.ascent + fontMetrics.descent) * 0.5F;
        float halfWidth = textWidth * 0.5F;
        // Keep the drawn glyph bounds inside the safe area.
        float drawX = clamp(x, left + halfWidth - editorTextBounds.left, right + halfWidth - editorTextBounds.right);
        float drawY = clamp(baseline, top - editorTextBounds.top, bottom - editorTextBounds.bottom);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, drawX, drawY, paint);
    }
}
