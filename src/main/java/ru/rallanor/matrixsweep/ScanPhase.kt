/*
 * Lists the six stages a scan session can be in.
 */
package ru.rallanor.matrixsweep

/** Стадия сессии сканирования. */
internal enum class ScanPhase {
    BOX,

    PACKAGING,

    READY,

    LAYER_WAITING,

    OVERFLOW,

    FINISHED,
}
