/*
 * Builds a session's export documents from its JSON data and packs files into a ZIP stream. build
 * picks a JSON snapshot, a PDF or both, under one shared name prefix; zipFiles checks the names
 * and copies each file in list order.
 */
package ru.rallanor.matrixsweep

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.json.JSONObject

/** Сборка файлов экспорта сессии и упаковка их в ZIP-архив. */
internal object SessionExport {
    /** Пакует файлы в ZIP; имя каждого файла должно быть допустимым и не повторяться. */
    @Throws(IOException::class)
    fun zipFiles(files: List<File>, output: OutputStream) {
        // use closes the ZIP stream, and with it the given output, even when a check or a copy
        // fails.
        ZipOutputStream(output).use { zip ->
            val names = mutableSetOf<String>()
            // A name that is not letters, digits, underscores or hyphens with a json, pdf or txt
            // extension, or that repeats, makes require throw IllegalArgumentException and stops
            // the archive.
            files.forEach { file ->
                require(Regex("[A-Za-z0-9_-]+\\.(json|pdf|txt)").matches(file.name) && names.add(file.name)) {
                    "Повтор или некорректное имя в архиве"
                }
                zip.putNextEntry(ZipEntry(file.name))
                FileInputStream(file).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun build(
        data: JSONObject,
        json: Boolean,
        pdf: Boolean,
        detailed: Boolean,
    ): List<ExportDocument> {
        // The prefix joins the session id and the update time; if updated_at_ms is missing,
        // optLong gives 0.
        val prefix = "DMatrixSweep_${data.getString("scan_session_id")}_${data.optLong("updated_at_ms")}"
        val documents = mutableListOf<ExportDocument>()
        if (json) {
            documents += ExportDocument(
                "$prefix.json",
                SessionSnapshots.export(data).toString(2).toByteArray(Charsets.UTF_8),
            )
        }
        if (pdf) {
            val stream = ByteArrayOutputStream()
            SessionPdf.write(data, detailed, stream)
            documents += ExportDocument("${prefix}_${if (detailed) "full" else "summary"}.pdf", stream.toByteArray())
        }
        return documents
    }
}
