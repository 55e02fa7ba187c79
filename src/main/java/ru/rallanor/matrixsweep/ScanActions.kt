/*
 * Groups eight boolean flags, one per scan action, saying which actions are currently available.
 */
package ru.rallanor.matrixsweep

internal data class ScanActions(
    val canFinishBox: Boolean,
    val canCorrectBox: Boolean,
    val canExportBoxes: Boolean,
    val canViewBoxes: Boolean,
    val canScanCodes: Boolean,
    val canFinishSession: Boolean,
    val canFinishLayer: Boolean,
    val canStartNextLayer: Boolean,
)
