/*
 * Writes an export payload to a fresh UUID-named folder under cacheDirectory/shared-exports and
 * returns the file; the String overload only UTF-8 encodes the text and delegates. Each call first
 * prunes week-old UUID folders, with age measured against now.
 */
package ru.rallanor.matrixsweep

import java.io.File
import java.util.UUID

object ExportFiles {
    fun create(
        cacheDirectory: File,
        name: String,
        payload: String,
        now: Long = System.currentTimeMillis()
    ): File = create(
        cacheDirectory = cacheDirectory,
        name = name,
        payload = payload.toByteArray(Charsets.UTF_8),
        now = now
    )

    fun create(
        cacheDirectory: File,
        name: String,
        payload: ByteArray,
        now: Long = System.currentTimeMillis()
    ): File {
        // Only ASCII letters, digits, underscore and hyphen plus one listed extension pass, so the
        // name cannot carry path separators.
        require(name.length <= 160 && name.matches(Regex("[A-Za-z0-9_-]+\\.(json|txt|pdf|zip)"))) {
            "Некорректное имя выгрузки"
        }
        val root = File(cacheDirectory, "shared-exports")
        if (!root.isDirectory && !root.mkdirs()) error("Не удалось подготовить папку выгрузки")
        // 604_800_000 ms is seven days; a stale folder loses its plain files first, then the
        // folder itself is deleted.
        root.listFiles()
            ?.filter { it.isDirectory && it.lastModified() < now - 604_800_000L && runCatching { UUID.fromString(it.name) }.isSuccess }
            ?.forEach { old -> old.listFiles()?.filter { it.isFile }?.forEach(File::delete); old.delete() }
        // A new folder per call lets exports with equal names coexist.
        val directory = File(root, UUID.randomUUID().toString())
        check(directory.mkdir()) { "Не удалось подготовить файл выгрузки" }
        val file = File(directory, name)
        file.writeBytes(payload)
        return file
    }
}
