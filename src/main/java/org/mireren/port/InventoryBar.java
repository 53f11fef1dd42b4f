/*
 * Keeps the inventory bar's item snapshot, layout and touch state, and turns a tap on a cell into
 * a selection. update stores the snapshot and layout stores geometry; both re-clamp scrolling, and
 * layout must run before any touch is handled, because down and up ignore touches while the tab
 * rectangle is null. down, move and up follow one pointer, the first one captured, from press to
 * release. The open state and progress(now) drive row positions, so hit tests depend on the
 * animation's progress.
 */
package org.mireren.port;

import java.util.Arrays;

/** Touch state of the inventory tab and its item rows. */
final class InventoryBar {
    /**
     * HEADER is the number of leading snapshot words: two row counts, two current images, the
     * active row and two current item classes.
     */
    private static final int EMPTY = -1, TAB = -2, HEADER = 7;

    static final class Selection {
        final int phase;
        final int image;
        final int itemClass;

        Selection(int row, int image, int itemClass) {
            phase = 11 + row;
            this.image = image;
            this.itemClass = itemClass;
        }
    }

    private int[] items = new int[0];
    private int pressRow, pressedClass;
    private int pressed = -1;
    private float pressX, pressY, pressScroll;
    private int pressId = -1;
    private int captured;
    private boolean dragging;

    private float[] tab;    // left, top, right, bottom
    private float left, right, size;
    private final float[] scroll = new float[2];

    boolean open;

    private long animationStart;
    private float animationFrom;
    private static final long ANIMATION_MS = 150;

    boolean update(int[] next) {
        // Each row holds 0 to 32 cells, and each cell takes two words (image, item class) after
        // the header, row 0's cells first.
        if (next == null || next.length < HEADER || next[0] < 0 || next[1] < 0
                || next[0] > 32 || next[1] > 32 || next.length != HEADER + 2 * (next[0] + next[1])) {
            next = new int[0];   // a malformed snapshot reads as empty
        }
        // An equal snapshot returns false, so callers can skip redrawing.
        if (Arrays.equals(items, next)) return false;
        items = next;
        clampScroll(0);
        clampScroll(1);
        return true;
    }

    int activeRow() { return items.length == 0 ? 0 : items[4]; }

    int count(int row) { return items.length == 0 ? 0 : items[row]; }

    int currentImage(int row) { return items.length == 0 ? 0 : items[2 + row]; }

    /**
     * With count(0) = 3, row 1 cell 2 starts at 7 + 2 * (3 + 2) = 17.
     */
    private int word(int row, int index) { return HEADER + 2 * (row == 0 ? index : count(0) + index); }

    int image(int row, int index) { return items[word(row, index)]; }

    /** True when the cell's item class is the row's current one. */
    boolean current(int row, int index) {
        return items[word(row, index) + 1] == items[5 + row];
    }

    private int rows() { return (count(0) > 0 ? 1 : 0) + (count(1) > 0 ? 1 : 0); }

    float rowWidth(int row) { return Math.min(right - left, count(row) * size); }

    float rowLeft(int row) { return (left + right - rowWidth(row)) / 2f; }

    /** Rows slide up from the tab as the bar opens; row 1 sits below row 0. */
    float rowTop(int row, long now) {
        float tabTop = tab[1];
        int placed = (count(0) > 0 && row == 1) ? 1 : 0;
        // Fully open with both rows filled, row 0 sits 2 * size above the tab and row 1 one size
        // above it.
        return tabTop - size * (rows() * progress(now) - placed);
    }

    float cellLeft(int row, int index) {
        return rowLeft(row) + index * size - scroll[row];
    }

    private int index(int row, float x) {
        // The cap keeps a point on the row's last partial pixel at a valid cell.
        return Math.min(count(row) - 1, (int) ((x - rowLeft(row) + scroll[row]) / size));
    }

    float cellSize() { return size; }

    private void clampScroll(int row) {
        float span = count(row) * size;
        // The upper bound goes first, so a row that fits (span equal to its width) clamps to 0.
        scroll[row] = Math.max(0, Math.min(span - rowWidth(row), scroll[row]));
    }

    void layout(float[] tab, float left, float right, float cell) {
        this.tab = tab;
        this.left = left;
        this.right = right;
        size = cell;
        clampScroll(0);
        clampScroll(1);
    }

    private boolean hitTab(float x, float y) {
        return x >= tab[0] && y >= tab[1] && x < tab[2] && y < tab[3];
    }

    /** The row under the point while open, or EMPTY. */
    private int hitRow(float x, float y, long now) {
        // Rows are only hit above the tab's top edge.
        if (!open || y >= tab[1]) return EMPTY;
        for (int row = 0; row < 2; row++) {
            float top = rowTop(row, now);
            float ownLeft = rowLeft(row);
            if (count(row) > 0 && x >= ownLeft && x < ownLeft + rowWidth(row)
                    && y >= top && y < top + size)
                return row;
        }
        return EMPTY;
    }

    Selection up(int id, float x, float y, long now) {
        captured &= ~(1 << id);
        // Only the pointer that started the press can finish it; other pointers just lose their
        // capture.
        if (id != pressId) return null;
        pressId = -1;
        if (dragging) return null;   // only a tap selects
        if (tab == null) return null;
        if (pressed == TAB && hitTab(x, y)) { setOpen(!open, now); return null; }
        int row = hitRow(x, y, now);
        if (row < 0 || row != pressRow) return null;
        int index = index(row, x);
        // The snapshot may have changed since the press, so the cell must still hold the item
        // class recorded by down.
        if (items[word(row, index) + 1] != pressedClass) return null;   // cell the press saw
        setOpen(false, now);
        return new Selection(row, items[word(row, index)], pressedClass);
    }

    /** True when the press lands on the tab or an open row and is captured. */
    boolean down(int id, float x, float y, long now) {
        if (tab == null) return false;
        int row = hitTab(x, y) ? TAB : hitRow(x, y, now);
        if (row == EMPTY) {
            // A press outside the tab and rows closes an open bar without capturing the pointer.
            if (open) setOpen(false, now);
            return false;
        }
        captured |= 1 << id;
        // A second pointer is captured but does not replace the press state of the first.
        if (pressId < 0) {
            pressId = id;
            pressRow = row;
            pressX = x;
            pressY = y;
            dragging = false;
            pressed = row < 0 ? row : index(row, x);
            if (row >= 0) {
                pressedClass = items[word(row, pressed) + 1];
                pressScroll = scroll[row];
            }
        }
        return true;
    }

    void move(int id, float x, float y, float slop) {
        if (id != pressId) return;
        // Once the pointer moves further than slop, the press stays a drag until release.
        if (!dragging && Math.hypot(x - pressX, y - pressY) > slop) dragging = true;
        if (!dragging || pressRow < 0) return;   // a tab press scrolls nothing
        // The row scrolls with the finger: moving 20 units left adds 20 to the scroll.
        scroll[pressRow] = pressScroll + pressX - x;
        clampScroll(pressRow);
    }

    void cancel() {
        hide();
        captured = 0;   // drop every captured pointer
    }

    void hide() {
        open = false;
        animationFrom = 0;
        pressed = -1;
        pressId = -1;
    }

    private void setOpen(boolean next, long now) {
        // The animation restarts from the current progress, so reversing midway has no jump.
        animationFrom = progress(now);
        animationStart = now;
        open = next;
        if (open && animationFrom == 0) Arrays.fill(scroll, 0);   // opening from closed starts unscrolled
    }

    boolean owns(int id) { return (captured & (1 << id)) != 0; }

    float progress(long now) {
        float frac = Math.max(0, Math.min(1, (now - animationStart) / (float) ANIMATION_MS));
        // Closing from 0.4, after 75 ms the result is 0.4 - 0.4 * 0.5 = 0.2.
        return animationFrom + (open ? 1 - animationFrom : -animationFrom) * frac;
    }

    boolean animating(long now) {
        // Also false once the duration has passed, even if progress never reached the target.
        return animationFrom != (open ? 1 : 0) && now - animationStart < ANIMATION_MS;
    }

    float[] tab() { return tab; }
}
