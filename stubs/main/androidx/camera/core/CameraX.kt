/*
 * Stand-in for CameraX's core classes (androidx.camera:camera-core), which no served registry has.
 * Only the members that MainActivity and StartCameraSeekListener call are here; the camera device
 * itself is ProcessCameraProvider's stand-in device.
 */
package androidx.camera.core

import androidx.lifecycle.LiveData
import java.nio.ByteBuffer
import java.util.concurrent.Executor

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    /** Keeps the ratio within 1 and the camera's maximum. */
    fun setZoomRatio(ratio: Float)
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
}

interface ZoomState {
    val zoomRatio: Float
    val maxZoomRatio: Float
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    private var provider: SurfaceProvider? = null

    /**
     * Only stores the provider; unlike CameraX, no frame is ever streamed to it.
     */
    fun setSurfaceProvider(provider: SurfaceProvider) {
        this.provider = provider
    }

    /** Where the preview's frames are shown. */
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    var executor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

/** One camera frame; planes[0] is its luminance (Y) plane. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
