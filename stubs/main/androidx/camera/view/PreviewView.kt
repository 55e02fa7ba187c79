/*
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no served registry has.
 * The camera device is not here, so the view stays dark.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    /**
     * This provider never receives frames.
     */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}
