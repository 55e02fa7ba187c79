/*
 * Pairs a history id with optional JSON info and an optional error message.
 */
package ru.rallanor.matrixsweep

import org.json.JSONObject

data class HistoryEntry(
    val id: String,
    val info: JSONObject?,
    val error: String? = null
)
