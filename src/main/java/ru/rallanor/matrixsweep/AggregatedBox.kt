/*
 * Groups the scan records packed under one SSCC with its closing time and a partial flag.
 */
package ru.rallanor.matrixsweep

internal data class AggregatedBox(
    val sscc: String,
    val codes: List<ScanRecord>,
    val closedAt: Long,
    val partial: Boolean = false
)
