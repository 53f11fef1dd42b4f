/*
 * Turns single-finger touches into pointer, button and scroll calls on a Sink. One gesture is
 * delivered at a time, and touches that start before it finishes wait in a queue of up to 16,
 * begun on the sink in order. A gesture waits until sink.control() returns its flags. The tap's
 * button-up and later classification happen in further advance() calls, which poll() provides.
 * Once a gesture is active, a refused sink call cancels everything and resets the sink.
 */
package org.mireren.port;

import java.util.ArrayDeque;

final class UiTouchInput {
  interface Sink {
    int control();
    boolean begin(float x, float y);
    boolean pointer(float x, float y);
    boolean button(boolean down);
    boolean scroll(int value);
    void reset();
  }

  static final int TAP = 1, ROWS = 2, DRAG = 4, OPTION = 8, FREE_DRAG = 16, HOVER = 64, OPTION_TAP = 65;
  private static final int MAX_PENDING = 16;
  private final Sink sink;
  private final ArrayDeque<Gesture> pending = new ArrayDeque<>();
  /**
   * contact is the finger currently down, which may belong to a queued gesture; current is the
   * gesture being delivered.
   */
  private Gesture contact, current;
  private boolean classified;
  private int flags;
  private float slop = 8f;

  UiTouchInput(Sink sink) { this.sink = sink; }
  void configure(float slopPx, float gap) { if (Float.isFinite(slopPx) && slopPx > 0f) this.slop = slopPx; }
  /**
   * Refused while a finger is down, when the queue is full or for non-finite points; a queued
   * touch returns true, while a new gesture returns false if the immediate poll cancels it.
   */
  boolean begin(float x, float y) {
    if (contact != null || pending.size() >= MAX_PENDING || !Float.isFinite(x) || !Float.isFinite(y)) return false;
    Gesture next = new Gesture(x, y);
    if (current != null) {
      pending.addLast(next);
      contact = next;
      return true;
    }
    if (!sink.begin(x, y)) return false;
    current = next;
    contact = next;
    classified = false;
    flags = 0;
    poll();
    return active();
  }
  void move(float x, float y) {
    if (contact == null || !Float.isFinite(x) || !Float.isFinite(y)) return;
    point(contact, x, y); advance();
  }
  void end(float x, float y) {
    if (contact == null) return;
    if (Float.isFinite(x) && Float.isFinite(y)) point(contact, x, y);
    contact.ended = true;
    contact = null;
    advance();
  }
  void cancel() {
    if (active()) sink.reset();
    contact = current = null;
    pending.clear();
    classified = false;
    flags = 0;
  }
  void poll() {
    if (!active()) return;
    if (!classified) {
      // Negative flags abort, and zero means undecided, so the next poll asks again.
      int next = sink.control();
      if (next < 0) { cancel(); return; }
      if (next == 0) return;
      classified = true;
      flags = next;
      if ((flags & ROWS) != 0 && !sink.scroll(HOVER)) { cancel(); return; }
    }
    advance();
  }
  boolean active() { return current != null; }
  boolean waiting() { return active() && !classified; }
  boolean polling() { return active(); }

  private void advance() {
    if (!classified || !active()) return;
    Gesture value = current;
    if (value.moved && !value.dragChecked) {
      value.dragChecked = true;
      float x = value.crossX - value.startX, y = value.crossY - value.startY;
      // Checked only at the first slop crossing; unless FREE_DRAG, the crossing must be more
      // horizontal than vertical, and the button goes down at the start point.
      if ((flags & DRAG) != 0 && ((flags & FREE_DRAG) != 0 || Math.abs(x) > Math.abs(y))) {
        if (!sink.pointer(value.startX, value.startY) || !sink.button(true)) { cancel(); return; }
        value.dragging = true;
      }
    }
    if (!sink.pointer(value.x, value.y)) { cancel(); return; }
    if (!value.moved && (flags & TAP) != 0 && (flags & OPTION) == 0) {
      if (!value.ended) return;
      // A tap presses on release and lets the following update deliver the button-up.
      if (!value.pressed) {
        if (!sink.button(true)) { cancel(); return; }
        value.pressed = true;
        return;
      }
      if (!sink.button(false)) { cancel(); return; }
    } else if (!value.ended) return;
    if (value.dragging) {
      if (!sink.button(false)) { cancel(); return; }
    } else if (!value.moved && (flags & OPTION) != 0 && !sink.scroll(OPTION_TAP)) { cancel(); return; }
    // scroll(0) closes every finished gesture before the queue's next one is begun.
    if (!sink.scroll(0)) { cancel(); return; }
    current = pending.pollFirst();
    classified = false;
    flags = 0;
    if (current != null && !sink.begin(current.startX, current.startY)) cancel();
  }

  private void point(Gesture value, float x, float y) {
    value.x = x;
    value.y = y;
    // Records where movement first exceeds slop; the drag direction is judged from that point.
    if (!value.moved && Math.hypot(x - value.startX, y - value.startY) > slop) {
      value.moved = true;
      value.crossX = x;
      value.crossY = y;
    }
  }

  private static final class Gesture {
    final float startX, startY;
    float x, y;
    float crossX, crossY;
    boolean moved, ended, pressed, dragChecked, dragging;
    Gesture(float x, float y) { this.x = startX = x; this.y = startY = y; }
  }
}
