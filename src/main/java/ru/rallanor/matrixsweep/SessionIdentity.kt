/*
 * Holds a session's identity and editable metadata, with an operator history that is only appended
 * to. Once completedAt is set, changeOperator and touch no longer change any state.
 */
package ru.rallanor.matrixsweep

internal class SessionIdentity(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = createdAt,
    var completedAt: Long? = null,
    var title: String = "",
    var series: String = "",
    var product: String = "",
    var jobName: String = "",
    changes: List<OperatorChange> = emptyList()
) {
    /**
     * The list is copied in and copied out, so callers never share the mutable history.
     */
    private val operators = changes.toMutableList()
    val operatorHistory: List<OperatorChange> get() = operators.toList()
    /**
     * The current operator is the latest change, or empty when there are none.
     */
    val operatorName: String get() = operators.lastOrNull()?.name.orEmpty()

    fun changeOperator(name: String, at: Long = System.currentTimeMillis()): Boolean {
        if (completedAt != null) return false
        val normalized = normalizeOperator(name)
        // Length is checked after normalization: "  Ivanov   Ivan " becomes "Ivanov Ivan", which
        // is 11 characters.
        require(normalized.length in 1..120) { "Введите ФИО (до 120 символов)" }
        // Repeating the current name adds no entry and leaves updatedAt unchanged.
        if (operatorName == normalized) return false
        operators += OperatorChange(normalized, at)
        updatedAt = at
        return true
    }

    fun touch(completed: Boolean, at: Long = System.currentTimeMillis()) {
        if (completedAt != null) return
        updatedAt = at
        // completedAt is set only once, because later calls return early.
        if (completed) completedAt = at
    }

    companion object {
        fun normalizeOperator(name: String): String = name.trim().replace(Regex("\\s+"), " ")
    }
}
