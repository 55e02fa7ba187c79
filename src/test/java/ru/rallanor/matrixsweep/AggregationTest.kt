/*
 * Checks box aggregation in two ways: through MainActivity, driven as an operator would drive it
 * by the Screens helpers, and directly on an AggregationSession built by session(). The activity
 * tests feed text through scanText, pick menu rows by position and answer dialogs, then read
 * activity.session and the status line. The unit tests call startBox, add, closeLayer,
 * startNextLayer, undo, restartBox and closeBox in the order a box goes through them. A box's
 * capacity is split evenly over its layers, so capacity 4 in 2 layers takes 2 codes per layer.
 */
package ru.rallanor.matrixsweep

import android.app.AlertDialog
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AggregationTest {
    /**
     * By the sscc helper, box1 ends in check digit 2 (its 17 digits weigh 48) and box2 ends in 9
     * (they weigh 51).
     */
    private val box1 = sscc("46012345000000001")
    private val box2 = sscc("46012345000000002")

    @Test
    fun boxOfFourCodesInTwoLayersFromSsccToClosed() {
        val activity = launch().get()
        // Row 7 opens the new-aggregation dialog, whose summary line follows the fields as they
        // change.
        activity.row(7)
        // With 3 layers, the summary reports that the capacity in the field does not split evenly.
        dialogInput("layers").setText("3")
        val summary = dialog().window!!.decorView.findViewWithTag<TextView>("layer_summary")
        assertEquals("Количество пачек в коробе должно делиться на число слоёв без остатка", summary.text.toString())
        dialogInput("capacity").setText("4")
        dialogInput("layers").setText("2")
        // 4 codes in 2 layers gives 2 codes per layer.
        assertEquals("Слоёв: 2, по 2 пачек в слое", summary.text.toString())
        press(AlertDialog.BUTTON_POSITIVE)

        // The label arrives with the GS1-128 symbology prefix ]C1 and application identifier 00,
        // and the session keeps only the bare SSCC.
        activity.scanText("]C100$box1")
        assertEquals(box1, activity.session.activeSscc)
        activity.scanText(sgtinCode(1))
        // A package scanned twice is counted once, and the status reports the repeat.
        activity.scanText(sgtinCode(1))
        assertTrue(activity.status().contains("Повтор"))
        activity.scanText(sgtinCode(2))
        assertTrue(activity.status(), activity.status().contains("Слой 1 из 2: 2 / 2"))
        // With layer 1 at 2 of 2, closing the layer (row 4) is offered, but closing the box (row
        // 0) is not, because the box holds only half its capacity.
        assertTrue(jobMenuItemEnabled(activity, 4))
        assertFalse(jobMenuItemEnabled(activity, 0))
        activity.row(4)
        // Between layers a package is refused until row 5 starts the next layer, so code 3 is not
        // stored here and is scanned again after row 5.
        activity.scanText(sgtinCode(3))
        assertTrue(activity.status().contains("Слой закрыт. Нажмите «Начать следующий слой»"))
        activity.row(5)
        activity.scanText(sgtinCode(3))
        activity.scanText(sgtinCode(4))
        // With the last layer full, the box can be closed; row 0 closes it and clears activeSscc.
        assertTrue(jobMenuItemEnabled(activity, 0))
        activity.row(0)

        val box = activity.session.boxes.single()
        assertEquals(box1, box.sscc)
        assertEquals((1..4).map(::sgtinCode), box.codes.map { it.text })
        assertNull(activity.session.activeSscc)
        // Once a closed box exists, rows 2 and 3 are enabled.
        assertTrue(jobMenuItemEnabled(activity, 2) && jobMenuItemEnabled(activity, 3))
        activity.row(3)
        // Row 3 lists the boxes as number, SSCC and count; picking one shows its 4 codes.
        assertEquals("1. $box1 • 4 пачек", dialog().listView.adapter.getItem(0))
        pick(0)
        assertEquals(4, dialog().listView.adapter.count)
    }

    @Test
    fun finishedSessionKeepsTheLastBoxAsPartial() {
        val activity = launch().get()
        // Here each layer holds 2 codes. The second box gets only code 3 before row 6 and its
        // confirmation finish the session, so that box is kept as partial and the full first box
        // is not.
        activity.newAggregation(2, 1)
        activity.scanText(box1)
        activity.scanText(sgtinCode(1))
        activity.scanText(sgtinCode(2))
        activity.row(0)
        activity.scanText(box2)
        activity.scanText(sgtinCode(3))
        activity.row(6)
        press(AlertDialog.BUTTON_POSITIVE)

        assertTrue(activity.session.completed)
        assertEquals(listOf(false, true), activity.session.boxes.map { it.partial })
        assertTrue(activity.status().startsWith("Сессия завершена"))
        // A finished session no longer accepts codes.
        assertFalse(activity.actions.canScanCodes)
    }

    @Test
    fun overScanInALayerIsRefusedUntilTheLayerIsRescanned() {
        val activity = launch().get()
        // 2 codes per layer: the third code goes over the layer and is still stored, which sets
        // overflowed; the fourth is refused, so the count stays at 3.
        activity.newAggregation(4, 2)
        activity.scanText(box1)
        (1..3).forEach { activity.scanText(sgtinCode(it)) }
        assertTrue(activity.session.overflowed)
        activity.scanText(sgtinCode(4))
        assertTrue(activity.status().contains("Превышено количество в слое. Пересканируйте текущий слой"))
        assertEquals(3, activity.session.current.size)

        // Row 1 opens the correction dialog. Item 1 rescans the current layer and drops all its
        // codes, which here is the whole box because no layer has been closed.
        activity.row(1)
        pick(1)
        assertFalse(activity.session.overflowed)
        assertEquals(0, activity.session.current.size)
        activity.scanText(sgtinCode(3))
        assertEquals(1, activity.session.currentLayerSize)
    }

    /**
     * Builds a session without an activity and starts it standalone with the given layout.
     */
    private fun session(capacity: Int, layers: Int = 1) =
        AggregationSession(ScanSession()).apply { startStandalone(capacity, layers) }

    /**
     * A DATA_MATRIX record whose bytes and text both hold the GS1 package code for the serial.
     */
    private fun code(serial: Int) = ScanRecord("DATA_MATRIX", sgtinCode(serial).toByteArray(), sgtinCode(serial), 0)

    @Test
    fun layerArithmeticAndBoundaries() {
        // 6 codes in 3 layers gives 2 codes per layer.
        val session = session(6, 3)
        session.startBox(box1)
        session.add(code(1))
        // A layer with 1 of its 2 codes cannot be closed.
        assertThrows(IllegalArgumentException::class.java) { session.closeLayer() }
        session.add(code(2))
        session.closeLayer()
        assertEquals(ScanPhase.LAYER_WAITING, session.phase)
        // While the session waits for the next layer, undo is refused.
        assertThrows(IllegalArgumentException::class.java) { session.undo() }
        session.startNextLayer()
        session.undo() // nothing of the closed layer is removed
        assertEquals(2, session.current.size)
        // After a layer has been closed, the box can no longer be restarted.
        assertThrows(IllegalArgumentException::class.java) { session.restartBox() }
        session.add(code(3)); session.add(code(4)); session.closeLayer(); session.startNextLayer()
        session.add(code(5)); session.add(code(6))
        assertEquals(3, session.layerNumber)
        // On the last layer, closing the layer is not offered; the full box is closed instead.
        assertFalse(session.canCloseLayer)
        assertTrue(session.canClose)
        // Both layouts are refused: 1501 codes in a box, and 4 codes in 5 layers.
        assertThrows(IllegalArgumentException::class.java) { AggregationSession.validateLayout(1501, 1) }
        assertThrows(IllegalArgumentException::class.java) { AggregationSession.validateLayout(4, 5) }
    }

    @Test
    fun sgtinsAreFreedByUndoAndRestartButNotSharedBetweenBoxes() {
        val session = session(2)
        session.startBox(box1)
        session.add(code(1))
        session.undo()
        // Undo freed code 1, so it is accepted again; restartBox frees it the same way.
        assertTrue(session.add(code(1)))
        session.restartBox()
        session.startBox(box1)
        assertTrue(session.add(code(1)))
        session.add(code(2))
        session.closeBox(1L)
        session.startBox(box2)
        // Codes in a closed box stay taken. Code 1 cannot join box2, box1 cannot be started again,
        // and a text that is not a GS1 package code is refused.
        assertEquals("Упаковка уже включена в другой короб",
            assertThrows(IllegalArgumentException::class.java) { session.add(code(1)) }.message)
        assertThrows(IllegalArgumentException::class.java) { session.startBox(box1) }
        assertThrows(IllegalArgumentException::class.java) {
            session.add(ScanRecord("CODE_128", "ABC".toByteArray(), "ABC", 0))
        }
    }

    @Test
    fun ssccCheckDigitAndNormalisation() {
        assertTrue(AggregationSession.validSscc(box1))
        // Raising the last digit by one, from 2 to 3, breaks the check digit.
        assertFalse(AggregationSession.validSscc(box1.dropLast(1) + ((box1.last() - '0' + 1) % 10)))
        // The bracketed AI (00), the ]C1 and ]d2 prefixes and the outer spaces are all removed;
        // with 01 instead of 00 the text is not an SSCC, and the result is null.
        assertEquals(box1, AggregationSession.normalizeSscc("(00)$box1"))
        assertEquals(box1, AggregationSession.normalizeSscc(" ]C100$box1 "))
        assertEquals(box1, AggregationSession.normalizeSscc("]d200$box1"))
        assertNull(AggregationSession.normalizeSscc("01$box1"))
    }

    @Test
    fun restoreRefusesInconsistentState() {
        val session = session(4, 2)
        // At 2 codes per layer, one closed layer needs 2 codes, so restoring the box with only 1
        // code is refused.
        assertThrows(IllegalArgumentException::class.java) {
            session.restoreActiveBox(box1, listOf(code(1)), closedLayers = 1, waiting = true)
        }
        val other = session(2)
        other.restoreClosed(AggregatedBox(box1, listOf(code(1)), 1L, partial = true))
        other.restoreClosed(AggregatedBox(box2, listOf(code(2), code(3)), 2L))
        // The restored boxes are a partial box followed by a full one, and marking that session
        // completed is refused.
        assertThrows(IllegalArgumentException::class.java) { other.restoreCompletion(true) }
        assertThrows(IllegalArgumentException::class.java) {
            // A box that holds its full capacity of 2 cannot be restored as partial.
            session(2).restoreClosed(AggregatedBox(box1, listOf(code(1), code(2)), 1L, partial = true))
        }
    }
}
