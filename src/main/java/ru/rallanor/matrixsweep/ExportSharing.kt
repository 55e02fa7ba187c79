package ru.rallanor.matrixsweep

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ExportSharing {
    fun intent(context: Context, file: File, mimeType: String): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Выгрузка DMatrixSweep")
            putExtra(Intent.EXTRA_TITLE, file.name)
            // The URI is also put in ClipData because the read-permission flag is granted for URIs
            // held there.
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun intent(context: Context, files: List<File>): Intent {
        // An empty list fails with IllegalArgumentException.
        require(files.isNotEmpty())
        if (files.size == 1) {
            val file = files.single()
            // For example, report.zip maps to application/zip, while txt and any unlisted
            // extension fall back to text/plain.
            val mimeType = when (file.extension) {
                "zip" -> "application/zip"
                "pdf" -> "application/pdf"
                "json" -> "application/json"
                else -> "text/plain"
            }
            return intent(context, file, mimeType)
        }
        val uris = files.map { FileProvider.getUriForFile(context, "${context.packageName}.exports", it) }
        return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            putExtra(Intent.EXTRA_SUBJECT, "Сессии DMatrixSweep")
            // Every URI is added to ClipData so each one receives the read grant.
            clipData = ClipData.newUri(context.contentResolver, files.first().name, uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
