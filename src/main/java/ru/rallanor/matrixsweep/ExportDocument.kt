/*
 * Pairs an export file name with its raw byte content.
 */
package ru.rallanor.matrixsweep

data class ExportDocument(
    val name: String,
    val bytes: ByteArray
)
