/*
 * Static geometry helpers for on-screen touch controls. Each action id indexes parallel tables of
 * home corner, inward offsets and base size. anchor and size turn those into positions and
 * extents, and anchor mirrors the corner in landscape. Rectangles are float[4] arrays of left,
 * top, right, bottom. place, clusterShift, movementStick and inventoryTab search grids for a
 * position that keeps clear of lists of reserved rectangles, which reserveHud can fill with the
 * vitals and top-right HUD areas, while the weapon-bar, swipe and radial helpers map pointer
 * offsets to slot indices.
 */
package org.mireren.port;

import java.util.List;

final class TouchLayout {
  /**
   * Action ids, used as indices into NAMES, CORNER, DX, DY and SIZE, which hold COUNT entries in
   * this order.
   */
  static final int FIRE = 0, ALT = 1, JUMP = 2, DUCK = 3, USE = 4, WEAPON = 5, BOARD = 6;
  static final int MORE = 7, PAUSE = 8, SCORES = 9, SETTINGS = 10, KEYBOARD = 11, MODE = 12;
  static final int FIRE2 = 13, AIM = 14, RESCUE = 15, HARVEST = 16, REROLL = 17, HACK = 18;
  static final int COUNT = 19;
  static final int ON_SCREEN = 1, IN_RADIAL = 2, HUD_MINIMAP = 3;
  static final int MAX_DP = 200;
  static final float MIN_DP = 44f, SMALLEST_DP = 62f, CLUSTER_DP = 266f;
  /**
   * Corner codes read by anchor and swapped; CENTER is what pieHit returns for a touch inside the
   * inner radius.
   */
  static final int TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 1, BOTTOM_RIGHT = 0, CENTER = -2;
  static final String[] NAMES = {"fire", "alt", "jump", "duck", "use", "weapon", "board", "more", "pause", "scores", "settings", "keyboard", "mode", "fire2", "aim", "rescue", "harvest", "reroll", "hack"};
  static final int[] CORNER = {BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT, TOP_LEFT, TOP_LEFT, TOP_RIGHT, TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT};
  /**
   * Offsets in dp measured inward from the action's corner; anchor scales them.
   */
  static final float[] DX = {140f, 48f, 140f, 48f, 230f, 230f, 58f, 58f, 30f, 82f, 34f, 88f, 30f, 150f, 320f, 330f, 420f, 330f, 320f};
  static final float[] DY = {142f, 156f, 50f, 80f, 218f, 128f, 196f, 100f, 30f, 30f, 34f, 34f, 84f, 200f, 142f, 230f, 230f, 230f, 230f};
  static final float[] SIZE = {92f, 68f, 70f, 62f, 62f, 68f, 50f, 48f, 44f, 44f, 44f, 44f, 44f, 64f, 62f, 66f, 66f, 66f, 62f};
  static final int[] ORDER = {FIRE, JUMP, ALT, DUCK, WEAPON, USE, AIM, RESCUE, HARVEST, REROLL, HACK, FIRE2, BOARD, MORE, PAUSE, SCORES, SETTINGS, KEYBOARD, MODE};
  /**
   * Vitals box on a stage 720 units tall, as left, top, right, bottom, which vitals scales and
   * shifts.
   */
  static final float[] VITALS_STAGE = {36f, 16f, 312f, 92f};
  static final int[] CLUSTER = {FIRE, ALT, JUMP, DUCK, WEAPON, USE};
  static final float MAX_SHIFT_X = .15f, MAX_SHIFT_Y = .30f;
  static final float BAR_PITCH = .05859375f, BAR_SELECTED = 1.5f, BAR_OFFSET = .0546875f;
  static final float BAR_BOTTOM = .0125f, BAR_HEIGHT = .0375f;
  static final float PAUSE_PAD_DP = 6f, VITALS_LEFT = 40f;
  private TouchLayout() {}

  /**
   * Non-finite requests fall back to 1 and others clamp to [1, 1.5], so 2 gives 1.5 and 0.8 gives
   * 1.
   */
  static float clampUiScale(float requested) {
    return Float.isFinite(requested) ? Math.max(1f, Math.min(1.5f, requested)) : 1f;
  }

  /**
   * A shortest side that is positive but under 600 dp gets 1.5; zero or negative readings give 1.
   */
  static float defaultUiScale(int shortestDp) { return shortestDp > 0 && shortestDp < 600 ? 1.5f : 1f; }

  /**
   * Caps the scale so the 266 dp cluster plus 40 dp fits the height, with a floor of .65: for
   * heightDp 360 the limit is 320 / 266 ≈ 1.20, so a request of 1.5 returns about 1.20, while a
   * height of 200 dp returns .65.
   */
  static float fitScale(float requested, float heightDp) {
    float requestedScale = Float.isFinite(requested) ? requested : 1f;
    float verticalLimit = Math.max(.65f, (heightDp - 40f) / CLUSTER_DP);
    return Math.max(.65f, Math.min(requestedScale, verticalLimit));
  }

  /**
   * Returns the vitals rectangle in pixels, or null when either dimension is not positive, NaN
   * included. One stage unit is pixelHeight / 720, and the box moves right by rightEdge minus 40
   * scaled dp, never left; at 720 px high, scale 1 and rightEdge 0 it is {36, 16, 312, 92}.
   */
  static float[] vitals(float pixelWidth, float pixelHeight, float uiScale, float rightEdge) {
    if (!(pixelWidth > 0f) || !(pixelHeight > 0f)) return null;
    float scale = clampUiScale(uiScale), stage = Math.max(0f, rightEdge - VITALS_LEFT * scale), unit = pixelHeight / 720f;
    return new float[]{(VITALS_STAGE[0] * scale + stage) * unit, VITALS_STAGE[1] * scale * unit,
        (VITALS_STAGE[2] * scale + stage) * unit, VITALS_STAGE[3] * scale * unit};
  }

  /**
   * The first six ids, FIRE through WEAPON, the same set as CLUSTER.
   */
  static boolean clustered(int action) { return action >= FIRE && action <= WEAPON; }

  /**
   * Mirrored actions grow with uiScale before the 44 dp floor, then all sizes are multiplied by
   * scale; DUCK at uiScale 1.5 and scale 1 is 93, PAUSE stays 44.
   */
  static float size(int action, float scale, float uiScale) {
    float mirror = mirrored(action) ? uiScale : 1f;
    return Math.max(MIN_DP, SIZE[action] * mirror) * scale;
  }

  /**
   * True for every id except PAUSE, SCORES, SETTINGS, KEYBOARD and MODE (8 to 12).
   */
  static boolean mirrored(int action) { return action <= MORE || action == FIRE2 || action >= AIM; }

  /**
   * Lists the set bits among the low ten as ascending slot numbers, dropping higher bits;
   * 0b1000000101 gives {0, 2, 9}.
   */
  static int[] weaponSlots(int available) {
    available &= 0x3ff; int[] slots = new int[Integer.bitCount(available)]; int next = 0;
    for (int slot = 0; slot < 10; ++slot) if ((available & (1 << slot)) != 0) slots[next++] = slot;
    return slots;
  }

  /**
   * Pause square in the top-left corner, inset by 6 scaled dp on both axes.
   */
  static float[] pauseCorner(float scale) {
    float size = Math.max(MIN_DP, SIZE[PAUSE]) * scale, pad = PAUSE_PAD_DP * scale;
    return new float[]{pad, pad, pad + size, pad + size};
  }

  /**
   * Converts the pause button's right edge plus its padding into 720-unit stage space and adds 6
   * for the vitals inset; uiScale 1 at height 720 gives 56 + 6 = 62, and non-positive or NaN input
   * gives 0.
   */
  static float hudClear(float uiScale, float requestHeight) {
    if (!(requestHeight > 0f) || !(uiScale > 0f)) return 0f;
    float[] pause = pauseCorner(uiScale);
    float pauseRight = pause[2] + PAUSE_PAD_DP * uiScale;
    return (pauseRight * 720f / requestHeight) + (VITALS_LEFT - VITALS_STAGE[0]) * 1.5f;
  }

  /**
   * Returns {left, top, right, bottom, pitch}, or null for an empty bar or fewer than two weapons.
   * Width 1280, scale 1 and three weapons give pitch 75 and span 75 × 3.5 = 262.5, with left =
   * barLeft + 640 + 70 − 131.25, bottom 16 above barBottom and height 72.
   */
  static float[] weaponBar(float barLeft, float barTop, float barRight, float barBottom, float uiScale, int count) {
    float width = barRight - barLeft;
    if (!(width > 0f) || !(barBottom - barTop > 0f) || count < 2) return null;
    float scale = Float.isFinite(uiScale) ? Math.max(1f, Math.min(1.5f, uiScale)) : 1f;
    float pitch = BAR_PITCH * width * scale, segment = pitch * (count - 1 + BAR_SELECTED);
    float left = barLeft + width * .5f + BAR_OFFSET * scale * width - segment * .5f;
    float bottom = barBottom - BAR_BOTTOM * scale * width, top = bottom - BAR_HEIGHT * scale * width * BAR_SELECTED;
    return new float[]{left, top, left + segment, bottom, pitch};
  }

  /**
   * Steps by rounded whole pitches and clamps into [0, count − 1]: current 2, worldDx 160 and
   * pitch 75 step +2. A bad pitch or delta only clamps current, and count below 1 yields 0.
   */
  static int weaponIndex(int current, float worldDx, float pitch, int count) {
    if (count < 1 || pitch <= 0f || !Float.isFinite(worldDx)) return Math.max(0, Math.min(count - 1, current));
    return Math.max(0, Math.min(count - 1, current + Math.round(worldDx / pitch)));
  }

  /**
   * Only drags at least 1.4 times wider than tall count, and NaN gives no step. The step is dx
   * over 72 scaled dp, truncated toward zero, so at uiScale 1 a dx of 150 gives 2 and −100 gives
   * −1.
   */
  static int weaponSwipeStep(float dx, float dy, float uiScale) {
    if (!(Math.abs(dx) >= Math.abs(dy) * 1.4f)) return 0;
    return (int)(dx / (72f * uiScale));
  }

  /**
   * Accepts placement codes 0 through 3.
   */
  static boolean validDisplay(int placement) { return placement >= 0 && placement <= 3; }
  /**
   * Returns the point {x, y} at DX and DY, scaled and measured inward from the action's corner.
   * For mirrored actions in landscape the corner's left and right sides swap, and their offsets
   * also scale by uiScale, floored at .7096774. FIRE in landscape at scale 1 and uiScale 1 lands
   * at left + 140, bottom − 142.
   */
  static float[] anchor(int action, float left, float top, float right, float bottom, float scale,
      float uiScale, boolean landscape) {
    int corner = landscape && mirrored(action) ? swapped(CORNER[action]) : CORNER[action];
    float shapeScale = mirrored(action) ? Math.max(uiScale, 0.7096774f) : 1f;
    float dx = DX[action] * scale * shapeScale, dy = DY[action] * scale * shapeScale;
    float x = corner == BOTTOM_LEFT || corner == TOP_LEFT ? left + dx : right - dx;
    float y = corner == TOP_LEFT || corner == TOP_RIGHT ? top + dy : bottom - dy;
    return new float[]{x, y};
  }

  /**
   * Horizontal mirror; any code not matched above, TOP_RIGHT included, maps to TOP_LEFT.
   */
  private static int swapped(int corner) {
    if (corner == BOTTOM_LEFT) return BOTTOM_RIGHT;
    if (corner == BOTTOM_RIGHT) return BOTTOM_LEFT;
    if (corner == TOP_LEFT) return TOP_RIGHT;
    return TOP_LEFT;
  }

  /**
   * Comparisons are strict, so with gap 0 boxes sharing only an edge do not overlap, while a
   * positive gap also rejects boxes nearer than gap.
   */
  static boolean overlaps(float[] first, float[] second, float gap) {
    return first[0] < second[2] + gap && first[2] + gap > second[0]
        && first[1] < second[3] + gap && first[3] + gap > second[1];
  }

  /**
   * Finds an offset {dx, dy} that keeps the bounding box of boxes inside the safe area and clear
   * of blocked. The shift may reach at most 15% of the safe width and 30% of its height, and null
   * means none exists. leftForward allows only rightward dx, otherwise only leftward; empty boxes
   * or a non-positive step give no shift.
   */
  static float[] clusterShift(List<float[]> boxes, float safeLeft, float safeTop, float safeRight,
      float safeBottom, List<float[]> blocked, float gap, float step, boolean leftForward) {
    if (boxes.isEmpty() || !(step > 0f)) return new float[]{0f, 0f};
    float minLeft = Float.POSITIVE_INFINITY, minTop = Float.POSITIVE_INFINITY;
    float maxRight = Float.NEGATIVE_INFINITY, maxBottom = Float.NEGATIVE_INFINITY;
    for (float[] box : boxes) {
      minLeft = Math.min(minLeft, box[0]); minTop = Math.min(minTop, box[1]);
      maxRight = Math.max(maxRight, box[2]); maxBottom = Math.max(maxBottom, box[3]);
    }
    // The cluster is wider or taller than the safe area, allowing .01 of float slack.
    if (safeLeft - minLeft > safeRight - maxRight + .01f || safeTop - minTop > safeBottom - maxBottom + .01f) return null;
    float maxX = (safeRight - safeLeft) * MAX_SHIFT_X, maxY = (safeBottom - safeTop) * MAX_SHIFT_Y;
    float lower = leftForward ? Math.max(safeLeft - minLeft, 0f) : Math.max(safeLeft - minLeft, -maxX);
    float upper = leftForward ? Math.min(safeRight - maxRight, maxX) : Math.min(safeRight - maxRight, 0f);
    float minDy = Math.max(safeTop - minTop, -maxY), maxDy = Math.min(safeBottom - maxBottom, maxY);
    if (lower > upper + .01f || minDy > maxDy + .01f) return null;
    // The in-range shift nearest zero on each axis, tried before any search.
    float dx0 = Math.max(lower, Math.min(upper, 0f)), dy0 = Math.max(minDy, Math.min(maxDy, 0f));
    if (shiftFits(boxes, dx0, dy0, blocked, gap)) return new float[]{dx0, dy0};
    // Try a vertical-only shift first, then fall back to shifts along both axes.
    float bestDx = 0f, bestDy = 0f, bestScore = Float.POSITIVE_INFINITY;
    // dy walks up from minDy by step, so it may miss exactly 0; the strict comparison keeps the
    // first of equal scores.
    for (float dy = minDy; dy <= maxDy + .01f; dy += step) {
      float score = dy * dy;
      if (score >= bestScore || !shiftFits(boxes, dx0, dy, blocked, gap)) continue;
      bestScore = score; bestDx = dx0; bestDy = dy;
    }
    if (bestScore < Float.POSITIVE_INFINITY) return new float[]{bestDx, bestDy};
    for (float dy = minDy; dy <= maxDy + .01f; dy += step) {
      for (float dx = lower; dx <= upper + .01f; dx += step) {
        // Sideways moves cost four times as much, so a 10 px horizontal shift (400) loses to a 19
        // px vertical one (361).
        float score = dx * dx * 4f + dy * dy;
        if (score >= bestScore || !shiftFits(boxes, dx, dy, blocked, gap)) continue;
        bestScore = score; bestDx = dx; bestDy = dy;
      }
    }
    return bestScore < Float.POSITIVE_INFINITY ? new float[]{bestDx, bestDy} : null;
  }

  private static boolean shiftFits(List<float[]> boxes, float dx, float dy, List<float[]> blocked, float gap) {
    if (blocked == null) return true;
    for (float[] source : boxes) {
      float[] box = new float[]{source[0] + dx, source[1] + dy, source[2] + dx, source[3] + dy};
      for (float[] reserved : blocked) if (overlaps(box, reserved, gap)) return false;
    }
    return true;
  }

  /**
   * Searches upward from floorY minus 8 gaps, in 4-gap steps, for a slotSize square centred on the
   * column that keeps clear of both lists by the margin. It stops once the square's top would rise
   * above slotTop plus two slot sizes, and returns null when the column is narrower than a slot.
   */
  static float[] inventoryTab(float slotLeft, float slotTop, float slotRight, float floorY,
      float slotSize, float gap, List<float[]> blocked, List<float[]> worldBlocked) {
    float centerX = (slotLeft + slotRight) * .5f, half = slotSize * .5f, margin = 8f * gap;
    if (slotRight - slotLeft < slotSize) return null;
    for (float bottom = floorY - margin; bottom - slotSize >= slotTop + slotSize * 2f; bottom -= 4f * gap) {
      float[] tab = new float[]{centerX - half, bottom - slotSize, centerX + half, bottom};
      if (fits(tab, blocked, margin) && fits(tab, worldBlocked, margin)) return tab;
    }
    return null;
  }

  /**
   * Places the stick square in the 40% of width away from the vitals and the lower 65% of height,
   * inset by 8 gaps and pinned toward the outer bottom corner; leftVitals pins it right. The side
   * starts at 2 × maxRadius, and place searches in 4-gap steps.
   */
  static float[] movementStick(float safeLeft, float safeTop, float safeRight, float safeBottom,
      float maxRadius, float gap, boolean leftVitals, List<float[]> blocked, List<float[]> worldBlocked) {
    float width = safeRight - safeLeft, margin = 8f * gap;
    float left = safeLeft + (leftVitals ? width * .60f : 0f) + margin;
    float right = safeRight - (leftVitals ? 0f : width * .60f) - margin;
    float top = safeTop + (safeBottom - safeTop) * .35f + margin;
    // Each failed attempt shrinks the square by margin, and the attempt at minimum is the last.
    float bottom = safeBottom - margin, side = maxRadius * 2f, minimum = Math.min(32f * gap, side);
    while (true) {
      float centerX = leftVitals ? right - side * .5f : left + side * .5f;
      float[] base = place(centerX, bottom - side * .5f, side, left, top, right, bottom,
          4f * gap, 4f * gap, blocked, worldBlocked);
      if (base != null) return base;
      if (side == minimum) return null;
      side = Math.max(minimum, side - margin);
    }
  }

  /**
   * Clamps the requested centre into the region and returns that square if it keeps clear of both
   * lists by margin. Otherwise it scans rows top to bottom on a step grid and keeps the clear
   * square whose centre is nearest. Ties keep the first found, and it returns null if nothing fits
   * or the region is smaller than size.
   */
  static float[] place(float centerX, float centerY, float size, float left, float top,
      float right, float bottom, float step, float margin, List<float[]> blocked,
      List<float[]> worldBlocked) {
    if (!(size > 0f) || !(step > 0f) || right - left < size || bottom - top < size) return null;
    float radius = size * .5f;
    centerX = Math.max(left + radius, Math.min(right - radius, centerX));
    centerY = Math.max(top + radius, Math.min(bottom - radius, centerY));
    float[] requested = new float[]{centerX - radius, centerY - radius, centerX + radius, centerY + radius};
    if (fits(requested, blocked, margin) && fits(requested, worldBlocked, margin)) return requested;
    float[] best = null;
    float bestScore = Float.POSITIVE_INFINITY;
    for (float y = top; y <= bottom - size + .01f; y += step)
      for (float x = left; x <= right - size + .01f; x += step) {
        float dx = x + radius - centerX, dy = y + radius - centerY, score = dx * dx + dy * dy;
        if (score >= bestScore) continue;
        float[] box = new float[]{x, y, x + size, y + size};
        if (!fits(box, blocked, margin) || !fits(box, worldBlocked, margin)) continue;
        best = box; bestScore = score;
      }
    return best;
  }

  private static boolean fits(float[] box, List<float[]> obstacles, float margin) {
    if (obstacles == null) return true;
    for (float[] obstacle : obstacles) if (overlaps(box, obstacle, margin)) return false;
    return true;
  }

  /**
   * Appends two rectangles to blocked. The first is the vitals area, computed from the safe-area
   * size and stretched up to safeTop. The second is a top-right block .40 × height wide and .16 ×
   * height tall, times the clamped scale, which at height 720 and scale 1 is 288 by 115.2.
   */
  static void reserveHud(float safeLeft, float safeTop, float safeRight, float safeBottom,
      float uiScale, float rightEdge, List<float[]> blocked) {
    float width = safeRight - safeLeft, height = safeBottom - safeTop;
    if (!(width > 0f) || !(height > 0f)) return;
    float scale = clampUiScale(uiScale);
    float[] vitals = vitals(width, height, scale, rightEdge);
    if (vitals != null) blocked.add(new float[]{vitals[0] + safeLeft, safeTop,
        safeLeft + vitals[2], safeTop + vitals[3]});
    float barLeft = safeRight - .40f * height * scale, barBottom = safeTop + .16f * height * scale;
    blocked.add(new float[]{barLeft, safeTop, safeRight, barBottom});
  }

  /**
   * FIRE never shows a stick. When not engaged only JUMP shows, at 22% of uiAlpha, and an engaged
   * stick is at least .45 opaque.
   */
  static float stickAlpha(int action, boolean engaged, float uiAlpha) {
    if (action == FIRE) return 0f;
    if (!engaged && action != JUMP) return 0f;
    return engaged ? Math.max(.45f, uiAlpha) : uiAlpha * .22f;
  }

  static boolean defaultRadial(int action) { return action == AIM || action == HACK || action == RESCUE || action == HARVEST; }
  static double sectorAngle(int slot, int count) { return slot * Math.PI * 2.0 / count; }

  /**
   * Measures the angle clockwise from straight up in y-down coordinates, offset by half a sector
   * so sector 0 is centred on up. With count 4, right (1, 0) gives 3π/4 ÷ π/2 = 1.5, which is
   * sector 1, and left wraps from −π/4 to 7π/4, which is sector 3. Returns −1 inside the dead
   * zone, for non-finite input or for count below 1.
   */
  static int sector(float x, float y, int count, float deadZone) {
    if (count < 1 || !Float.isFinite(x) || !Float.isFinite(y) || Math.hypot(x, y) < deadZone) return -1;
    double cut = Math.PI * 2.0 / count, angle = Math.atan2(x, -y) + cut * .5;
    if (angle < 0.0) angle += Math.PI * 2.0;
    return (int)Math.floor(angle / cut) % count;
  }

  /**
   * Returns −1 beyond the outer radius or for a non-finite distance, CENTER inside the inner
   * radius, and otherwise the sector of the offset from the centre.
   */
  static int pieHit(float x, float y, float centerX, float centerY,
      float innerRadius, float outerRadius, int count) {
    float dx = x - centerX, dy = y - centerY;
    double distance = Math.hypot(dx, dy);
    if (!Double.isFinite(distance) || distance > outerRadius) return -1;
    if (distance < innerRadius) return CENTER;
    return sector(dx, dy, count, 0f);
  }
}
