/*
 * Draws a fixed set of vector icons onto an Android Canvas, addressed by small integer ids, inside
 * a 24-unit design grid that is scaled to any requested pixel size. The single entry point, draw,
 * checks the id, saves the paint's style, width, cap, join and colour, maps the grid onto the
 * target box, and dispatches through a switch to inline drawing code or private per-icon helpers.
 * Every helper shares one scratch Path and one RectF, resetting the path before building a new
 * shape. Helpers may switch the paint to fill or change the stroke width freely, because draw
 * restores the canvas matrix and every saved paint property after the switch.
 */
package org.mireren.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Pure vector icon set (24x24 design space) drawn straight onto a
 * {@link Canvas}. No drawable/resource dependencies, so they scale to any DPI.
 */
final class TouchIcons {

    private TouchIcons() {
    }

    /**
     * Ids are contiguous from FIRE (1) to HACK (39), and the range check in draw relies on FIRE
     * being the lowest and HACK the highest, so a new id past HACK also needs that check widened.
     */
    static final int FIRE = 1, ALT = 2, JUMP = 3, DUCK = 4, USE = 5, EXIT = 6,
            UP = 7, DOWN = 8, BRAKE = 9, WEAPON = 10, SEATS = 11, BOARD = 12,
            MORE = 13, PAUSE = 14, SCORES = 15, MAP = 16, ORDERS = 17, BEST = 18,
            FEIGN = 19, TAUNT = 20, TITAN = 21, HORN = 22, SETTINGS = 23,
            KEYBOARD = 24, CLOSE = 25, BACK = 26, PLAY = 27, MENU = 28, DONE = 29,
            RESET = 30, DEPLOY = 31, UNDEPLOY = 32, SWITCH = 33, SAVE = 34,
            LOAD = 35, HEAL = 36, HELP = 37, WALK = 38, HACK = 39;

    // Near-black RGB used for the band across the bullet icon.
    static final int BUTTON_RGB = 0x12161c;

    /**
     * Scratch shape objects created together on the first accepted draw call and reused by every
     * helper afterwards; oval also serves as the bounds for arcs and rounded rectangles.
     */
    private static Path path;
    private static RectF oval;

    /**
     * Draws icon {@code id} (1..HACK) centred at (cx, cy) in a box of
     * {@code size} pixels, stroked/filled in {@code color}. The paint is used
     * destructively and its prior state restored. Returns false for an unknown
     * id or a size that is not positive.
     */
    static boolean draw(Canvas canvas, Paint p, int id, float cx, float cy,
            float size, int color) {
        // A NaN size fails the size > 0 test, so the negated form rejects it along with zero and
        // negative sizes.
        if (id < FIRE || id > HACK || !(size > 0)) return false;
        if (path == null) {
            path = new Path();
            oval = new RectF();
        }
        final Paint.Style prevStyle = p.getStyle();
        final float prevWidth = p.getStrokeWidth();
        final Paint.Cap prevCap = p.getStrokeCap();
        final Paint.Join prevJoin = p.getStrokeJoin();
        final int prevColor = p.getColor();

        // Scale factor from grid units to pixels: a size of 48 gives s = 2.
        final float s = size / 24f;
        canvas.save();
        // Translating before scaling means grid points are scaled first and then offset; with cx =
        // 100 and s = 2 the origin lands at 76, so grid centre 12 maps to 76 + 24 = 100.
        canvas.translate(cx - 12f * s, cy - 12f * s);
        canvas.scale(s, s);
        p.setColor(color);
        // The width is in grid units, so it becomes 2 * s pixels on screen; helpers that change
        // width set it back to this 2f baseline rather than to the caller's value.
        p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Stroke is the default mode for every icon; fill(p) switches it only for the rest of the
        // current icon.
        p.setStyle(Paint.Style.STROKE);

        switch (id) {
            case FIRE:    bullet(canvas, p); break;
            case ALT:     crosshair(canvas, p); break;
            case JUMP:    arrowUp(canvas, p, 12, 18, 4); line(canvas, p, 5, 21.5f, 19, 21.5f); break;
            case DUCK:    arrowDown(canvas, p, 12, 2.5f, 15); line(canvas, p, 5, 21f, 19, 21f); break;
            case USE:     hand(canvas, p); break;
            case EXIT:    exit(canvas, p); break;
            case UP:      chevron(canvas, p, 12, 6, true); chevron(canvas, p, 12, 13, true); break;
            case DOWN:    chevron(canvas, p, 12, 11, false); chevron(canvas, p, 12, 18, false); break;
            case BRAKE:   brake(canvas, p); break;
            case WEAPON:  rifle(canvas, p); break;
            case SEATS:   seats(canvas, p); break;
            case BOARD:   board(canvas, p); break;
            // Three filled dots at x = 5.5, 12 and 18.5, spaced 6.5 apart and centred on the grid.
            case MORE:    fill(p); for (int i = 0; i < 3; i++) canvas.drawCircle(5.5f + i * 6.5f, 12f, 2.2f, p); break;
            case PAUSE:   fill(p); canvas.drawRect(6.5f, 5f, 10f, 19f, p); canvas.drawRect(14f, 5f, 17.5f, 19f, p); break;
            case SCORES:  podium(canvas, p); break;
            case MAP:     map(canvas, p); break;
            case ORDERS:  flag(canvas, p); break;
            case BEST:    star(canvas, p); break;
            case FEIGN:   skull(canvas, p); break;
            case TAUNT:   taunt(canvas, p); break;
            case TITAN:   crown(canvas, p); break;
            case HORN:    horn(canvas, p); break;
            case SETTINGS:gear(canvas, p); break;
            case KEYBOARD:keyboard(canvas, p); break;
            case CLOSE:   line(canvas, p, 6, 6, 18, 18); line(canvas, p, 18, 6, 6, 18); break;
            case BACK:    arrowLeft(canvas, p); break;
            // Filled triangle pointing right, its tip at (19.5, 12).
            case PLAY:    fill(p); path.reset(); path.moveTo(7f, 4.5f); path.lineTo(19.5f, 12f); path.lineTo(7f, 19.5f); path.close(); canvas.drawPath(path, p); break;
            // Three horizontal bars at y = 6.5, 12 and 17.5.
            case MENU:    for (int i = 0; i < 3; i++) { float y = 6.5f + i * 5.5f; line(canvas, p, 4.5f, y, 19.5f, y); } break;
            case DONE:    check(canvas, p); break;
            case RESET:   reset(canvas, p); break;
            case DEPLOY:  arrowDown(canvas, p, 12, 2.5f, 11); line(canvas, p, 12, 14f, 5f, 20f); line(canvas, p, 12, 14f, 19f, 20f); line(canvas, p, 3f, 21.5f, 21f, 21.5f); break;
            case UNDEPLOY:arrowUp(canvas, p, 12, 13f, 2.5f); line(canvas, p, 12, 16f, 9.5f, 21.5f); line(canvas, p, 12, 16f, 14.5f, 21.5f); break;
            case SWITCH:  line(canvas, p, 4f, 7f, 20f, 7f); line(canvas, p, 16f, 3f, 20f, 7f); line(canvas, p, 16f, 11f, 20f, 7f);
                          line(canvas, p, 4f, 17f, 20f, 17f); line(canvas, p, 4f, 17f, 8f, 13f); line(canvas, p, 4f, 17f, 8f, 21f); break;
            case SAVE:    canvas.drawRect(4f, 3f, 20f, 21f, p); canvas.drawRect(8f, 3f, 16f, 9f, p); canvas.drawRect(8f, 14f, 16f, 21f, p); break;
            case LOAD:    canvas.drawRect(4f, 3f, 20f, 21f, p); arrowDown(canvas, p, 12, 6, 17); break;
            case HEAL:    canvas.drawRect(3f, 5f, 21f, 21f, p); line(canvas, p, 8f, 5f, 8f, 2f); line(canvas, p, 8f, 2f, 16f, 2f); line(canvas, p, 16f, 2f, 16f, 5f);
                          line(canvas, p, 12f, 9f, 12f, 17f); line(canvas, p, 8f, 13f, 16f, 13f); break;
            // The outer ring and the question-mark hook are stroked before fill(p), so only the
            // dot below them is solid.
            case HELP:    canvas.drawCircle(12f, 12f, 10f, p); path.reset(); path.moveTo(8f, 8f); path.cubicTo(8f, 3f, 17f, 3f, 17f, 8f); path.cubicTo(17f, 11f, 12f, 11f, 12f, 14f); canvas.drawPath(path, p); fill(p); canvas.drawCircle(12f, 18f, 1.2f, p); break;
            case WALK:    oval.set(4f, 3f, 9f, 13f); canvas.drawOval(oval, p); oval.set(15f, 10f, 20f, 20f); canvas.drawOval(oval, p); line(canvas, p, 5f, 17f, 8f, 17f); line(canvas, p, 16f, 23f, 19f, 23f); break;
            case HACK:    canvas.drawRect(3f, 7f, 9f, 17f, p); canvas.drawRect(15f, 7f, 21f, 17f, p); line(canvas, p, 9f, 12f, 15f, 12f); line(canvas, p, 12f, 5f, 12f, 19f); break;
            default: break;
        }

        // Undoes the translate and scale pushed by save, then puts back each paint property
        // captured above, so the caller's Paint ends as it was passed in.
        canvas.restore();
        p.setStyle(prevStyle);
        p.setStrokeWidth(prevWidth);
        p.setStrokeCap(prevCap);
        p.setStrokeJoin(prevJoin);
        p.setColor(prevColor);
        return true;
    }

    // --- primitive helpers (design grid is 24x24, all coords in that space) --

    private static void line(Canvas c, Paint p, float x0, float y0, float x1, float y1) {
        c.drawLine(x0, y0, x1, y1, p);
    }

    /**
     * Leaves the style as fill until something sets stroke again; within draw the final restore
     * does that.
     */
    private static void fill(Paint p) {
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws an open V whose point sits at (x, y) and whose arms reach 7 units sideways and 6 units
     * toward the open side; UP uses points at y = 6 and 13, so its arms end at y = 12 and 19.
     */
    private static void chevron(Canvas c, Paint p, float x, float y, boolean up) {
        p.setStrokeWidth(2.4f);
        path.reset();
        if (up) {
            path.moveTo(x - 7, y + 6);
            path.lineTo(x, y);
            path.lineTo(x + 7, y + 6);
        } else {
            path.moveTo(x - 7, y - 6);
            path.lineTo(x, y);
            path.lineTo(x + 7, y - 6);
        }
        c.drawPath(path, p);
        p.setStrokeWidth(2f);
    }

    /**
     * Draws a vertical shaft from shaftBottom up to tip plus a 6-unit head; JUMP's call gives a
     * shaft from 18 to 4 with head arms ending at (6, 10) and (18, 10).
     */
    private static void arrowUp(Canvas c, Paint p, float x, float shaftBottom, float tip) {
        line(c, p, x, shaftBottom, x, tip);
        path.reset();
        path.moveTo(x - 6, tip + 6);
        path.lineTo(x, tip);
        path.lineTo(x + 6, tip + 6);
        c.drawPath(path, p);
    }

    /**
     * Mirror of arrowUp: shaft from shaftTop down to tip, head arms rising 6 units above the tip.
     */
    private static void arrowDown(Canvas c, Paint p, float x, float shaftTop, float tip) {
        line(c, p, x, shaftTop, x, tip);
        path.reset();
        path.moveTo(x - 6, tip - 6);
        path.lineTo(x, tip);
        path.lineTo(x + 6, tip - 6);
        c.drawPath(path, p);
    }

    /**
     * Fixed left arrow, shaft from x 20 to 5 at mid-height with the head meeting it at x 5.
     */
    private static void arrowLeft(Canvas c, Paint p) {
        line(c, p, 20, 12, 5, 12);
        path.reset();
        path.moveTo(11, 6);
        path.lineTo(5, 12);
        path.lineTo(11, 18);
        c.drawPath(path, p);
    }

    // --- per-icon shapes ------------------------------------------------------

    /** Rifle: body, barrel, grip, magazine and sight. */
    private static void rifle(Canvas c, Paint p) {
        // Body, barrel, grip and magazine are filled; the sight further down switches back to
        // stroke.
        fill(p);
        oval.set(2f, 8.5f, 16.5f, 13.5f);
        c.drawRoundRect(oval, 1.6f, 1.6f, p);
        c.drawRect(16f, 9.6f, 22f, 11.6f, p); // barrel
        path.reset(); path.moveTo(5f, 13f); path.lineTo(3.8f, 19f); path.lineTo(7.4f, 19f); path.lineTo(8.6f, 13f); path.close();
        c.drawPath(path, p); // grip
        path.reset(); path.moveTo(10.6f, 13f); path.lineTo(11.4f, 18.5f); path.lineTo(14f, 18f); path.lineTo(13.6f, 13f); path.close();
        c.drawPath(path, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f);
        line(c, p, 6f, 6.2f, 13f, 6.2f); // sight
        p.setStrokeWidth(2f);
    }

    /** Up and down arrows side by side (swap seats). */
    private static void seats(Canvas c, Paint p) {
        arrowUp(c, p, 8, 20, 4);
        arrowDown(c, p, 16, 4, 20);
    }

    /** Open hand: four fingers, thumb and palm. */
    private static void hand(Canvas c, Paint p) {
        // Thicker strokes for the fingers, reset to 2f before the palm is filled over their lower
        // ends.
        p.setStrokeWidth(2.6f);
        line(c, p, 9f, 13f, 9f, 5.5f);   // index
        line(c, p, 12.2f, 13f, 12.2f, 3.5f); // middle
        line(c, p, 15.4f, 13f, 15.4f, 4.5f); // ring
        line(c, p, 18.4f, 14f, 18.4f, 7.5f); // pinky
        line(c, p, 8.5f, 16.5f, 4.5f, 12f); // thumb
        p.setStrokeWidth(2f);
        fill(p);
        oval.set(7.5f, 11.5f, 19.8f, 22f);
        c.drawRoundRect(oval, 4.5f, 4.5f, p);
    }

    /** Door with an arrow leading out. */
    private static void exit(Canvas c, Paint p) {
        path.reset(); // door outline
        // Open path: the door frame is left open on the right between y 7 and 17 so the arrow can
        // pass through.
        path.moveTo(13f, 7f); path.lineTo(13f, 3.5f); path.lineTo(4f, 3.5f); path.lineTo(4f, 20.5f); path.lineTo(13f, 20.5f); path.lineTo(13f, 17f);
        c.drawPath(path, p);
        line(c, p, 9f, 12f, 21f, 12f); // exit arrow
        path.reset();
        path.moveTo(17f, 8f); path.lineTo(21f, 12f); path.lineTo(17f, 16f);
        c.drawPath(path, p);
    }

    /** Brake warning: disc between two arcs with an exclamation mark. */
    private static void brake(Canvas c, Paint p) {
        c.drawCircle(12, 12, 6, p);
        oval.set(2f, 2f, 22f, 22f);
        // Android measures arc angles clockwise from the positive x axis, so 135 to 225 degrees is
        // the left side and -45 to 45 is the right side.
        c.drawArc(oval, 135, 90, false, p);
        c.drawArc(oval, -45, 90, false, p);
        line(c, p, 12, 8.5f, 12, 12.5f);
        fill(p);
        c.drawCircle(12, 15.3f, 1.1f, p);
    }

    /** Board bar with dashes below and an up arrow above. */
    private static void board(Canvas c, Paint p) {
        // The bar is filled, then the style goes back to stroke for the dashes and the arrow.
        fill(p);
        oval.set(2f, 10.5f, 22f, 14.5f);
        c.drawRoundRect(oval, 2f, 2f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.8f);
        line(c, p, 4.5f, 18.5f, 8f, 18.5f);
        line(c, p, 10.3f, 18.5f, 13.7f, 18.5f);
        line(c, p, 16f, 18.5f, 19.5f, 18.5f);
        line(c, p, 7f, 21.5f, 9.5f, 21.5f);
        line(c, p, 14.5f, 21.5f, 17f, 21.5f);
        p.setStrokeWidth(2f);
        line(c, p, 12, 3.5f, 12, 8f); // up arrow
        path.reset();
        path.moveTo(9f, 6f); path.lineTo(12f, 3f); path.lineTo(15f, 6f);
        c.drawPath(path, p);
    }

    private static void bullet(Canvas c, Paint p) {
        // bullet (nose up)
        fill(p);
        path.reset();
        path.moveTo(8.5f, 21f); path.lineTo(8.5f, 10.5f); path.cubicTo(8.5f, 6.5f, 10f, 3.5f, 12f, 2f);
        path.cubicTo(14f, 3.5f, 15.5f, 6.5f, 15.5f, 10.5f); path.lineTo(15.5f, 21f); path.close();
        c.drawPath(path, p);
        // The band is drawn with the caller's alpha but a fixed near-black RGB: a colour of
        // 0x80FFFFFF gives 0x8012161C, and the original colour is set back afterwards.
        int base = p.getColor();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.4f);
        p.setColor((base & 0xFF000000) | BUTTON_RGB);
        c.drawLine(8.5f, 16.5f, 15.5f, 16.5f, p);
        p.setColor(base);
        p.setStrokeWidth(2f);
    }

    /**
     * Ring of radius 7 with four ticks that run from the grid edge to just inside the ring, plus a
     * solid centre dot.
     */
    private static void crosshair(Canvas c, Paint p) {
        c.drawCircle(12, 12, 7, p);
        line(c, p, 12, 1.5f, 12, 6f);
        line(c, p, 12, 18f, 12, 22.5f);
        line(c, p, 1.5f, 12, 6f, 12);
        line(c, p, 18f, 12, 22.5f, 12);
        fill(p);
        c.drawCircle(12, 12, 1.8f, p);
    }

    private static void check(Canvas c, Paint p) {
        // Thicker stroke for the tick mark, returned to the 2f baseline afterwards.
        p.setStrokeWidth(2.6f);
        path.reset();
        path.moveTo(4.5f, 12.5f); path.lineTo(9.5f, 17.5f); path.lineTo(19.5f, 6.5f);
        c.drawPath(path, p);
        p.setStrokeWidth(2f);
    }

    /** Crown on a base bar. */
    private static void crown(Canvas c, Paint p) {
        fill(p);
        path.reset();
        // One closed filled outline whose three peaks sit at x 4, 12 and 20, with a separate bar
        // drawn below it.
        path.moveTo(3f, 17f); path.lineTo(4f, 6.5f); path.lineTo(8.5f, 11f); path.lineTo(12f, 4f); path.lineTo(15.5f, 11f); path.lineTo(20f, 6.5f); path.lineTo(21f, 17f); path.close();
        c.drawPath(path, p);
        c.drawRect(3f, 18.5f, 21f, 20.5f, p);
    }

    private static void gear(Canvas c, Paint p) {
        // 8-tooth cog + hub
        path.reset();
        final int teeth = 8;
        for (int i = 0; i < teeth * 2; i++) {
            // Sixteen points spaced π/8 (22.5 degrees) apart, offset by -π/16 so a tooth is
            // centred on the positive x axis; for i = 0 the flat runs from -11.25 to 11.25 degrees
            // at radius 10.
            double a = Math.PI * 2 * i / (teeth * 2) - Math.PI / 16;
            // Even steps trace tooth tops at radius 10 and odd steps the gaps at 7.6; because each
            // step starts at the angle where the previous one ended, moving between radii gives
            // the radial tooth flanks.
            float r = (i % 2 == 0) ? 10f : 7.6f;
            double a2 = a + Math.PI / 8;
            float x = 12f + (float) Math.cos(a) * r;
            float y = 12f + (float) Math.sin(a) * r;
            float x2 = 12f + (float) Math.cos(a2) * r;
            float y2 = 12f + (float) Math.sin(a2) * r;
            // each segment spans a flat arc at radius r
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            path.lineTo(x2, y2);
        }
        path.close();
        c.drawPath(path, p);
        // Hub is stroked as a ring, since the style is still stroke here.
        c.drawCircle(12, 12, 3.2f, p);
    }

    private static void horn(Canvas c, Paint p) {
        // speaker on the left, sound arcs to the right
        fill(p);
        path.reset();
        path.moveTo(3.5f, 9f); path.lineTo(7.5f, 9f); path.lineTo(12.5f, 5f); path.lineTo(12.5f, 19f); path.lineTo(7.5f, 15f); path.lineTo(3.5f, 15f); path.close();
        c.drawPath(path, p);
        p.setStyle(Paint.Style.STROKE);
        oval.set(9.5f, 8f, 17.5f, 16f);
        // Both sound arcs sweep 100 degrees centred on the positive x axis, opening to the right
        // of the speaker.
        c.drawArc(oval, -50, 100, false, p);
        oval.set(7f, 4.5f, 21.5f, 19.5f);
        c.drawArc(oval, -50, 100, false, p);
    }

    private static void keyboard(Canvas c, Paint p) {
        oval.set(2f, 6f, 22f, 18.5f);
        c.drawRoundRect(oval, 2.5f, 2.5f, p);
        fill(p);
        // Two rows of five key dots: x from 5.5 to 18.5 in steps of 3.25, rows at y 9.6 and 12.6,
        // with a filled space bar below them.
        for (int r = 0; r < 2; r++) {
            for (int col = 0; col < 5; col++) {
                c.drawCircle(5.5f + col * 3.25f, 9.6f + r * 3f, 1.0f, p);
            }
        }
        c.drawRect(7.5f, 14.6f, 16.5f, 16.1f, p);
    }

    private static void map(Canvas c, Paint p) {
        // folded map
        path.reset();
        // Closed zig-zag outline with three panels; the two lines below mark the folds at x 9 and
        // 15.
        path.moveTo(3f, 6f); path.lineTo(9f, 3.5f); path.lineTo(15f, 6f); path.lineTo(21f, 3.5f); path.lineTo(21f, 18f); path.lineTo(15f, 20.5f); path.lineTo(9f, 18f); path.lineTo(3f, 20.5f); path.close();
        c.drawPath(path, p);
        line(c, p, 9f, 3.5f, 9f, 18f);
        line(c, p, 15f, 6f, 15f, 20.5f);
    }

    private static void flag(Canvas c, Paint p) {
        // Pole stroked first, then the pennant is filled with a notch cut in at (15.5, 8.5).
        line(c, p, 6f, 3f, 6f, 21.5f);
        fill(p);
        path.reset(); // pennant
        path.moveTo(6f, 4f); path.lineTo(19f, 4f); path.lineTo(15.5f, 8.5f); path.lineTo(19f, 13f); path.lineTo(6f, 13f); path.close();
        c.drawPath(path, p);
    }

    private static void podium(Canvas c, Paint p) {
        // three stepped blocks (gold/silver/bronze podium)
        path.reset();
        // Outline of three steps with the centre block tallest (top at y 8), the left at 13.5 and
        // the right at 15.5.
        path.moveTo(2.5f, 20.5f); path.lineTo(2.5f, 13.5f); path.lineTo(8.5f, 13.5f); path.lineTo(8.5f, 8f); path.lineTo(15.5f, 8f); path.lineTo(15.5f, 15.5f); path.lineTo(21.5f, 15.5f); path.lineTo(21.5f, 20.5f); path.close();
        c.drawPath(path, p);
        line(c, p, 8.5f, 13.5f, 8.5f, 20.5f);
        line(c, p, 15.5f, 15.5f, 15.5f, 20.5f);
        fill(p);
        // Small star of radius 2.6 whose top point reaches y 0.8, just inside the grid.
        star(c, p, 12f, 3.4f, 2.6f); // star above centre
    }
    
    /** Arc with a gap (reset). */
    private static void reset(Canvas c, Paint p) {
        oval.set(4.5f, 4.5f, 19.5f, 19.5f); // 290 deg sweep, leaving a gap at top
        // The arc starts at -30 degrees and sweeps 290 clockwise to 260 degrees; the point at -30
        // on this radius-7.5 circle is about (18.5, 8.25), next to the arrowhead's corner at
        // (19.3, 8.6).
        c.drawArc(oval, -30, 290, false, p);
        path.reset(); // arrowhead at the gap end (-30 deg position)
        path.moveTo(20.6f, 3.4f); path.lineTo(19.3f, 8.6f); path.lineTo(14.2f, 7.3f);
        c.drawPath(path, p);
    }

    private static void star(Canvas c, Paint p) {
        fill(p);
        // Large filled star centred slightly below grid centre; its top point is at y 2.5.
        star(c, p, 12f, 12.5f, 10f);
    }

    /**
     * Builds a ten-point star outline from centre (cx, cy) and outer radius r, without changing
     * the paint style.
     */
    private static void star(Canvas c, Paint p, float cx, float cy, float r) {
        path.reset();
        // Inner radius is 45% of the outer one: r = 10 gives 4.5.
        final float inner = r * 0.45f;
        for (int i = 0; i < 10; i++) {
            // Starts at -90 degrees, which is straight up because canvas y grows downward, and
            // steps 36 degrees, alternating outer and inner radius.
            double a = -Math.PI / 2 + Math.PI * i / 5;
            float rr = (i % 2 == 0) ? r : inner;
            float x = cx + (float) Math.cos(a) * rr;
            float y = cy + (float) Math.sin(a) * rr;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        c.drawPath(path, p);
    }

    private static void skull(Canvas c, Paint p) {
        // skull: dome + jaw + eye sockets
        oval.set(4.5f, 3f, 19.5f, 17f);
        // Dome and jaw are stroked outlines; the centre line marks the teeth before the eye
        // sockets are filled.
        c.drawOval(oval, p);
        oval.set(8.5f, 15f, 15.5f, 21f);
        c.drawRoundRect(oval, 1.5f, 1.5f, p);
        line(c, p, 12f, 17.5f, 12f, 21f); // teeth
        fill(p);
        c.drawCircle(9.2f, 10.5f, 2.0f, p);
        c.drawCircle(14.8f, 10.5f, 2.0f, p);
    }

    private static void taunt(Canvas c, Paint p) {
        // speech bubble with tail
        oval.set(3f, 4f, 21f, 16f);
        c.drawRoundRect(oval, 3.5f, 3.5f, p);
        path.reset();
        // Open tail path hanging from the bubble's bottom edge, followed by an exclamation mark
        // with a filled dot.
        path.moveTo(8f, 16f); path.lineTo(7f, 21f); path.lineTo(12.5f, 16f);
        c.drawPath(path, p);
        line(c, p, 12f, 7f, 12f, 10.5f);
        fill(p);
        c.drawCircle(12f, 13.2f, 1.2f, p);
    }
}
