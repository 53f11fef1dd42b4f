package org.mireren.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.view.View;

/** Draws the touch-control overlay above the game. */
final class GameControls extends View implements SensorEventListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect safe = new Rect();

    /**
     * 16 weapon and 32 ability sprite names; image ids index these directly.
     */
    private static final String[] IOS_WEAPON_SPRITES = iosEquipmentSprites("weapon_", 16);
    private static final String[] IOS_ABILITY_SPRITES = iosEquipmentSprites("ability_", 32);

    private float dp;

    private final TouchInput input;
    private final InventoryBar inventoryBar = new InventoryBar();
    private int stickVisibility = 1;
    private float opacity = 0.65f;
    private boolean editing;
    private boolean playing;

    private boolean touchEnabled = true;

    private boolean touchPrompts = true;

    /** Transient context prompt: expires at an uptimeMillis deadline. */
    private String hintText;
    private long hintUntil;

    /** Packed weapon state; bits 23-26 hold the equipped weapon image. */
    private int weaponSlots;
    /**
     * Bit 0x1000 hides the prompt; bit 0x10000000 swaps which action button stays unmasked.
     */
    private int vehicleFlags;

    /**
     * Index into tools, negative when no pill is pressed.
     */
    private int toolPressed;

    private float[] iosRects;
    private final RectF iosSpriteRect;
    private final Paint iosPaint;

    /** iOS-style weapon/ability selector panel. */
    private boolean iosSelectorOpen;
    private int iosSelectorRow;
    private int iosSelectorItems;
    private int iosSelectorSelected;
    private float[] iosSelectorRects;

    private final float[][] tools;
    /** Pill artwork: normal, active, pressed. */
    private final Bitmap[] editorButtons;
    private long resetDeadline;

    // Selection pie.
    private int pieKind;      // 1 = ability
    private int[] pieItems;   // item ids, one per slot
    private String pieHint;
    /**
     * Negative when no slot is selected.
     */
    private int pieSelected;
    private float pieX, pieY, pieR;

    private void drawHint(Canvas canvas) {
        if (hintText == null) return;
        // Expiry is checked before the visibility tests below, so a prompt hidden by editing, a
        // vehicle or disabled prompts still times out and is cleared instead of showing late.
        if (SystemClock.uptimeMillis() >= hintUntil) { hintText = null; return; }
        // In game only: a centred prompt line.
        if (!playing || editing || !touchEnabled || !touchPrompts || (vehicleFlags & 0x1000) != 0) return;
        paint.setTextSize(14f * dp);
        float maxWidth = width() * 0.72f;
        String text = hintText;
        // Clamped to the same maxWidth drawText shrinks to, so bubble and text agree in width.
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

    private void drawInventoryBar(Canvas canvas) {
        float[] tab = inventoryBar.tab();
        long now = SystemClock.uptimeMillis();
        float progress = inventoryBar.progress(now);
        paint.setStyle(Paint.Style.FILL);
        if (progress > 0f) {
            int restore = canvas.save();
            // Rows show only between the top safe inset and the tab's top edge; at progress 0 they
            // are not drawn at all.
            canvas.clipRect(safe.left, safe.top, getWidth() - safe.right, tab[1]);
            for (int row = 0; row < 2; ++row) drawInventoryRow(canvas, row, now);
            canvas.restoreToCount(restore);
        }

        paint.setColor(0xE9181B20);
        canvas.drawRoundRect(tab[0], tab[1], tab[2], tab[3], 8f * dp, 8f * dp, paint);
        float tabWidth = tab[2] - tab[0];
        float tabCenter = (tab[0] + tab[2]) * 0.5f;
        float chevronY = tab[1] + tabWidth * 0.22f;
        // The chevron's apex points up when closed and down when open; at dp 2 a closed apex sits
        // 12 px above its ends.
        float promptOffset = dp * (inventoryBar.open ? -3f : 3f);
        paint.setColor(0xFFE7D5AB);
        paint.setStrokeWidth(2f * dp);
        canvas.drawLine(tabCenter - 6f * dp, chevronY + promptOffset,
                tabCenter, chevronY - promptOffset, paint);
        canvas.drawLine(tabCenter, chevronY - promptOffset,
                tabCenter + 6f * dp, chevronY + promptOffset, paint);

        // Tab artwork: the equipped weapon; while open with none equipped,
        // the bar's current weapon.
        int weaponSlot = (weaponSlots >>> 23) & 0xF;
        // The 0xF mask keeps weaponSlot within the 16 weapon sprites; currentImage(0) is indexed
        // without a check, so it must stay in that range too. weaponSlots 0x03800000 gives image
        // 7.
        int weaponImage = weaponSlot == 0 && inventoryBar.open
                ? inventoryBar.currentImage(0) : weaponSlot;
        String weaponSprite = IOS_WEAPON_SPRITES[weaponImage];
        drawIosSprite(canvas, weaponSprite, tab[0] + tabWidth * 0.20f, tab[1] + tabWidth * 0.36f,
                tab[2] - tabWidth * 0.20f, tab[3] - tabWidth * 0.04f);

        // Frames are requested only while the bar animates.
        if (inventoryBar.animating(now)) postInvalidateOnAnimation();
    }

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
            // Cells wholly outside the row span are skipped; partly visible ones are cut by the
            // clip.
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
            // Image 0 is an empty cell; the upper bound keeps ids within the 16 weapon or 32
            // ability sprites.
            if (image > 0 && image < sprites.length) {
                drawIosSprite(canvas, sprites[image], cellLeft + inset, top + inset,
                        cellRight - inset, bottom - inset);
            }
        }
        canvas.restoreToCount(restore);
    }


    private void drawIos(Canvas canvas) {
        iosPlace();
        int pad = iosPad();
        int count = IosTouchLayout.count(pad);
        // The second bound stops at the first slot without a full four-float rectangle in
        // iosRects.
        for (int i = 0; i < count && i * 4 + 3 < iosRects.length; i++) {
            if (!iosVisible(pad, i)) continue;
            IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, i);
            // A stick that is currently fully transparent is skipped.
            if (spec.role == 1 && TouchLayout.stickAlpha(stickVisibility, input.moving(), opacity) == 0f) continue;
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
            boolean unmasked = (vehicleFlags & 0x10000000) != 0 ? secondaryAction : primaryAction;
            if (sprite != null && (primaryAction || secondaryAction)) {
                // Offsets below are in layout units of spec.w and scale with the drawn size;
                // spec.w 40 drawn 80 px wide gives scale 2, so a small pressed highlight is 100 px
                // square starting 16 px left.
                float scale = (right - left) / spec.w;
                boolean large = pad == 1;
                if (pressed) {
                    float highlightLeft = left - (large ? (primaryAction ? 16f : 15f) : 8f) * scale;
                    float highlightTop = top - (large ? (primaryAction ? 15f : 14f) : primaryAction ? 7f : 8f) * scale;
                    float highlight = (large ? 96f : 50f) * scale;
                    drawIosSprite(canvas, "highlight", highlightLeft, highlightTop,
                            highlightLeft + highlight, highlightTop + highlight);
                }
                drawIosSprite(canvas, sprite, left, top, right, bottom);
                // A pressed button shows the highlight instead of the mask.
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
                // Fractions 0 and 1 give the item's left and top, 2 and 3 its right and bottom,
                // each of the button size; a null sprite leaves only the plate.
                drawIosSprite(canvas, sprite, left + IosTouchLayout.useButtonFraction(pad, 0) * buttonWidth,
                        top + IosTouchLayout.useButtonFraction(pad, 1) * buttonHeight,
                        left + buttonWidth * IosTouchLayout.useButtonFraction(pad, 2),
                        top + buttonHeight * IosTouchLayout.useButtonFraction(pad, 3));
            } else {
                drawIosSprite(canvas, sprite, left, top, right, bottom);
            }
            if (spec.caption != 0) {
                // Any caption other than 1 reads Harvest.
                String caption = spec.caption == 1 ? text("Rescue", "Спасти") : text("Harvest", "Собрать");
                drawText(canvas, caption, cx, cy, (bottom - top) * 0.53f, (right - left) * 0.90f, 0xFFE7D5AB);
            }
            if (spec.role == 1) {
                float radius = Math.min(right - left, bottom - top) * 0.5f;
                // The knob's radius is about 0.49 of the ring's and travel is the rest, so with
                // input in -1..1 the knob stays inside the ring; radius 90 gives knob 44 and
                // travel 46. moveY is subtracted because screen y grows downward.
                float knob = radius * 0.4888889f;
                float travel = radius - knob;
                float knobX = cx + input.moveX() * travel;
                float knobY = cy - input.moveY() * travel;
                drawIosSprite(canvas, "knob", knobX - knob, knobY - knob,
                        knobX + knob, knobY + knob);
            }
        }
        // Drawn last so the selector covers the buttons.
        if (iosSelectorOpen) drawIosSelector(canvas);
    }


    /** Three-slot weapon or ability selector. */
    private void drawIosSelector(Canvas canvas) {
        for (int slot = 0; slot < 3; ++slot) {
            // Five bits per slot, slot 0 lowest, 0 meaning empty; 0x443 gives slots 3, 2 and 1. In
            // the weapon row an image must stay below 16, the size of IOS_WEAPON_SPRITES.
            int image = (iosSelectorItems >>> (slot * 5)) & 0x1F;
            if (image == 0) continue;
            float left = iosSelectorRects[slot * 4];
            float top = iosSelectorRects[slot * 4 + 1];
            float right = iosSelectorRects[slot * 4 + 2];
            float bottom = iosSelectorRects[slot * 4 + 3];
            // The selected slot gets the highlight, the others the mask as backing.
            drawIosSprite(canvas, slot == iosSelectorSelected ? "highlight" : "weapon_mask",
                    left, top, right, bottom);
            float inset = (right - left) * 0.15f;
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

    private void drawPie(Canvas canvas) {
        int slots = pieItems.length;
        if (slots == 0) return;
        float pieRadius = pieR;
        float centerRadius = pieRadius * 0.36f;
        float sector = 360f / slots;
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xE8101317);
        canvas.drawCircle(pieX, pieY, pieRadius, paint);
        // Android arcs start at 3 o'clock and run clockwise, so -90 is up and slot 0 is centred at
        // the top. With 4 slots and slot 1 selected the arc runs from -45 to 45, centred on the
        // right.
        if (pieSelected >= 0) {
            paint.setColor(0xF0FFAE42);
            canvas.drawArc(pieX - pieRadius, pieY - pieRadius, pieX + pieRadius, pieY + pieRadius,
                    -90f - sector * 0.5f + pieSelected * sector, sector, true, paint);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * dp); paint.setColor(0x40FFFFFF);
        for (int i = 0; i < slots; ++i) {
            double radians = Math.toRadians(-90f - sector * 0.5f + i * sector);
            canvas.drawLine(pieX + (float) Math.cos(radians) * centerRadius,
                    pieY + (float) Math.sin(radians) * centerRadius,
                    pieX + (float) Math.cos(radians) * pieRadius,
                    pieY + (float) Math.sin(radians) * pieRadius, paint);
        }
        // Inset by half the 1.5 dp stroke so the rim line stays inside the disc.
        canvas.drawCircle(pieX, pieY, pieRadius - 0.75f * dp, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xF5181C22); canvas.drawCircle(pieX, pieY, centerRadius, paint);
        float labelRadius = pieRing();
        // Slot captions shrink to fit the caption width.
        float labelWidth = pieCaptionWidth(slots);
        for (int i = 0; i < slots; ++i) {
            // Captions use sin for x and minus cos for y, an angle clockwise from up; sectorAngle
            // has to put slot i at the centre of its arc above.
            double angle = TouchLayout.sectorAngle(i, slots);
            float x = pieX + (float) Math.sin(angle) * labelRadius;
            float y = pieY - (float) Math.cos(angle) * labelRadius;
            // Dark text on the selected slot, which sits on the orange arc.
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
        // 25 is the glyph for no selection, so the label branch is reached only for a selected
        // item with no icon; item id 0 counts as no selection.
        int centralIcon = centralItem != 0 ? pieIcon(centralItem) : 25;
        if (centralIcon != 0) {
            TouchIcons.draw(canvas, paint, centralIcon, pieX, pieY,
                    Math.min(30f * dp, centerRadius * 1.1f), centralItem != 0 ? 0xFFFFAE42 : 0xB0FFFFFF);
        } else {
            drawText(canvas, pieLabel(centralItem, false), pieX, pieY, 24f * dp, centerRadius * 1.6f, 0xFFFFAE42);
        }
        // Title bubble above the dial, or below it when there is no room above.
        String title = centralItem != 0 ? pieLabel(centralItem, true)
                : pieHint != null ? pieHint
                : pieKind == 1
                ? text("Choose an ability", "Выберите способность")
                : text("Choose an action", "Выберите действие");
        paint.setTextSize(14f * dp);
        float titleWidth = Math.min(paint.measureText(title), pieTitleWidth());
        // Above only when at least 40 dp lie between the dial's top and the top safe inset; at dp
        // 2 that is 80 px.
        float titleY = pieY - pieR - safe.top >= 40f * dp
                ? pieY - pieR - 22f * dp : pieY + pieR + 22f * dp;
        float[] titleBubble = {pieX - titleWidth * 0.5f - 16f * dp, titleY - 16f * dp,
                pieX + titleWidth * 0.5f + 16f * dp, titleY + 16f * dp};
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xE8101317);
        canvas.drawRoundRect(titleBubble[0], titleBubble[1], titleBubble[2], titleBubble[3], 16f * dp, 16f * dp, paint);
        drawText(canvas, title, pieX, titleY, 14f * dp, pieTitleWidth(), centralItem != 0 ? 0xFFFFAE42 : 0xFFFFFFFF);
    }

    private void drawPill(Canvas canvas, float[] rect, String text, boolean active) {
        paint.setStyle(Paint.Style.FILL);
        float height = rect[3] - rect[1];
        if (editorButtons[0] != null) {
            int state = 0;
            // Identity comparison: only the array held in tools[toolPressed] shows pressed
            // artwork, and pressed wins over active.
            if (toolPressed >= 0 && rect == tools[toolPressed]) state = 2;
            else if (active) state = 1;
            paint.setColor(0xFFFFFFFF);
            // Artwork for state 0 is taken to mean all three states are loaded.
            canvas.drawBitmap(editorButtons[state], null,
                    new RectF(rect[0], rect[1], rect[2], rect[3]), paint);
        } else {
            paint.setColor(active ? 0xFFFFAE42 : 0xE6101317);
            canvas.drawRoundRect(rect[0], rect[1], rect[2], rect[3], height * 0.5f,
                    height * 0.5f, paint);
        }
        // Text is at most 42% of the pill height and keeps 8 dp clear on each side.
        drawText(canvas, text, (rect[0] + rect[2]) * 0.5f, (rect[1] + rect[3]) * 0.5f,
                Math.min(14f * dp, height * 0.42f), rect[2] - rect[0] - 16f * dp,
                0xFFF9D59F);
    }

    private void drawText(Canvas canvas, String text, float cx, float cy, float size, float maxWidth, int color) {
        // Null, empty or no room draws nothing; a zero or negative maxWidth would otherwise give a
        // zero or negative text size.
        if (text == null || text.isEmpty() || maxWidth <= 0f) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        float measured = paint.measureText(text);
        // Shrinks linearly to fit: 200 px measured at size 14 in a 150 px limit draws at size
        // 10.5.
        if (measured > maxWidth) paint.setTextSize(size * maxWidth / measured);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so moving the baseline by minus half their sum
        // centres the glyph box on cy.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) * 0.5f, paint);
    }

    private void drawTools(Canvas canvas) {
        if (tools[0] == null) return;
        // While the deadline is ahead, tool 1 asks for confirmation and shows as active.
        boolean reset = SystemClock.uptimeMillis() < resetDeadline;
        for (int i = 0; i < tools.length; ++i) {
            boolean labelReset = i == 1 && reset;
            String text = labelReset ? text("Reset?", "Сбросить?") : toolLabel(i);
            drawPill(canvas, tools[i], text, labelReset || toolPressed == i);
        }
        drawText(canvas, text("Drag to move. Pinch to resize. Tap Buttons for visibility.",
                        "Перетащите кнопку для перемещения, сведите пальцы для изменения размера. Показ — в меню «Кнопки»."),
                getWidth() * 0.5f, tools[0][3] + 20f * dp, 13f * dp, width() - 32f * dp, 0xFFFFFFFF);
    }

}
