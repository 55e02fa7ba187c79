/*
 * Checks exporting finished sessions and the session history through MainActivity, and also
 * ExportFiles and SessionExport on their own. finishedSession runs a one-box session to its end,
 * and historyRow taps a history row by its place in history.list(). An export either goes out as a
 * share intent, read back with sharedFiles, or as a document the system picker asks for. Either
 * way the session is marked in the history with its export_action. ExportFiles writes under
 * shared-exports in the cache and removes stale folders there when it creates a file.
 */
package ru.rallanor.matrixsweep

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.ListView
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryExportTest {
    /** One box of two packages, closed, then the session finished; returns its id. */
    private fun MainActivity.finishedSession(box: String, first: Int): String {
        newAggregation(2, 1)
        scanText(sscc(box))
        scanText(sgtinCode(first))
        scanText(sgtinCode(first + 1))
        // Row 0 closes the full box before row 6 finishes the session, so the box is not partial.
        row(0)
        row(6)
        press(AlertDialog.BUTTON_POSITIVE)
        return identity.id
    }

    /** Taps the session's row in the history dialog; the rows follow history.list(). */
    private fun MainActivity.historyRow(id: String) {
        val list = dialog().window!!.decorView.findViewWithTag<ListView>("session_history_list")
        val position = history.list().map { it.id }.indexOf(id)
        list.performItemClick(null, position, 0)
        idle()
    }

    @Test
    fun finishedSessionIsSharedAsJsonAndPdfAndMarkedExported() {
        val activity = launch().get()
        val id = activity.finishedSession("46012345000000001", 1)
        // Row 2 opens the export dialog; accepting its defaults shares both a JSON file and a PDF.
        activity.row(2)
        press(AlertDialog.BUTTON_POSITIVE)
        val files = activity.sharedFiles()
        assertEquals(listOf("json", "pdf"), files.map { it.extension })
        // A session with boxes is written as schema version 4, and the PDF starts with its %PDF
        // signature.
        assertEquals(4, JSONObject(files[0].readText()).getInt("schema_version"))
        assertEquals("%PDF", files[1].readBytes().copyOf(4).toString(Charsets.ISO_8859_1))
        assertEquals("shared", activity.history.list().single { it.id == id }.info!!.getString("export_action"))
    }

    @Test
    fun twoSessionsFromTheHistoryAreSavedAsOneZipEvenAfterTheDeviceTurns() {
        val controller = launch()
        var activity = controller.get()
        val ids = listOf(activity.finishedSession("46012345000000001", 1), activity.finishedSession("46012345000000002", 3))
        // Row 11 opens the history, and idle lets its list load on the worker.
        activity.row(11)
        activity.idle()
        // Selection mode lets the rows mark sessions, and Выгрузить opens the export options.
        tap("Выбрать")
        ids.forEach { activity.historyRow(it) }
        tap("Выгрузить")
        pick(1) // JSON only
        // The neutral button saves instead of sharing, which asks the picker for a zip document.
        press(AlertDialog.BUTTON_NEUTRAL)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("application/zip", request.intent.type)
        // The picker's result comes to the activity that a turn of the device made anew.
        activity = controller.recreate().get()
        val uri = Uri.parse("content://documents/sessions.zip")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, saved)
        // The zip is written to the stream registered for the picked uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))

        val names = ZipInputStream(saved.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        // Each entry name carries the session id between its first and second underscore, as in
        // DMatrixSweep_id_time.json.
        assertEquals(ids.sorted(), names.map { it.split('_')[1] }.sorted())
        assertTrue(activity.history.list().all { it.info!!.getString("export_action") == "saved" })
    }

    @Test
    fun historyContinuesOneSessionAndDeletesTheCurrentOne() {
        val activity = launch().get()
        // A scanned box is enough for the first session to be in the history before newAggregation
        // starts the second one.
        activity.scanText(sscc("46012345000000001"))
        val first = activity.identity.id
        activity.newAggregation(10, 1)
        activity.scanText(sscc("46012345000000002"))
        val second = activity.identity.id

        activity.row(11)
        activity.idle()
        activity.historyRow(first)
        // Continuing brings back the first session's identity and its open box.
        tap("Продолжить сессию")
        assertEquals(first, activity.identity.id)
        assertEquals(sscc("46012345000000001"), activity.session.activeSscc)

        activity.row(11)
        activity.idle()
        activity.historyRow(first)
        // After confirmation, the current session is deleted: only the second is left in the
        // history, and the screen moves to a new session that has not started.
        tap("Удалить сессию")
        press(AlertDialog.BUTTON_POSITIVE)
        activity.idle()
        assertEquals(listOf(second), activity.history.list().map { it.id })
        assertFalse(activity.identity.id == first)
        assertNull(activity.session.activeSscc)
        assertFalse(activity.session.started)
    }

    @Test
    fun exportNamesAndTheSevenDayCleanup() {
        val cache = Files.createTempDirectory("cache").toFile()
        // Refused names: one with a path, one with two dots, and one with an extension that is not
        // accepted.
        listOf("../x.json", "a.b.json", "report.exe").forEach { name ->
            assertThrows(IllegalArgumentException::class.java) { ExportFiles.create(cache, name, "x") }
        }
        val root = File(cache, "shared-exports")
        val old = File(root, UUID.randomUUID().toString()).apply { mkdirs(); File(this, "a.json").writeText("{}") }
        val recent = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
        val foreign = File(root, "keep").apply { mkdirs() }
        val now = 1_000_000_000_000L
        // 604 800 000 ms is seven days. The old folder is 1 ms past that age and the recent one is
        // 1 s short of it.
        old.setLastModified(now - 604_800_001L)
        recent.setLastModified(now - 604_799_000L)
        // The foreign folder is just as old, but its name is not a UUID, so it is kept.
        foreign.setLastModified(now - 604_800_001L)
        // Creating a file is what runs the cleanup.
        ExportFiles.create(cache, "b.json", "{}", now)
        assertEquals(listOf(false, true, true), listOf(old, recent, foreign).map { it.exists() })

        val data = JSONObject().put("scan_session_id", "abc").put("updated_at_ms", 42L)
            .put("session_kind", "special").put("session_completed", true).put("purpose", "demo_samples")
            .put("withdrawal_type", 12).put("codes", org.json.JSONArray().put(JSONObject()
                .put("format", "DATA_MATRIX").put("bytes_base64", "QQ==").put("text", "A").put("scanned_at_ms", 1L)))
        // Names are built from the session id and updated_at_ms; detailed adds _full to the PDF's
        // name.
        assertEquals(listOf("DMatrixSweep_abc_42.json", "DMatrixSweep_abc_42_full.pdf"),
            SessionExport.build(data, json = true, pdf = true, detailed = true).map { it.name })
        val same = File(Files.createTempDirectory("zip").toFile(), "a.json").apply { writeText("{}") }
        assertThrows(IllegalArgumentException::class.java) {
            // The same file name twice in one zip is refused.
            SessionExport.zipFiles(listOf(same, same), ByteArrayOutputStream())
        }
    }

    @Test
    fun historyListsABrokenFileWithoutASummary() {
        val root = Files.createTempDirectory("history").toFile()
        val history = SessionHistory(root)
        val good = UUID.randomUUID().toString()
        history.save(JSONObject().put("scan_session_id", good).put("session_kind", "aggregation").put("updated_at_ms", 5L))
        val broken = UUID.randomUUID().toString()
        // A file that is not valid JSON is still listed by its file name, with no info and with an
        // error text.
        File(root, "$broken.json").writeText("{not json")
        val entries = history.list()
        assertEquals(listOf(broken, good), entries.map { it.id })
        assertNull(entries[0].info)
        assertEquals("Не удалось прочитать сессию; исходный файл сохранён", entries[0].error)
        assertEquals(good, entries[1].info!!.getString("id"))
    }
}
