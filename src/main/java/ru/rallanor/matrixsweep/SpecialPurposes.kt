package ru.rallanor.matrixsweep

/** Withdrawal purposes of scheme 552 that a special session can scan for. */
object SpecialPurposes {
    val all = listOf(
        SpecialPurpose("selective_control", 6, "Выборочный контроль"),
        SpecialPurpose("demo_samples", 12, "Отбор демонстрационных образцов"),
        SpecialPurpose("production_defect", 15, "Производственный брак"),
    )

    /**
     * Throws on an unknown key instead of returning null, so callers never get an absent purpose.
     */
    fun get(key: String): SpecialPurpose =
        all.firstOrNull { it.key == key } ?: throw IllegalArgumentException("Неизвестная цель сессии")
}
