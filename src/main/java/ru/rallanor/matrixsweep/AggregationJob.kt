/*
 * Value record of a job's identity, capacity, SSCC set and allowed SGTIN set.
 */
package ru.rallanor.matrixsweep

data class AggregationJob(
    val id: String,
    val name: String,
    val capacity: Int,
    val ssccs: Set<String>,
    val allowedSgtins: Set<String>,
    val series: String = "",
    val product: String = ""
)
