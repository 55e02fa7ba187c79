/*
 * Maps the user's drags on a seek bar to camera zoom and shows the chosen ratio.
 */
package ru.rallanor.matrixsweep

import android.widget.SeekBar
import java.util.Locale

internal class StartCameraSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val maxZoom = activity.camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1f
        // Linear from 1x at progress 0 to the max ratio, capped at 5x, at 100; for example, max 8
        // and progress 50 give 3.0.
        val ratio = (maxZoom.coerceAtMost(5f) - 1f) * progress / 100f + 1f
        activity.camera?.cameraControl?.setZoomRatio(ratio)
        activity.zoomLabel.text = String.format(Locale.US, "%.1f×", ratio)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
