/*
 * Keeps the text being composed and a tail of up to 256 committed characters, forwarding commits
 * and deletions to a Sink and updating its own state only after the sink accepts. Every cut of
 * either string avoids leaving half a surrogate pair.
 */
package org.mireren.port;

final class TouchText {
  interface Sink { boolean delete(int remaining); boolean commit(String text); }
  private final Sink sink; private String composing = "", sent = "";
  TouchText(Sink sink) { this.sink = sink; }
  /**
   * Rejects C0 controls, DEL and C1 controls (127 to 159), U+2028, U+2029 and any unpaired
   * surrogate.
   */
  static boolean valid(CharSequence text) {
    if (text == null || text.length() > 256) return false;
    for (int i = 0; i < text.length(); ++i) {
      char value = text.charAt(i);
      if (value < ' ' || value >= 127 && value <= 159 || value == '\u2028' || value == '\u2029') return false;
      if (Character.isHighSurrogate(value)) {
        if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) return false;
      } else if (Character.isLowSurrogate(value)) return false;
    }
    return true;
  }
  boolean compose(CharSequence text) { if (!valid(text)) return false; composing = text.toString(); return true; }
  boolean commit(CharSequence text) {
    if (!valid(text) || !sink.commit(text.toString())) return false;
    sent += text.toString();
    // Keeps the last 256 chars, skipping a low surrogate the cut would orphan.
    int start = Math.max(0, sent.length() - 256);
    if (start > 0 && Character.isLowSurrogate(sent.charAt(start))) ++start;
    sent = sent.substring(start); composing = ""; return true;
  }
  boolean backspace() {
    // With nothing composed, deletes one committed char through the sink.
    if (composing.isEmpty()) return delete(1, 0);
    int end = composing.length() - 1;
    if (end > 0 && Character.isLowSurrogate(composing.charAt(end))) --end;
    composing = composing.substring(0, end);
    return true;
  }
  /**
   * Returns up to limit trailing chars of the composition only, with limit clamped to 0 to 256.
   */
  CharSequence before(int limit) {
    limit = Math.max(0, Math.min(256, limit));
    int start = Math.max(0, composing.length() - limit);
    // A cut inside a surrogate pair drops its low half too.
    if (start < composing.length() && Character.isLowSurrogate(composing.charAt(start))) ++start;
    return composing.substring(start);
  }
  boolean finish() { return composing.isEmpty() || commit(composing); }
  boolean delete(int before, int after) {
    if (before < 0 || before > 256 || after != 0) return false;
    if (before > 0 && !sink.delete(before)) return false;
    int keep = Math.max(0, sent.length() - before);
    // A cut that lands inside a surrogate pair forgets the whole tail rather than split it.
    if (keep > 0 && keep < sent.length() && Character.isHighSurrogate(sent.charAt(keep - 1))) sent = "";
    else sent = sent.substring(0, keep);
    return true;
  }
  /**
   * Counts above 1 pass only when the tail's last before chars hold no surrogates, so chars equal
   * code points; 0 succeeds without calling the sink.
   */
  boolean deleteCodePoints(int before, int after) {
    if (before < 0 || before > 256 || after != 0) return false;
    if (before == 1) return delete(1, 0);
    if (before > sent.length()) return false;
    for (int i = sent.length() - before; i < sent.length(); ++i) if (Character.isSurrogate(sent.charAt(i))) return false;
    return delete(before, 0);
  }
}
