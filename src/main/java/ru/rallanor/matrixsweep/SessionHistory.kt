/*
 * Stores each scan session as a JSON file named by its UUID under root, alongside a smaller
 * ".index" summary file, and writes both through AtomicFile. save writes the snapshot and then
 * rebuilds the index. list scans file names and reuses an index only while it still matches the
 * session file; otherwise it rebuilds the index from read. The export fields exist only in the
 * index, so they are carried over each time the index is rebuilt. Every public method synchronizes
 * on the instance.
 */
package ru.rallanor.matrixsweep

import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class SessionHistory(private val root: File) {
    private fun file(id: String): AtomicFile {
        // The id must round-trip as the canonical UUID string, so no other text can reach the file
        // name; an uppercase UUID fails because toString yields lowercase.
        require(UUID.fromString(id).toString() == id) { "Некорректный идентификатор сессии" }
        check(root.isDirectory || root.mkdirs()) { "Не удалось открыть историю" }
        return AtomicFile(File(root, "$id.json"))
    }

    @Synchronized fun save(snapshot: JSONObject) {
        val id = snapshot.getString("scan_session_id")
        val backing = file(id)
        // Завершённая сессия неизменна до удаления.
        if (backing.baseFile.exists() && read(id).optBoolean("session_completed")) return
        write(backing, snapshot.toString().toByteArray(Charsets.UTF_8))
        updateIndex(id, snapshot)
    }

    @Synchronized fun read(id: String): JSONObject =
        JSONObject(file(id).openRead().use { it.readBytes().toString(Charsets.UTF_8) }).also {
            require(it.getString("scan_session_id") == id) { "Идентификатор в истории не совпадает с файлом" }
        }

    private fun updateIndex(id: String, data: JSONObject) {
        val index = SessionSnapshots.summary(data)
            .put("file_modified", file(id).baseFile.lastModified())
        val indexFile = AtomicFile(File(root, "$id.index"))
        // A missing or unparsable previous index gives null, so no export fields are carried over.
        val previous = runCatching {
            JSONObject(indexFile.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        }.getOrNull()
        // Only markExported sets these fields, and they would be lost if they were not copied
        // forward here.
        listOf("exported_at_ms", "export_action").forEach { field ->
            if (previous?.has(field) == true) index.put(field, previous.get(field))
        }
        write(indexFile, index.toString().toByteArray(Charsets.UTF_8))
    }

    @Synchronized fun list(): List<HistoryEntry> {
        if (!root.exists()) return emptyList()
        return (root.listFiles().orEmpty()
            .map { it.name.removeSuffix(".bak").removeSuffix(".new") }
            .filter { it.endsWith(".json") }
            .map { it.removeSuffix(".json") }
            .filter { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }
            .distinct()
            .map { id ->
                try {
                    val indexFile = AtomicFile(File(root, "$id.index"))
                    val indexed = runCatching {
                        JSONObject(indexFile.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
                    }.getOrNull()
                    // Индекс пересобирается, если файл сессии изменился или осталась резервная копия.
                    val summary = if (indexed?.optLong("file_modified") == file(id).baseFile.lastModified() &&
                        !File(root, "$id.json.bak").exists()
                    ) {
                        indexed
                    } else {
                        // Rebuild the index, then read it back, so the summary matches what was
                        // written to disk.
                        updateIndex(id, read(id))
                        JSONObject(indexFile.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
                    }
                    HistoryEntry(id, summary)
                } catch (error: Exception) {
                    // On any failure the entry has no info and nothing is deleted.
                    HistoryEntry(id, null, "Не удалось прочитать сессию; исходный файл сохранён")
                }
            }
            .sortedByDescending {
                // Entries without info get Long.MAX_VALUE, so unreadable sessions sort first.
                it.info?.optLong("updated_at_ms") ?: Long.MAX_VALUE
            })
    }

    @Synchronized fun markExported(
        id: String,
        action: String,
        now: Long = System.currentTimeMillis()
    ) {
        val indexFile = AtomicFile(File(root, "$id.index"))
        // This throws when no index exists yet, so save or list must run before it.
        val index = JSONObject(indexFile.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        write(
            indexFile,
            index.put("exported_at_ms", now).put("export_action", action)
                .toString().toByteArray(Charsets.UTF_8)
        )
    }

    @Synchronized fun delete(id: String) {
        file(id).delete(); AtomicFile(File(root, "$id.index")).delete()
        // Checks that both the base file and the backup are gone, because AtomicFile.delete
        // removes both.
        check(!file(id).baseFile.exists() && !File(root, "$id.json.bak").exists()) { "Не удалось удалить сессию" }
    }

    /**
     * stream stays null if startWrite throws; failWrite discards the partial write and the error
     * is rethrown.
     */
    private fun write(file: AtomicFile, bytes: ByteArray) {
        var stream: FileOutputStream? = null
        try {
            stream = file.startWrite()
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

}
