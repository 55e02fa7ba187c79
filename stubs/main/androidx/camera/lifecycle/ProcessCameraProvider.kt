/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which no served
 * registry has, together with the one camera device this machine lacks. No frame comes by itself:
 * deliverFrame is the device's entry, and hands a luminance frame to every bound analyzer.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Passes each frame given to deliverFrame to the analyzers of the most recent bind and returns a
 * made-up camera whose zoom tops out at 8; unlike CameraX, bindToLifecycle ignores the lifecycle
 * owner and the camera selector.
 */
class ProcessCameraProvider private constructor() {
    private var analyses = emptyList<ImageAnalysis>()

    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ): Camera {
        analyses = useCases.filterIsInstance<ImageAnalysis>()
        return Device(maxZoomRatio = 8f)
    }

    private class Zoom(override val zoomRatio: Float, override val maxZoomRatio: Float) : ZoomState

    private class Device(maxZoomRatio: Float) : Camera, CameraControl, CameraInfo {
        private val zoom = MutableLiveData<ZoomState>(Zoom(1f, maxZoomRatio))
        override val cameraControl: CameraControl get() = this
        override val cameraInfo: CameraInfo get() = this
        override val zoomState: LiveData<ZoomState> get() = zoom

        override fun setZoomRatio(ratio: Float) {
            val max = zoom.value!!.maxZoomRatio
            // Clamps an out-of-range ratio, where CameraX fails the zoom request instead.
            zoom.value = Zoom(ratio.coerceIn(1f, max), max)
        }
    }

    private class Frame(
        override val width: Int,
        override val height: Int,
        luminance: ByteArray
    ) : ImageProxy, ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(luminance.copyOf()).asReadOnlyBuffer()
        override val rowStride: Int get() = width
        /**
         * Only one luminance plane, where CameraX's default YUV_420_888 frames carry three.
         */
        override val planes: Array<ImageProxy.PlaneProxy> get() = arrayOf(this)
        override fun close() = Unit
    }

    /** Already done: the provider is ready at once. */
    private class Ready<T>(private val value: T) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get(): T = value
        override fun get(timeout: Long, unit: TimeUnit): T = value
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Ready(instance)

        /** The device entry: one frame of width × height luminance bytes, row after row. */
        @JvmStatic
        fun deliverFrame(luminance: ByteArray, width: Int, height: Int) {
            require(luminance.size == width * height) { "frame size" }
            instance.analyses.forEach { analysis ->
                val analyzer = analysis.analyzer ?: return@forEach
                analysis.executor!!.execute { analyzer.analyze(Frame(width, height, luminance)) }
            }
        }
    }
}
