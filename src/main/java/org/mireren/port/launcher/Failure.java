package org.mireren.port.launcher;

/** Why a launcher job failed: a code that Texts.failure turns into text, and its details. */
final class Failure
{
    int code;
    String detail;
    /** Bytes needed and free; negative when unknown. */
    long required = -1, available = -1;
}
