/*
 * Checks jobs loaded from a JSON file, and special withdrawal sessions. openJob presses row 8,
 * which asks to open a document, and answers that request with the given text through a registered
 * content uri. A job sets the box capacity, limits the SSCCs and packages the session accepts, and
 * gives the session its name, series and product. A broken job leaves the running session
 * untouched. A special session collects only package codes under one of SpecialPurposes and
 * exports as schema 5.
 */
package ru.rallanor.matrixsweep

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobAndSpecialTest {
    private val listed = listOf(sscc("46012345000000001"), sscc("46012345000000002"))
    private val package1 = "04601234567890SER0000000001"

    private fun MainActivity.openJob(text: String) {
        row(8)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://picker/job.json")
        shadowOf(contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun jobLimitsSsccsAndPackagesAndComesBackAfterRestart() {
        val controller = launch()
        val activity = controller.get()
        activity.openJob(
            """{"job_id": "J-7", "name": "Задание 7", "box_capacity": 2, "ssccs": ["${listed[0]}", "${listed[1]}"],
            "sgtins": ["$package1", "04601234567890SER0000000002", "04601234567890SER0000000003"],
            "series": "S-15", "product_name": "Препарат"}"""
        )
        // The capacity dialog comes up already filled with the job's box_capacity.
        assertEquals("2", dialogInput("capacity").text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Задание 7", "S-15", "Препарат"),
            listOf(activity.identity.jobName, activity.identity.series, activity.identity.product))

        // An SSCC outside the job is refused; listed[1] is then accepted as the box.
        activity.scanText(sscc("46012345000000003"))
        assertTrue(activity.status().endsWith("SSCC не относится к заданию"))
        activity.scanText(listed[1])
        activity.scanText(sgtinCode(4))
        assertTrue(activity.status().endsWith("Упаковка не относится к заданию"))
        // Code 1 is in the job and code 4 is not, so only package1 ends up in the box.
        activity.scanText(sgtinCode(1))
        assertEquals(listOf(package1), activity.session.current.records.map { AggregationSession.sgtin(it.bytes) })

        val stored = activity.history.read(activity.identity.id)
        assertEquals("J-7", stored.getString("job_id"))
        // The whole job, with its 3 package codes, is stored in the snapshot, which is what brings
        // it back after the restart below.
        assertEquals(3, stored.getJSONObject("job").getJSONArray("sgtins").length())
        controller.pause().stop().destroy()
        val restored = launch().get().session
        assertEquals("J-7", restored.job!!.id)
        assertEquals(listed.toSet(), restored.job!!.ssccs)
        assertEquals(1, restored.current.size)
    }

    @Test
    fun malformedJobFileLeavesTheSessionAsItWas() {
        val activity = launch().get()
        activity.scanText(listed[0])
        val before = activity.session
        // Truncated JSON: the session is the same object, and its open box stays.
        activity.openJob("""{"job_id": "J-8", "box_capacity": 2, "ssccs": [""")
        assertSame(before, activity.session)
        assertEquals(listed[0], activity.session.activeSscc)
        assertTrue(activity.status(), activity.status().contains("Не удалось прочитать задание"))
        // 123 is not a valid SSCC. With no valid SSCC the job is refused, even though its package
        // code is valid.
        activity.openJob("""{"job_id": "J-8", "box_capacity": 2, "ssccs": ["123"], "sgtins": ["$package1"]}""")
        assertSame(before, activity.session)
        assertTrue(activity.status().endsWith("В задании нет корректных SSCC или упаковок"))
    }

    @Test
    fun specialSessionWithTwoCodesAndARepeatFinishesAndExportsAsSchemaFive() {
        val activity = launch().get()
        activity.row(9)
        // Item 1 of the purposes is demo_samples, with withdrawal type 12.
        pick(1)
        activity.scanText(sgtinCode(1))
        activity.scanText(sgtinCode(2))
        // The repeat of code 1 is not added, and an SSCC is refused in this kind of session.
        activity.scanText(sgtinCode(1))
        activity.scanText(listed[0])
        assertTrue(activity.status().endsWith("Нужен код потребительской упаковки"))
        activity.row(1)
        activity.scanText(sgtinCode(2))
        // After row 1 and a new scan of code 2, the session holds 2 codes.
        assertEquals(2, activity.specialCodes.size)
        activity.row(6)
        press(AlertDialog.BUTTON_POSITIVE)

        activity.row(2)
        // Item 1 turns the PDF off, so a single JSON file is shared.
        pick(1) // PDF off
        press(AlertDialog.BUTTON_POSITIVE)
        val json = JSONObject(activity.sharedFiles().single().readText())
        assertEquals(5, json.getInt("schema_version"))
        assertEquals(listOf("demo_samples", "12"), listOf(json.getString("purpose"), json.get("withdrawal_type").toString()))
        assertEquals(2, json.getJSONArray("codes").length())
    }
}
