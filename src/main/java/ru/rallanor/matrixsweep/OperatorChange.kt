package ru.rallanor.matrixsweep

/** Смена оператора: имя и момент смены. */
internal data class OperatorChange(val name: String, val at: Long)
