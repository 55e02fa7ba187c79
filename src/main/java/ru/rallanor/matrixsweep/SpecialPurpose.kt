package ru.rallanor.matrixsweep

/** Special scanning purpose with its withdrawal type and display label. */
data class SpecialPurpose(
    val key: String,
    val withdrawalType: Int,
    val label: String
)
