/*
 * Checks that a session outlives the activity, and how SessionHistory, SessionIdentity and
 * SessionSnapshots store it. MainActivity saves the session as it changes, a new launch reads it
 * back, and history.read(id) returns the stored JSON. SessionHistory keeps one JSON file per
 * session id in its folder and lists the sessions through an index that follows changes to those
 * files. SessionSnapshots.annotate writes an identity into a snapshot, and identity reads it back,
 * filling the gaps of older snapshots from its arguments.
 */
package ru.rallanor.matrixsweep

import android.app.AlertDialog
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutosaveTest {
    private val box1 = sscc("46012345000000001")

    @Test
    fun nextStartRestoresAnOpenBoxOnItsSecondLayerWithItsOverflow() {
        val first = launch()
        val activity = first.get()
        // 2 codes per layer. Codes 1 and 2 fill the first layer, which row 4 closes, and codes 3
        // to 5 overfill the second layer. The saved state therefore has one closed layer, an
        // overflow and 5 codes.
        activity.newAggregation(4, 2)
        activity.scanText(box1)
        activity.scanText(sgtinCode(1))
        activity.scanText(sgtinCode(2))
        activity.row(4)
        activity.row(5)
        (3..5).forEach { activity.scanText(sgtinCode(it)) }
        val id = activity.identity.id
        // Destroying this activity and launching a new one makes the state come from the saved
        // copy only.
        first.pause().stop().destroy()

        val restored = launch().get().session
        assertEquals(id, restored.sessionId)
        assertEquals(box1, restored.activeSscc)
        assertEquals(1, restored.closedLayerCount)
        assertTrue(restored.overflowed)
        assertEquals((1..5).map(::sgtinCode), restored.current.records.map { it.text })
        assertEquals(2, restored.layerCount)
        assertTrue(restored.started)
    }

    @Test
    fun operatorChangeIsStoredAndAFinishedSessionKeepsItsOperatorsAndTheNextStartsWithThem() {
        val activity = launch().get()
        activity.scanText(box1)
        // Row 10 opens the operator dialog; the name is stored with its outer and repeated spaces
        // collapsed to single spaces.
        activity.row(10)
        dialogInput("operator").setText("  Иван   Петров ")
        press(AlertDialog.BUTTON_POSITIVE)
        val stored = activity.history.read(activity.identity.id)
        assertEquals("Иван Петров", stored.getJSONArray("operator_history").getJSONObject(0).getString("operator_name"))

        activity.scanText(sgtinCode(1))
        activity.row(6)
        press(AlertDialog.BUTTON_POSITIVE)
        // Once the session is finished, the operator can no longer be changed and the stored
        // history keeps its single entry.
        assertFalse(jobMenuItemEnabled(activity, 10))
        assertFalse(activity.identity.changeOperator("Сидоров"))
        assertEquals(1, activity.history.read(activity.identity.id).getJSONArray("operator_history").length())

        // The next session keeps the operator at the phone.
        activity.newAggregation(2, 1)
        activity.scanText(sscc("46012345000000002"))
        assertEquals("Иван Петров", activity.history.read(activity.identity.id).getString("operator_name"))
    }

    /**
     * The least a snapshot needs here to be saved and listed; updated_at_ms is fixed at 5.
     */
    private fun snapshot(id: String, name: String, completed: Boolean = false) = JSONObject()
        .put("scan_session_id", id).put("session_kind", "aggregation").put("session_completed", completed)
        .put("session_name", name).put("boxes", JSONArray()).put("updated_at_ms", 5L)

    @Test
    fun historyRebuildsItsIndexKeepsExportMarksAndNeverOverwritesAFinishedSession() {
        val root = Files.createTempDirectory("history").toFile()
        val history = SessionHistory(root)
        val id = "0b7c7a4e-8a4f-4d3e-9a57-1f1d2c3b4a59"
        history.save(snapshot(id, "Первая"))
        // The export mark is kept through a later save of the same session.
        history.markExported(id, "saved")
        history.save(snapshot(id, "Вторая"))
        assertEquals("saved", history.list().single().info!!.getString("export_action"))

        val file = File(root, "$id.json")
        file.writeText(snapshot(id, "Изменена вне приложения").toString())
        // The file's time is moved 10 s ahead, so the history sees it as changed and reads it
        // again instead of using its index.
        file.setLastModified(file.lastModified() + 10_000)
        assertEquals("Изменена вне приложения", history.list().single().info!!.getString("name"))

        history.save(snapshot(id, "Завершена", completed = true))
        // After a completed snapshot is saved, later saves of the same id leave it as it is.
        history.save(snapshot(id, "Позже"))
        assertEquals("Завершена", history.read(id).getString("session_name"))
    }

    @Test
    fun identitySurvivesAnnotateAndReadBack() {
        val identity = SessionIdentity("0b7c7a4e-8a4f-4d3e-9a57-1f1d2c3b4a59", "device", "Pixel", 10L, title = "Смена 1",
            series = "S1", product = "Препарат", jobName = "Задание")
        identity.changeOperator("Иванов", 20L)
        identity.changeOperator("Петров", 30L)
        // touch with completed sets both updatedAt and completedAt to 40.
        identity.touch(completed = true, at = 40L)
        val data = SessionSnapshots.annotate(JSONObject().put("session_completed", true), identity)
        // The "other" fallbacks are not used, because the device fields were written by annotate.
        val read = SessionSnapshots.identity(data, "other", "other")
        assertEquals(listOf(identity.id, "device", "Pixel", "Смена 1", "S1", "Препарат", "Задание"),
            listOf(read.id, read.deviceId, read.deviceName, read.title, read.series, read.product, read.jobName))
        assertEquals(listOf(10L, 40L, 40L), listOf(read.createdAt, read.updatedAt, read.completedAt))
        assertEquals(identity.operatorHistory, read.operatorHistory)

        // An older snapshot: no device, only the operator's name, not completed.
        val old = SessionSnapshots.identity(
            JSONObject().put("scan_session_id", identity.id).put("operator_name", "Иванов").put("created_at_ms", 7L)
                .put("completed_at_ms", 9L),
            "this", "Phone"
        )
        assertEquals(listOf("this", "Phone"), listOf(old.deviceId, old.deviceName))
        // With no operator history, the single operator name is dated by created_at_ms.
        assertEquals(listOf(OperatorChange("Иванов", 7L)), old.operatorHistory)
        // Without session_completed, completed_at_ms is not taken.
        assertNull(old.completedAt)
    }
}
