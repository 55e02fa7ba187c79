/*
 * Feeds rendered barcodes through the camera path and checks what reaches the session, and checks
 * the zoom controls. show encodes text with ZXing, paints it as an 8-bit luminance frame with a
 * white border and hands it to ProcessCameraProvider.deliverFrame. It then calls idle, so the
 * decoding and its posted UI work run before the assertions.
 */
package ru.rallanor.matrixsweep

import android.app.AlertDialog
import android.widget.SeekBar
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /** Hands the code, drawn with ZXing's writer on a white margin, to the camera device. */
    private fun MainActivity.show(text: String, format: BarcodeFormat, width: Int, height: Int) {
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        val margin = 16
        val frameWidth = matrix.width + 2 * margin
        val frameHeight = matrix.height + 2 * margin
        // Each index maps to an x and y inside the frame, less the margin. For a matrix 320 wide
        // the frame is 352 wide, and index 5648 (16 × 352 + 16) is the matrix's top-left module.
        val luminance = ByteArray(frameWidth * frameHeight) { index ->
            val x = index % frameWidth - margin
            val y = index / frameWidth - margin
            val black = x in 0 until matrix.width && y in 0 until matrix.height && matrix[x, y]
            // Set modules become black (0) and everything else white; 255 is stored as a byte.
            if (black) 0 else 255.toByte()
        }
        ProcessCameraProvider.deliverFrame(luminance, frameWidth, frameHeight)
        idle()
    }

    @Test
    fun framesWithAnSsccLabelAndAPackageCodeReachTheSession() {
        val activity = launch().get()
        val label = sscc("46012345000000001")
        // ZXing's Code 128 writer turns ñ into FNC1, so the label is GS1-128 carrying AI 00.
        activity.show("ñ00$label", BarcodeFormat.CODE_128, 320, 80)
        assertEquals(label, activity.session.activeSscc)
        activity.show(sgtinCode(7), BarcodeFormat.DATA_MATRIX, 160, 160)
        val record = activity.session.current.records.single()
        assertEquals("DATA_MATRIX", record.format)
        // sgtin drops the 01 and 21 identifiers, leaving GTIN 04601234567890 followed by serial
        // SER0000000007.
        assertEquals("04601234567890SER0000000007", AggregationSession.sgtin(record.bytes))

        // Once finished, no frame is taken.
        activity.row(6)
        press(AlertDialog.BUTTON_POSITIVE)
        val status = activity.status()
        activity.show(sgtinCode(8), BarcodeFormat.DATA_MATRIX, 160, 160)
        // After row 6 finishes the session, a new frame leaves the status unchanged.
        assertEquals(status, activity.status())
    }

    @Test
    fun sliderSetsTheZoomRatioAndTheLabel() {
        val activity = launch().get()
        val slider = activity.window.decorView.findViewWithTag<SeekBar>("zoom")
        // Moving the slider to 50 sets zoom ratio 3.0 and the label 3.0×; the maximum is above 3,
        // so the value is not clipped.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 50, true)
        assertEquals(3f, activity.camera!!.cameraInfo.zoomState.value!!.zoomRatio)
        assertEquals("3.0×", activity.zoomLabel.text.toString())
        assertTrue(activity.camera!!.cameraInfo.zoomState.value!!.maxZoomRatio > 3f)
    }
}
