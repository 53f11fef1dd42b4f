package org.mireren.port;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

final class GameControls extends View implements SensorEventListener {
    private final TouchInput input;
    private final Rect safe = new Rect();
    private final float[] controlX = new float[19];
    private final float[] controlY = new float[19];
    private final float[] controlR = new float[19];
    private final float[] customX = new float[19];
    private final float[] customY = new float[19];
    private final boolean[] shown = new boolean[19];
    private final int[] customSize = new int[19];
    private final int[] customDisplay = new int[19];
    private final int[] iosIds;
    private final int[] iosHits;
    private final boolean[] iosSwitchOnRelease;
    private final Runnable iosNextHold;
    private final HashMap<String, Bitmap> iosSprites;
    private final float[][] tools;
    private final Bitmap[] editorButtons;
    private int vitalsId;
    private int ammoId;
    private int pieId;
    private int swallowed;
    private int[] pieItems;

    private final Runnable hintCheck;

    private AlertDialog editOptions;
    private boolean playing;
    private boolean authoritative;
    private boolean leftHanded;
    private float dp;
    private boolean editing;
    private boolean layoutDirty;
    private boolean layoutPending;
    private int vehicleFlags;
    private long cursorContext;

    private String hintText;
    private long hintUntil;
    private int hintsSeen;

    private boolean pausedByControl;

    private int weaponSlots;

    private boolean pieOpen;
    private float pieX;
    private float pieY;
    private float pieR;

    private boolean vitalsControl = true;
    private boolean touchEnabled = true;
    private boolean showUse = true;
    private boolean touchPrompts = true;

    private Typeface editorFont;
    private boolean editorStyleLoaded;
    private float[] iosRects;
    private int iosNextId;
    private boolean iosNextHeld;
    private int iosSelectorItems;
    private int iosSelectorRow;
    private int iosSelectorSelected;
    private boolean iosSelectorOpen;

    private int iosSlot(int id) {
        for (int index = 0; index < iosIds.length; index++) {
            if (iosIds[index] == id) {
                return index;
            }
        }
        return -1;
    }

    private Bitmap iosSprite(String name) {
        // containsKey is checked rather than a null result, so a cached failure returns null
        // without reopening the asset.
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

    private void iosUp(int id, float x, float y, long now) {
        // These ids belong to the gauge, ammo and pie handlers, so the slot table is never
        // consulted for them.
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
            // The slot is freed before any dispatch, so the early return for the hold pointer
            // below still leaves the table clean.
            iosHits[slot] = -1;
            iosIds[slot] = -1;
            if (control >= 0) {
                int pad = iosPad();
                IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, control);
                // A release counts only when the lift point still hits the pressed control, so
                // sliding off a button cancels it.
                boolean inside = IosTouchLayout.hit(
                        pad,
                        iosRects,
                        iosAllow(pad),
                        x,
                        y,
                        dp * 8.0f
                ) == control;
                // The hold pointer returns before reaching input.up, so input never sees its
                // release. A selector pick wins over a tap, and a tap pulses 64 only if the hold
                // never fired and the finger ended on the button.
                if (id == iosNextId) {
                    removeCallbacks(iosNextHold);
                    int selector = iosSelectorOpen ? iosSelectorHit(x, y) : -1;
                    if (selector >= 0) {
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
                if (iosSwitchOnRelease[slot]) {
                    iosSwitchOnRelease[slot] = false;
                    if (inside) {
                        input.pulse(2);
                    }
                }
                // Under vehicle flag 0x10000000 this action goes to the native weapon call instead
                // of a pulse.
                if (spec.action == 8388608
                        && inside) {
                    if ((vehicleFlags & 0x10000000) != 0) {
                        GameActivity.nativeTouchWeapon(10, 0, cursorContext);
                    } else {
                        input.pulse(8388608);
                    }
                }
                // These actions fire on release rather than on press. Under vehicle flag 0x100,
                // action 16 is sent as 8388608.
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
                            && (vehicleFlags & 0x100) != 0) {
                        input.pulse(8388608);
                    } else {
                        input.pulse(spec.action);
                    }
                }
            }
        }
        // This also runs after a slot was handled, so input gets the up for any pointer it still
        // owns.
        if (input.owns(id)) {
            input.up(id, x, y, now);
        }
    }

    private boolean iosVisible(int pad, int index) {
        // An open selector hides every control from index 10 up.
        if (iosSelectorOpen && index >= 10) {
            return false;
        }
        IosTouchLayout.Spec spec = IosTouchLayout.spec(pad, index);
        // With this flag set, only the pause button stays visible.
        if ((vehicleFlags & 0x1000) != 0) {
            return spec.action == -1;
        }
        // A gated control needs at least one of its gate bits in vehicleFlags.
        if (spec.gate != 0 && (vehicleFlags & spec.gate) == 0) {
            return false;
        }
        if (spec.action == 16 && !showUse) {
            return false;
        }
        if (spec.action == 1 && !handsAllow(0)) {
            return false;
        }
        if (spec.action == 2 && !handsAllow(1)) {
            return false;
        }
        // && binds before ||, so only actions 8388608 and 64 depend on handsAllow(5); every other
        // action passes.
        return spec.action != 8388608 && spec.action != 64 || handsAllow(5);
    }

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
                // Index 12 and any out-of-range index also land here.
                return text(playing ? "Menu" : "Play", playing ? "Меню" : "Игра");
        }
    }

    private void loadCustomLayout(PortPreferences preferences) {
        // NaN, 0 and -1 mean "no custom value". They are reset first, so a null store leaves only
        // defaults.
        Arrays.fill(customX, Float.NaN);
        Arrays.fill(customY, Float.NaN);
        Arrays.fill(customSize, 0);
        Arrays.fill(customDisplay, -1);
        if (preferences == null) {
            return;
        }
        for (int item = 0; item < 19; item++) {
            String name = TouchLayout.NAMES[item];
            float x = preferences.getFloat("touchX" + name, Float.NaN);
            float y = preferences.getFloat("touchY" + name, Float.NaN);
            // A missing key reads as NaN, which fails every comparison, so the position stays
            // unset. Both axes must lie in 0..1.
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                customX[item] = x;
                customY[item] = y;
            }
            int size = preferences.getInt("touchSize" + name, 0);
            int placement = preferences.getInt("touchDisplay" + name, -1);
            if (size >= 44.0f && size <= 200) {
                customSize[item] = size;
            }
            if (TouchLayout.validDisplay(placement)) {
                // Control 7 keeps only the low bit of its placement.
                customDisplay[item] = item == 7
                        ? placement & 1
                        : placement;
            }
        }
    }

    private void loadEditorStyle() {
        if (editorStyleLoaded) {
            return;
        }
        // The flag is set before loading, so a failure is never retried.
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
            // Any failure, including the font, drops all three bitmaps, so a partial skin is never
            // drawn.
            Arrays.fill(editorButtons, null);
            Log.w("MireRen", "Native editor assets unavailable", ex);
        }
    }

    private void markHint(int bit) {
        hintsSeen |= bit;
        PortPreferences preferences = preferences();
        if (preferences != null) {
            // Without preferences the seen bits live only in memory and the hints return on the
            // next run.
            preferences.put("touchHints", hintsSeen);
            activity().savePortSettings(null);
        }
    }

    private void mode(boolean playing) {
        if (authoritative) {
            return;
        }
        // Requests are ignored while authoritative, or when the low two bits of cursorContext
        // equal 1.
        if ((cursorContext & 3) == 1) {
            return;
        }
        // Held inputs are released before the mode flips, so no press carries across.
        release();
        this.playing = playing;
        layoutDirty = true;
        // A pause raised by a control is undone with one 128 pulse when play resumes.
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

    private boolean movementZone(float x, float y) {
        float width = width();
        float height = height();
        // Fractions of width() and height() are taken from the safe rect's corner. With width
        // 1000, safe.left 0 and x 350, localX is 0.35, inside the right-handed zone below 0.4.
        float localX = (x - safe.left) / width;
        float localY = (y - safe.top) / height;
        float splitX = leftHanded ? 0.6f : 0.4f;
        return (leftHanded ? localX > splitX : localX < splitX)
                && localY > 0.35f;
    }

    private int nodeAt(float x, float y) {
        if (pieOpen) {
            int item = TouchLayout.pieHit(
                    x, y, pieX, pieY, pieR * 0.36f,
                    pieR, pieItems.length
            );
            // Node ids are 0..18 for controls, 100+ for pie items, 120 for the pie centre
            // (pieHit's -2), 200+ for editor tools and -1 for none. An open pie hides everything
            // else.
            return item == -2
                    ? 120
                    : item >= 0 ? 100 + item : -1;
        }
        if (editing) {
            int drag = toolHit(x, y);
            if (drag >= 0) {
                return 200 + drag;
            }
        }
        return hit(x, y);
    }

    private Rect nodeBounds(int node) {
        if (node >= 200) {
            // A tool entry stores left, top, right and bottom.
            float[] bounds = tools[node - 200];
            return new Rect((int) bounds[0], (int) bounds[1],
                    (int) bounds[2], (int) bounds[3]);
        }
        float centerX;
        float centerY;
        float radius;
        if (node == 120) {
            centerX = pieX;
            centerY = pieY;
            radius = pieR * 0.36f;
        } else if (node >= 100) {
            double angle = TouchLayout.sectorAngle(
                    node - 100, pieItems.length);
            // Angle 0 lies straight above the centre. Y is subtracted because screen y grows
            // downward.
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

    private String nodeLabel(int node) {
        if (node == 201) {
            return text("Reset layout, tap twice", "Сбросить раскладку, нажмите дважды");
        }
        if (node >= 200) {
            return toolLabel(node - 200);
        }
        if (node == 120) {
            return text("Close", "Закрыть");
        }
        if (node >= 100) {
            return pieLabel(pieItems[node - 100], true);
        }
        return accessibilityLabel(node);
    }

    private boolean nodeValid(int node) {
        // This keeps nodeAt's priority: an open pie, then tools while editing, then shown
        // controls.
        if (pieOpen) {
            return node == 120 || node >= 100
                    && node < 100 + pieItems.length;
        }
        if (editing && node >= 200 && node < 200 + tools.length) {
            return tools[node - 200] != null;
        }
        return node >= 0 && node < 19 && shown[node];
    }

    private void offer(int bit, String english, String russian) {
        long now = SystemClock.uptimeMillis();
        // Only one hint shows at a time. A bit is marked seen when the hint first appears, not
        // when it is dismissed.
        if ((hintsSeen & bit) != 0
                || hintText != null && now < hintUntil) {
            return;
        }
        hintText = text(english, russian);
        hintUntil = now + 5500L;
        // The extra 50 ms redraw lands after expiry, so the hint clears without another event.
        postInvalidateDelayed(5500L + 50);
        invalidate();
        markHint(bit);
    }

    private void offerHint() {
        if (!playing || editing || !authoritative || !touchEnabled || !touchPrompts
                || (vehicleFlags & 0x1000) != 0) {
            return;
        }
        long left = hintUntil - SystemClock.uptimeMillis();
        if (hintText != null && left > 0) {
            // This re-checks just after the current hint ends instead of stacking hints.
            postDelayed(hintCheck, left + 50);
            return;
        }
        if ((hintsSeen & 1) == 0) {
            offer(1, "Drag on the right to look · hold Fire and drag to aim while shooting",
                    "Ведите пальцем справа — обзор · держите «Огонь» и ведите — стрельба с прицеливанием");
        } else if (handsAllow(5) && (hintsSeen & 128) == 0) {
            offer(128,
                    "Reload: tap · cycle: swipe · hold and drag to choose a weapon or plasmid",
                    "Перезарядка — касание · смена — смахивание · удерживайте и ведите, чтобы выбрать оружие или плазмид");
        } else if ((weaponSlots & 0x10000) != 0 && (hintsSeen & 2048) == 0) {
            offer(2048, "Hold the ammo counter to switch ammo types",
                    "Удерживайте счётчик патронов, чтобы сменить тип боеприпасов");
        } else if (vitalsControl && (vehicleFlags & 0x2000) != 0
                && (hintsSeen & 1024) == 0) {
            offer(1024, "Health gauge: tap for a first aid kit · hold for more actions",
                    "Шкала здоровья: касание — аптечка · удержание — другие действия");
        } else if ((weaponSlots & 0x40000) != 0
                && (hintsSeen & 256) == 0) {
            offer(256, "Reload refills EVE while holding a plasmid",
                    "Перезарядка с плазмидом пополняет EVE");
        } else {
            // With no hint left to offer, the check is not rescheduled, so the chain stops.
            return;
        }
        // 5550 is the 5500 ms display time plus the 50 ms margin.
        postDelayed(hintCheck, 5550L);
    }

    private void openButtonOptions() {
        // Only one options dialog is open at a time.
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
        dialog.setOnDismissListener(closed -> {
            // The field is cleared only if it still refers to the dialog being dismissed.
            if (editOptions == closed) {
                editOptions = null;
            }
        });
        dialog.show();
    }
}
