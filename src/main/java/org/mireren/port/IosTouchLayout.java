/*
 * Computes on-screen rectangles for a touch HUD from two fixed design tables, one for the phone
 * layout and one for the pad layout, and resolves touches against them. Each table holds sixteen
 * Spec entries, and an entry's index is its slot. place turns a safe area into a float array with
 * four entries per slot, hit searches that array for the slot nearest a touch, and selector
 * derives three extra boxes from one placed slot. hit and selector read the array that place
 * returns, and many steps in place address slots by fixed index, so slot order must match in both
 * tables.
 */
package org.mireren.port;

/** Touch HUD layout tables for the phone and pad layouts. */
final class IosTouchLayout {

  /**
   * Any layout value other than PAD resolves to the phone table and phone design size.
   */
  static final int PHONE = 0;
  static final int PAD = 1;
  /**
   * Design canvas sizes that every Spec coordinate is expressed in, with y growing downward.
   */
  private static final float PHONE_W = 568f;
  private static final float PHONE_H = 320f;
  private static final float PAD_W = 1024f;
  private static final float PAD_H = 768f;

  /**
   * Role codes; a DRAW slot gets placed but hit always skips it.
   */
  static final int MOVE = 1;
  static final int HOLD = 3;
  static final int PULSE = 4;
  /**
   * Action codes live in a separate field from roles, so FIRE sharing the value 1 with MOVE does
   * not clash; PAUSE is -1 rather than a bit.
   */
  static final int FIRE = 1;
  static final int ALT = 2;
  static final int JUMP = 4;
  static final int DUCK = 8;
  static final int NEXT = 1 << 6;
  static final int USE = 1 << 4;
  static final int MAP = 1 << 12;
  static final int RESCUE = 1 << 11;
  static final int PAUSE = -1;
  static final int LOG = 1 << 20;
  static final int AIM = 1 << 21;
  static final int RELOAD = 1 << 23;
  static final int HACK = 1 << 25;
  static final int TAUNT = 1 << 26;
  /**
   * Gate bits go in the gate field, so GATE_USE sharing the value of USE does not clash.
   */
  static final int GATE_USE = 1 << 4;
  static final int GATE_HACK = 1 << 5;
  static final int GATE_RESCUE = 1 << 6;
  static final int GATE_HARVEST = 1 << 7;
  static final int GATE_REROLL = 1 << 8;
  static final int CAPTION_NONE = 0;
  static final int CAPTION_RESCUE = 1;
  static final int CAPTION_HARVEST = 2;

  static final int DRAW = 0;

  /**
   * One slot's role, action, gate, caption, design rectangle and sprite names; either sprite name
   * may be null.
   */
  static final class Spec {
    final int role, action, gate, caption;
    final float x, y, w, h;
    final String image, pressedImage;

    Spec(
        int role,
        int action,
        int gate,
        int caption,
        float x,
        float y,
        float w,
        float h,
        String image,
        String pressedImage) {
      this.role = role;
      this.action = action;
      this.gate = gate;
      this.caption = caption;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.image = image;
      this.pressedImage = pressedImage;
    }

    /**
     * Returns null for slots with no image, such as the alt, fire, jump and aim entries.
     */
    String sprite(boolean pressed) {
      return pressed && pressedImage != null ? pressedImage : image;
    }
  }

  private static Spec c(
      int role, int action, int gate, int caption, float x, float y, float w, float h,
      String image, String pressedImage) {
    return new Spec(role, action, gate, caption, x, y, w, h, image, pressedImage);
  }

  /**
   * Slot order: stick, crouch, map, pause, pad art, next, reload, alt, fire, diary, jump, aim,
   * rescue, harvest prompt, hack, use.
   */
  private static final Spec[] PHONE_SPECS = {
    c(MOVE, 0, 0, 0, 10, 216, 96, 96, "stick", null),
    c(HOLD, DUCK, 0, 0, 1, 132, 39, 39, "crouch", null),
    c(PULSE, MAP, 0, 0, 9, 0, 33, 33, "map", "map_down"),
    c(PULSE, PAUSE, 0, 0, 4, 30, 29, 29, "pause", "pause_down"),
    c(DRAW, 0, 0, 0, 425, 131, 98, 97, "pad", null),
    c(PULSE, NEXT, 0, 0, 431, 137, 35, 36, "next", "next_down"),
    c(PULSE, RELOAD, 0, 0, 479, 92, 35, 35, "reload", "reload_down"),
    c(HOLD, ALT, 0, 0, 477, 142, 35, 35, null, null),
    c(HOLD, FIRE, 0, 0, 437, 181, 35, 35, null, null),
    c(PULSE, LOG, 0, 0, 527, 53, 31, 31, "diary", "diary_down"),
    c(HOLD, JUMP, 0, 0, 527, 181, 35, 35, null, null),
    c(PULSE, AIM, 0, 0, 527, 236, 35, 35, null, null),
    c(PULSE, RESCUE, GATE_RESCUE, CAPTION_RESCUE, 173, 224, 88, 17, "gather", "gather_down"),
    c(PULSE, TAUNT, GATE_HARVEST, CAPTION_HARVEST, 305, 224, 88, 17, "gather", "gather_down"),
    c(PULSE, HACK, GATE_HACK, 0, 382, 219, 33, 33, "hack", null),
    c(PULSE, USE, GATE_USE | 0x110, 0, 366, 170, 58, 58, "use", "use_down")
  };

  /**
   * Same slot order and actions as the phone table, in pad design units.
   */
  private static final Spec[] TABLET_SPECS = {
    c(MOVE, 0, 0, 0, 52, 585, 160, 160, "stick", null),
    c(HOLD, DUCK, 0, 0, 0, 386, 64, 64, "crouch", null),
    c(PULSE, MAP, 0, 0, 22, 12, 44, 44, "map", "map_down"),
    c(PULSE, PAUSE, 0, 0, 11, 49, 38, 38, "pause", "pause_down"),
    c(DRAW, 0, 0, 0, 809, 368, 186, 184, "pad", null),
    c(PULSE, NEXT, 0, 0, 818, 376, 66, 68, "next", "next_down"),
    c(PULSE, RELOAD, 0, 0, 917, 296, 70, 70, "reload", "reload_down"),
    c(HOLD, ALT, 0, 0, 908, 388, 66, 66, null, null),
    c(HOLD, FIRE, 0, 0, 832, 464, 66, 66, null, null),
    c(PULSE, LOG, 0, 0, 945, 206, 64, 64, "diary", "diary_down"),
    c(HOLD, JUMP, 0, 0, 945, 480, 64, 64, null, null),
    c(PULSE, AIM, 0, 0, 945, 585, 64, 64, null, null),
    c(PULSE, RESCUE, GATE_RESCUE, CAPTION_RESCUE, 336, 466, 146, 28, "gather", "gather_down"),
    c(PULSE, TAUNT, GATE_HARVEST, CAPTION_HARVEST, 551, 464, 146, 28, "gather", "gather_down"),
    c(PULSE, HACK, GATE_HACK, 0, 734, 552, 55, 53, "hack", null),
    c(PULSE, USE, GATE_USE | 0x110, 0, 707, 460, 97, 96, "use", "use_down")
  };

  /** Fractions of the use button's bounds that accept taps: left, top, right, bottom. */
  private static final float[] PHONE_USE_BUTTON =
      new float[] {0.20689656f, 0.17241380f, 0.86206895f, 0.82758623f};
  /**
   * Same edge order as the phone fractions.
   */
  private static final float[] PAD_USE_BUTTON =
      new float[] {0.20618556f, 0.16666667f, 0.86597938f, 0.83333333f};

  static int count(int layout) {
    return table(layout).length;
  }

  /**
   * Returns the nearest visible slot within pad of the point, preferring the smaller target on
   * equal distance, or -1 if none is close enough.
   */
  static int hit(int layout, float[] bounds, boolean[] visible, float x, float y, float pad) {
    Spec[] specs = table(layout);
    int best = -1;
    float bestDistance = Float.POSITIVE_INFINITY;
    float bestArea = Float.POSITIVE_INFINITY;
    // The limit stops short bounds arrays from being overrun. Walking downward with a strict
    // improvement test means that, on equal distance and area, the higher slot wins.
    for (int slot = Math.min(specs.length, bounds.length / 4) - 1; slot >= 0; slot--) {
      // A null visible array means every slot is eligible; slots past its end count as hidden.
      if (specs[slot].role == DRAW || (visible != null && (slot >= visible.length || !visible[slot]))) continue;
      int base = slot * 4;
      float minX = bounds[base];
      float minY = bounds[base + 1];
      float maxX = bounds[base + 2];
      float maxY = bounds[base + 3];
      // Only the inner part of the use button accepts taps. On the phone, a 116-wide box gives x
      // from minX+24 to minX+100, and y from minY+20 to minY+96.
      if (specs[slot].action == USE) {
        float width = maxX - minX;
        float height = maxY - minY;
        maxX = minX + width * useButtonFraction(layout, 2);
        maxY = minY + height * useButtonFraction(layout, 3);
        minX += width * useButtonFraction(layout, 0);
        minY += height * useButtonFraction(layout, 1);
      }
      // dx and dy are zero when the point lies within that axis's range, so any point inside the
      // rectangle has distance 0.
      float dx = Math.max(0f, Math.max(minX - x, x - maxX));
      float dy = Math.max(0f, Math.max(minY - y, y - maxY));
      float distance = dx * dx + dy * dy;
      // Distances are squared on both sides, so a negative pad acts like its magnitude and a pad
      // of 0 accepts only points inside or on the edge.
      if (distance > pad * pad) continue;
      float area = (maxX - minX) * (maxY - minY);
      // If a touch falls inside two overlapping slots, both distances are 0 and the one with the
      // smaller area wins.
      if (distance < bestDistance || (distance == bestDistance && area < bestArea)) {
        best = slot;
        bestArea = area;
        bestDistance = distance;
      }
    }
    return best;
  }

  /** Lays out every slot inside the safe area as four floats per slot: left, top, right, bottom. */
  static float[] place(
      int layout,
      float left,
      float top,
      float right,
      float bottom,
      float handScale,
      float windowWidth,
      float windowHeight) {
    Spec[] specs = table(layout);
    float designWidth = layout == PAD ? PAD_W : PHONE_W;
    float designHeight = layout == PAD ? PAD_H : PHONE_H;
    // Clamping to 1 keeps fit positive when the safe area is empty or inverted.
    float safeWidth = Math.max(1f, right - left);
    float safeHeight = Math.max(1f, bottom - top);
    float fit = Math.min(safeWidth / designWidth, safeHeight / designHeight);
    // The hand scale is clamped to the range 0.5 to 2 before it multiplies fit.
    float scale = fit * (handScale < .5f ? .5f : handScale > 2f ? 2f : handScale);
    // Vertical offset that centres the design canvas, scaled by fit, within the safe height.
    float artOffset = top + (safeHeight - designHeight * fit) * .5f;
    float[] out = new float[specs.length * 4];
    // Phone example: a safe area 0,0 to 1136,640 with hand scale 1 gives fit 2 and scale 2. The
    // stick's size is capped at 48% of safe height, and it lands at left 20, top 432 with side
    // 192.
    placeGroup(specs, out, 0, 1, left, top, right, bottom, designWidth, artOffset, fit,
        Math.min(scale, safeHeight * .48f / specs[0].h), false);
    // The stick is pinned near the bottom (example: bottom edge 640 - 16 = 624, top 432) while
    // keeping its horizontal position.
    float stickSide = out[3] - out[1];
    out[3] = bottom - safeHeight * .025f;
    out[1] = out[3] - stickSide;
    placeGroup(specs, out, 1, 2, left, top, right, bottom, designWidth, artOffset, fit, scale, false);
    // Keep the crouch button above the stick.
    float rowGap = fit * 4f;
    float groupHeight = out[7] - out[5];
    // Moves the crouch button up so its bottom is at least rowGap above the stick, without pushing
    // it above the safe top.
    out[5] = Math.max(top, Math.min(out[5], out[1] - rowGap - groupHeight));
    out[7] = out[5] + groupHeight;
    // Slots 4 to 9, the pad art and the buttons drawn over it, move as one right-aligned group.
    placeGroup(specs, out, 4, 10, left, top, right, bottom, designWidth, artOffset, fit, scale, true);
    // The map and pause size is at least the larger scaled design width of fire and map. It is
    // capped at 22% of safe width and at half the room above the crouch button.
    float cell = Math.min(Math.max(specs[8].w * scale, specs[2].w * scale),
        Math.min(safeWidth * .22f, (out[5] - top - rowGap * 2f) * .5f));
    // A small floor keeps the cell from collapsing when that room is tiny or negative.
    cell = Math.max(Math.min(fit, safeHeight * .02f), cell);
    for (int slot = 2; slot < 4; slot++) {
      int base = slot * 4;
      // Map and pause stack downward from the safe top at their design x, one cell plus rowGap
      // apart.
      out[base] = left + specs[slot].x * fit;
      out[base + 1] = top + (slot - 2) * (cell + rowGap);
      out[base + 2] = out[base] + cell;
      out[base + 3] = out[base + 1] + cell;
    }
    // The diary button, slot 9, moves to the top right. Its left edge stays within 40% of safe
    // width from the right and inside the right edge.
    float selectWidth = out[38] - out[36];
    float selectHeight = out[39] - out[37];
    out[36] = Math.min(right - selectWidth,
        Math.max(left + safeWidth * .40f, right - safeHeight * .54166667f - rowGap - selectWidth));
    out[38] = out[36] + selectWidth;
    float selectTop = top + fit * 8f;
    out[37] = Math.min(bottom - selectHeight, selectTop);
    out[39] = out[37] + selectHeight;

    // The free band for gameplay buttons runs from the right edge of the stick, crouch, map and
    // pause to the left edge of the pad art.
    float gameplayLeft = Math.max(Math.max(out[2], out[6]), Math.max(out[10], out[14]));
    float gameplayRight = out[16];
    float available = gameplayRight - gameplayLeft;
    float reserve = safeHeight * .14f;
    // The jump and aim scale shrinks so that both fit across the band and one stays within a third
    // of the safe height.
    float ability = Math.min(scale, Math.min(available / (specs[10].w * 2f + 4f),
        safeHeight / (specs[10].h * 3f)));
    // The ability row bottom sits at least 14% of the safe height above the bottom.
    float abilityBottom = bottom - Math.max(reserve, specs[10].h * ability * .8f);
    float abilityTop = abilityBottom - specs[10].h * ability;
    for (int slot = 10; slot < 12; slot++) {
      int base = slot * 4;
      // Jump takes the right end of the band, and aim sits to its left, separated by 4 design
      // units times ability.
      float x = gameplayRight - specs[10].w * ability - (slot - 10) * (specs[10].w + 4f) * ability;
      out[base] = x;
      out[base + 1] = abilityTop;
      out[base + 2] = x + specs[10].w * ability;
      out[base + 3] = abilityBottom;
    }

    // Reference width taken from the placed fire button, slot 8, or the ability button if that is
    // wider.
    float slotWidth = Math.max(out[34] - out[32], specs[10].w * ability);
    float gap = slotWidth * .16f;
    float span = useButtonFraction(layout, 2) - useButtonFraction(layout, 0);
    // The use button is widened until its tappable fraction is at least slotWidth, and its height
    // keeps the design aspect ratio.
    float useWidth = Math.max(specs[15].w * scale, slotWidth / span);
    float useHeight = useWidth * specs[15].h / specs[15].w;
    float hackSize = slotWidth;
    float minTop = selectTop + selectHeight + gap;
    // The cluster factor, at most 1, shrinks use and hack together to fit both the band width and
    // the height between the diary button and the ability row.
    float cluster = Math.min(1f, Math.min(available / (useWidth + hackSize + gap),
        (abilityTop - minTop) / (useHeight + hackSize + gap * 2f)));
    float clusterW = useWidth * cluster;
    float clusterH = useHeight * cluster;
    float hackW = hackSize * cluster;
    float clusterGap = gap * cluster;
    // The cluster row sits one gap above the ability row but never above minTop.
    float rowTop = Math.max(minTop, abilityTop - clusterGap - Math.max(clusterH, hackW));
    float hackLeft = gameplayRight - hackW;
    // Use, slot 15, sits left of hack, slot 14. Hack is right-aligned to the band and vertically
    // centred on the use button.
    out[60] = hackLeft - clusterGap - clusterW;
    out[61] = rowTop;
    out[62] = out[60] + clusterW;
    out[63] = rowTop + clusterH;
    out[56] = hackLeft;
    out[57] = rowTop + (clusterH - hackW) * .5f;
    out[58] = gameplayRight;
    out[59] = out[57] + hackW;

    // The rescue and harvest prompts share a row above the use/hack cluster.
    float promptSize = hackW;
    float promptWidth = Math.min(promptSize * 2.5f, (available - clusterGap) * .5f);
    float promptTop = Math.max(minTop, rowTop - clusterGap - promptSize);
    for (int slot = 12; slot < 14; slot++) {
      // Slot 12 starts two prompt widths plus one gap left of the band's right edge, and slot 13
      // ends at that edge.
      float x = gameplayRight - (14 - slot) * promptWidth
          - (13 - slot) * clusterGap;
      int base = slot * 4;
      out[base] = x;
      out[base + 1] = promptTop;
      out[base + 2] = x + promptWidth;
      out[base + 3] = promptTop + promptSize;
    }
    return out;
  }

  private static void placeGroup(
      Spec[] specs,
      float[] out,
      int start,
      int end,
      float left,
      float top,
      float right,
      float bottom,
      float designWidth,
      float artOffset,
      float fit,
      float maximumScale,
      boolean alignRight) {
    // Bounding-box accumulators over the group's design rectangles; end is exclusive.
    float minX = designWidth;
    float minY = Float.POSITIVE_INFINITY;
    float maxX = 0f;
    float maxY = 0f;
    for (int slot = start; slot < end; slot++) {
      Spec spec = specs[slot];
      minX = Math.min(minX, spec.x);
      minY = Math.min(minY, spec.y);
      maxX = Math.max(maxX, spec.x + spec.w);
      maxY = Math.max(maxY, spec.y + spec.h);
    }
    float safeWidth = right - left;
    float safeHeight = bottom - top;
    float artWidth = maxX - minX;
    float artHeight = maxY - minY;
    // Group scale is capped by the caller's maximum, by 48% of safe width, and by the full safe
    // height.
    float scale =
        Math.min(maximumScale, Math.min(safeWidth * .48f / artWidth, safeHeight / artHeight));
    float drawWidth = artWidth * scale;
    float drawHeight = artHeight * scale;
    // The group stays vertically centred on where its design centre maps under fit, even when its
    // own scale differs.
    float centredTop = artOffset + (minY + maxY) * .5f * fit - drawHeight * .5f;
    // With alignRight the group keeps its design distance from the right edge, otherwise from the
    // left. Either way it is clamped into the safe area.
    float drawLeft = Math.max(left, Math.min(right - drawWidth,
        alignRight ? right - (designWidth - maxX) * fit - drawWidth : left + minX * fit));
    float drawTop = Math.max(top, Math.min(bottom - drawHeight, centredTop));
    // Each slot keeps its design offset within the group, multiplied by the group scale.
    for (int slot = start; slot < end; slot++) {
      Spec spec = specs[slot];
      int base = slot * 4;
      out[base] = drawLeft + (spec.x - minX) * scale;
      out[base + 1] = drawTop + (spec.y - minY) * scale;
      out[base + 2] = drawLeft + (spec.x + spec.w - minX) * scale;
      out[base + 3] = drawTop + (spec.y + spec.h - minY) * scale;
    }
  }

  /** Three square boxes to the left of the next button, stacked around its vertical centre. */
  static float[] selector(float[] bounds) {
    // Reads slot 5, the next button. With a next width of 40, each box is 50 wide and the boxes
    // are spaced 52.5 apart vertically.
    float centreX = (bounds[20] + bounds[22]) * .5f;
    float centreY = (bounds[21] + bounds[23]) * .5f;
    float width = (bounds[22] - bounds[20]) * 1.25f, gap = width * 1.05f;
    float[] out = new float[12];
    for (int slot = 0; slot < 3; slot++) {
      // The middle box sits further left, 2.05 widths from the centre against 1.7 for the outer
      // two.
      float stackPixels = slot == 1 ? width * 2.05f : width * 1.7f;
      // Boxes are clamped to non-negative coordinates only, not to any right or bottom edge.
      float left = Math.max(0f, centreX - stackPixels);
      float top = Math.max(0f, centreY + (slot - 1) * gap - width * .5f);
      int base = slot * 4;
      out[base] = left;
      out[base + 1] = top;
      out[base + 2] = left + width;
      out[base + 3] = top + width;
    }
    return out;
  }

  /**
   * Edge index 0 to 3 means left, top, right, bottom; any other index throws.
   */
  static float useButtonFraction(int layout, int edge) {
    return (layout == PAD ? PAD_USE_BUTTON : PHONE_USE_BUTTON)[edge];
  }

  static float scaleForDensity(
      int layout, float width, float height, float scale, float pointsPerInch) {
    // fitScale is how far the design canvas is scaled to fit the window.
    float fitScale = Math.min(width / (layout == PAD ? PAD_W : PHONE_W),
        height / (layout == PAD ? PAD_H : PHONE_H));
    float legibilityFloor = (layout == PAD ? 64f : 35f);
    // The scale is never reduced. For a phone at 1136 by 640, fitScale is 2, so 140 points per
    // inch doubles the scale, while 35 gives 0.5 and leaves it unchanged.
    return scale * Math.max(1f, pointsPerInch / (fitScale * legibilityFloor));
  }

  /**
   * A slot outside 0 to 15 throws ArrayIndexOutOfBoundsException.
   */
  static Spec spec(int layout, int slot) {
    return table(layout)[slot];
  }

  private static Spec[] table(int layout) {
    return layout == PAD ? TABLET_SPECS : PHONE_SPECS;
  }
}
