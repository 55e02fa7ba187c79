/*
 * Checks the first screen after launch, and sharing a file through the app's FileProvider. The
 * menu has 12 rows, and before any scan only rows 7 to 11 are enabled. A double tap on the title
 * opens the about dialog with the version and the installation id.
 */
package ru.rallanor.matrixsweep

import android.view.MotionEvent
import android.widget.ListView
import android.widget.SeekBar
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun screenOpensAndDoubleTapOnTitleShowsAbout() {
        val activity = launch().get()
        val root = activity.window.decorView
        val menu = root.findViewWithTag<ListView>("menu")
        assertEquals(12, menu.adapter.count)
        assertEquals("История сессий", menu.adapter.getItem(11))
        assertTrue(root.findViewWithTag<android.view.View>("preview") != null && root.findViewWithTag<SeekBar>("zoom") != null)
        assertEquals("1.0×", activity.zoomLabel.text.toString())
        assertTrue(activity.status(), activity.status().startsWith("Считайте SSCC короба"))
        // Nothing to close, correct or export yet; a new grouping and the history always work.
        assertEquals(listOf(false, false, false, false, false, false, false, true, true, true, true, true),
            (0..11).map { jobMenuItemEnabled(activity, it) })

        val title = root.findViewWithTag<MainActivity.AboutTitleView>("title")
        // Two taps 100 ms apart, each a down followed by an up 10 ms later; the second tap's down
        // time is 100.
        listOf(0L to MotionEvent.ACTION_DOWN, 10L to MotionEvent.ACTION_UP, 100L to MotionEvent.ACTION_DOWN, 110L to MotionEvent.ACTION_UP)
            .forEach { (time, action) -> title.dispatchTouchEvent(MotionEvent.obtain(if (time < 100) 0 else 100, time, action, 5f, 5f, 0)) }
        val about = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        val text = org.robolectric.Shadows.shadowOf(about).message.toString()
        // The installation id is a 36-character UUID.
        assertTrue(text, text.contains("1.7.0 (9)") && Regex("ID установки: [0-9a-f-]{36}").containsMatchIn(text))
    }

    @Test
    fun fileProviderSharesAnExportFile() {
        val activity = launch().get()
        val file = ExportFiles.create(activity.cacheDir, "report.json", "{}")
        // The authority has to match the app's FileProvider declaration; the file lies in the
        // cache, where ExportFiles writes it.
        val uri = FileProvider.getUriForFile(activity, "ru.rallanor.matrixsweep.exports", file)
        assertEquals("content", uri.scheme)
        assertEquals("ru.rallanor.matrixsweep.exports", uri.authority)
        assertTrue(uri.path!!.endsWith("/report.json"))
    }
}
