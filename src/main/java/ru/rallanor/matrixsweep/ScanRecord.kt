/*
 * Holds one scanned code and derives from it a duplicate-check key and a printable form.
 */
package ru.rallanor.matrixsweep

import java.util.Base64

internal data class ScanRecord(
    val format: String,
    val bytes: ByteArray,
    val text: String,
    val timestamp: Long,
) {
    val key: String
        get() = identity(format, bytes)

    /**
     * CR, LF and GS get named markers; other codes below 0x20, and 0x7F, show their decimal value.
     */
    val displayText: String
        get() = text.map { character ->
            when (character) {
                '\r' -> "⟨CR⟩"
                '\n' -> "⟨LF⟩"
                '\u001D' -> "⟨GS⟩"
                else -> if (character.code < 0x20 || character.code == 0x7F) "⟨${character.code}⟩" else character.toString()
            }
        }.joinToString("")

    companion object {
        // Joins the format and the Base64 of the raw bytes with a colon.
        fun identity(format: String, bytes: ByteArray): String {
            val encoded = Base64.getEncoder().encodeToString(bytes)
            return "$format:$encoded"
        }
    }
}
