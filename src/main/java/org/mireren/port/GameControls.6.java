package org.mireren.port;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.view.View;
import java.util.Arrays;

final class GameControls extends View implements SensorEventListener {
    private long ammoTime;
    private float ammoX;
    private float ammoY;
    private long centerContext;
    private boolean centerHeld;
    private long centerTime;
    private float centerX;
    private float centerY;
    private long cursorContext;
    private float dp;
    private int hintsSeen;
    private boolean pieDragged;
    private String pieHint;
    private int pieKind;
    private boolean pieOpen;
    private float pieR;
    private float pieStartX;
    private float pieStartY;
    private boolean pieSticky;
    private float pieX;
    private float pieY;
    private boolean playing;
    private int scrubStart;
    private Runnable settingsAction;
    private int vehicleFlags;
    private float vitalsX;
    private float vitalsY;
    private final Rect safe = new Rect();
    private final int[] utility = new int[10];
    private final int[] utilityIds = new int[10];
    private float layoutScale = 1.0f;
    private int ammoId;
    private int centerId;
    private final Runnable centerHold;
    private final Runnable ammoHold;
    private int scrubId;
    private int pieId;
    private int pieSelected;
    private int pieSource;
    private int swallowed;
    private int[] pieItems;
    private int vitalsId;
    private final Runnable vitalsHold;
    private final TouchInput input;

    /**
     * Closes any open pie first, so only one pie exists at a time. The centre is clamped so the
     * whole disc stays inside the safe area; Math.max keeps the upper bound from falling below the
     * lower one when the view is smaller than the disc, which pins the pie to the left or top
     * edge.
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
        pieX = clamp(x, safe.left + pieR, Math.max(safe.left + pieR, getWidth() - safe.right - pieR));
        pieY = clamp(y, safe.top + pieR, Math.max(safe.top + pieR, getHeight() - safe.bottom - pieR));
        haptic(1);
        // The hint shows only for the main pie (kind 0), and only until bit 4 of hintsSeen is set.
        // A negative source picks the gauge wording.
        pieHint = kind == 0 && (hintsSeen & 4) == 0
                ? pieSource < 0
                ? text("Hold the health gauge and slide toward an action",
                        "\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0448\u043a\u0430\u043b\u0443 \u0437\u0434\u043e\u0440\u043e\u0432\u044c\u044f \u0438 "
                        + "\u043f\u0440\u043e\u0432\u0435\u0434\u0438\u0442\u0435 \u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044e")
                : text("Hold More and slide toward an action",
                        "\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u00ab\u0415\u0449\u0451\u00bb "
                        + "\u0438 \u043f\u0440\u043e\u0432\u0435\u0434\u0438\u0442\u0435 \u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044e")
                : null;
        if (pieHint != null) markHint(4);
        invalidate();
    }

    private float pieCaptionWidth(int count) {
        // This is the chord of one sector at the caption ring, 2·r·sin(π/n), capped at 0.64·pieR.
        // Math.max(2, count) stops a single item from giving sin(π) = 0. For example, with pieR =
        // 200, dp = 1 and 6 items: (140 − 20)·2·0.5 − 6 = 114, which is under the cap of 122.
        return Math.min((float) ((pieRing() - dp * 20f) * 2f * Math.sin(Math.PI / Math.max(2, count)))
                - dp * 6f, pieR * 0.64f - dp * 6f);
    }

    private boolean pieDown(int id, float x, float y) {
        // Only a finger that does not already own the pie can press it.
        if (pieId >= 0) return false;
        int item = TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR,
                pieItems.length);
        // A press outside the disc closes the pie and swallows this pointer, so its later events
        // are ignored.
        if (item == -1) {
            closePie();
            swallowed = id;
            return true;
        }
        pieId = id;
        pieSticky = true;
        // Math.max folds the centre hit (−2) into "no selection".
        pieSelected = Math.max(-1, item);
        invalidate();
        return true;
    }

    private int pieIcon(int code) {
        // Codes at or below -100 stand for radial action -100 - code.
        if (code <= -100) return icon(-100 - code);
        switch (code) {
            case -9: return 28;
            case -7: return 26;
            case -6: return 13;
            case -3: return 23;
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

    private int[] pieItems(int kind) {
        if (kind == 1) {
            return new int[] {8192, 16384, 32768, 65536, 131072, 262144, 1024, 524288, -7};
        }
        if (kind == 2) {
            return new int[] {256, 512, 1048576, 4194304, -3, -7};
        }
        // The buffer of 23 must hold the fixed entries plus every extra action from
        // TouchLayout.ORDER, or the writes below throw ArrayIndexOutOfBoundsException.
        int[] items = new int[23];
        int count = 0;
        items[count++] = 16777216;
        if (inRadial(18)) items[count++] = 33554432;
        items[count++] = 4096;
        if (inRadial(15)) items[count++] = 2048;
        if (inRadial(16)) {
            items[count++] = 67108864;
        }
        items[count++] = -6;
        items[count++] = -9;
        if (inRadial(14)) items[count++] = 2097152;
        // Extra actions not placed on screen by default are added as -100 - id.
        for (int id : TouchLayout.ORDER) {
            if (!TouchLayout.defaultRadial(id) && availableInRadial(id)) items[count++] = -100 - id;
        }
        return Arrays.copyOf(items, count);
    }

    private String pieLabel(int code, boolean keyHints) {
        if (code <= -100) {
            int action = -100 - code;
            if (action == 5) return keyHints
                    ? text("Reload / EVE", "Зарядить / EVE")
                    : text("Reload", "Зарядить");
            if (action == 1 && !keyHints) return text("Switch", "Смена");
            return label(action);
        }
        for (int shortcut = 0; shortcut < 6; shortcut++) {
            // The six shortcut codes are 8192 << 0 through 8192 << 5. For example, 32768 is
            // shortcut 3, shown as "F3".
            if (code == 8192 << shortcut) {
                return keyHints ? text("Plasmid shortcut ", "Выбор плазмида ")
                        + (shortcut + 1) : "F" + (shortcut + 1);
            }
        }
        switch (code) {
            case -9: return keyHints
                    ? text("Save, load and journals", "Сохранение, загрузка и журналы")
                    : text("More", "Далее");
            case -7: return keyHints ? text("Back to actions", "Назад к действиям")
                    : text("Back", "Назад");
            case -6: return keyHints ? text("Plasmids and ammo types", "Плазмиды и типы патронов")
                    : text("Ammo", "Патроны");
            case -3: return keyHints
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

    private void pieMove(float x, float y) {
        // A sticky pie is hit-tested against the disc. Otherwise the selection follows the drag
        // direction from the touch-down point, but only after the finger has moved more than 12
        // dp.
        int selected = pieSticky
                ? TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR,
                pieItems.length)
                : -1;
        if (!pieSticky) {
            if (Math.hypot(x - pieStartX, y - pieStartY) > dp * 12f) pieDragged = true;
            if (pieDragged) selected = TouchLayout.sector(x - pieStartX, y - pieStartY,
                    pieItems.length, dp * 24f);
        }
        // A centre hit (−2) counts as no selection. Haptic feedback fires only on entering a new
        // item.
        selected = Math.max(-1, selected);
        if (selected != pieSelected) {
            pieSelected = selected;
            if (selected >= 0) haptic(4);
        }
    }

    private float pieRadius(int count) {
        // The base radius is 118 dp for up to 5 items, 128 dp for 6–9 items, and 6 dp more for
        // each item past 9; for example, 12 items give 146 dp. layoutScale can only enlarge the
        // radius. The cap of 45% of the shorter side keeps the diameter within 90% of it.
        float size = count <= 5 ? 118f : 128f + 6f * Math.max(0, count - 9);
        return Math.min(size * dp * Math.max(1f, layoutScale), Math.min(height(), width()) * 0.45f);
    }

    private float pieRing() {
        return pieR * 0.7f;
    }

    private void pieSelect(int code) {
        haptic(1);
        // Submenu codes reopen at the same centre with the same source. The −1 id leaves the new
        // pie unowned, so the next press can select in it.
        if (code == -6) {
            openPie(-1, pieX, pieY, 1, pieSource);
            return;
        }
        if (code == -9) {
            openPie(-1, pieX, pieY, 2, pieSource);
            return;
        }
        if (code == -7) {
            openPie(-1, pieX, pieY, 0, pieSource);
            return;
        }
        if (code == -3) {
            // The pie is released before the settings callback runs.
            release();
            if (settingsAction != null) settingsAction.run();
            return;
        }
        // Radial actions are re-checked for availability, because the item list was built when the
        // pie opened.
        if (code <= -100) {
            int action = -100 - code;
            if (!availableInRadial(action)) return;
            if (action == 8) {
                activate(action);
                return;
            }
            // Action 5 sends 8388608 instead of its mapped action code.
            code = action == 5 ? 8388608 : action(action);
        }
        if (code == 4096) input.pulseDelayed(code, 120L);
        else input.pulse(code);
    }

    private float pieTitleWidth() {
        return Math.min(pieR * 2.4f, width() - dp * 32f);
    }

    private void pieUp(float x, float y) {
        pieMove(x, y);
        // A lift without any drag keeps the pie open in tap mode and frees it for the next press.
        if (!pieSticky && !pieDragged) {
            pieSticky = true;
            pieId = -1;
            pieSelected = -1;
            invalidate();
            return;
        }
        int item = pieSelected;
        boolean center = pieSticky && TouchLayout.pieHit(x, y, pieX, pieY,
                pieR * 0.36f, pieR, pieItems.length) == -2;
        // In tap mode, lifting over the ring but off every item keeps the pie open; a centre hit
        // closes it.
        if (item < 0 && !center && pieSticky) {
            pieId = -1;
            pieSelected = -1;
        } else {
            int code = item >= 0 ? pieItems[item] : 0;
            // The pie is closed before pieSelect, because pieSelect may open a submenu pie that
            // must not be closed afterwards.
            closePie();
            if (code != 0) pieSelect(code);
        }
        invalidate();
    }

    private void pointerDown(int id, float x, float y, long time) {
        int gesture = hit(x, y);
        // While vehicle flag 0x1000 is set during play, only gesture 8 gets through.
        if (playing && (vehicleFlags & 0x1000) != 0
                && gesture != 8) return;
        // An open pie gets the first claim on every new touch.
        if (pieOpen && pieDown(id, x, y)) return;
        if (gesture >= 0) {
            int action = action(gesture);
            if (action == -1 || action == -6) {
                openPie(id, x, y, action == -1 ? 0 : 1, gesture);
                return;
            }
            if (action == -5) {
                weaponDown(id, x, y, time);
                return;
            }
            if (action == 256) {
                scoresDown(id, x, y, time);
                return;
            }
            if (action < 0 || action == 128) {
                // Negative utility entries mark free slots. When all 10 are taken, the touch is
                // dropped but still gives haptic feedback.
                for (int i = 0; i < utility.length; i++) {
                    if (utility[i] < 0) {
                        utility[i] = gesture;
                        utilityIds[i] = id;
                        break;
                    }
                }
                haptic(1);
                return;
            }
            // Gesture 13 uses mode 4 while moving and mode 1 otherwise; every other gesture uses
            // mode 3.
            int mode = gesture != 13 ? 3
                    : input.moving() ? 4 : 1;
            if (playing && input.down(id, x, y, action, mode, time)) {
                haptic(1);
            }
            return;
        }
        if (!playing) {
            uiDown(id, x, y);
            return;
        }
        // The hold targets are tried in this order: vitals, ammo, weapon bar, then screen centre.
        // Each one accepts a single finger at a time.
        if (vitalsId < 0 && !pieOpen && vitalsHit(x, y)) {
            vitalsId = id;
            vitalsX = x;
            vitalsY = y;
            postDelayed(vitalsHold, 320L);
            haptic(1);
            invalidate();
            return;
        }
        if (ammoId < 0 && ammoHit(x, y)) {
            ammoId = id;
            ammoX = x;
            ammoY = y;
            ammoTime = time;
            postDelayed(ammoHold, 320L);
            haptic(1);
            return;
        }
        if (scrubId < 0 && weaponBarHit(x, y)
                && input.down(id, x, y, 0, 4, time)) {
            // A scrub that fails to start gives back the pointer that input.down just took.
            if (!scrubStart(id, x, false)) input.up(id, x, y, time);
            return;
        }
        // The centre target is a square 56 dp either side of the view centre. It needs a bit of
        // 0x30 and no bit of 0xc0. The cursor context is saved so the hold can check it later.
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
            postDelayed(centerHold, 400L);
        }
        // The centre branch does not return, so that touch also drives movement or look here.
        input.down(id, x, y, 0,
                movementZone(x, y) ? 1 : 2, time);
    }
}
