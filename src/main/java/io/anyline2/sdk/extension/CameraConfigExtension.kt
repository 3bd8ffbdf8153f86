package io.anyline2.sdk.extension

import android.hardware.Camera
import io.anyline.plugin.config.CameraConfig

// Camera values with their defaults applied, in the form io.anyline2.camera.CameraConfig takes.

/** Height of a "<height>p" resolution ("1080p"), or [default] when absent. */
private fun resolutionHeight(resolution: String?, default: Int): Int =
    resolution?.let {
        it.trim().lowercase().removeSuffix("p").toIntOrNull()
            ?: throw IllegalArgumentException("Unknown resolution '$it'")
    } ?: default

private fun widthFor16by9(height: Int) = height * 16 / 9

fun preferredPreviewHeight(c: CameraConfig): Int = resolutionHeight(c.captureResolution, 720)

fun preferredPreviewWidth(c: CameraConfig): Int = widthFor16by9(preferredPreviewHeight(c))

fun preferredPictureHeight(c: CameraConfig): Int = resolutionHeight(c.pictureResolution, 1080)

fun preferredPictureWidth(c: CameraConfig): Int = widthFor16by9(preferredPictureHeight(c))

fun isZoomGestureEnabled(c: CameraConfig): Boolean = c.zoomGesture ?: false

fun zoomRatio(c: CameraConfig): Double = c.zoomRatio ?: 1.0

fun maxZoomRatio(c: CameraConfig): Double = c.maxZoomRatio ?: 1.0

/** Focal length; 0 leaves the camera's own. */
fun focalLength(c: CameraConfig): Double = c.focalLength ?: 0.0

fun maxFocalLength(c: CameraConfig): Double = c.maxFocalLength ?: 0.0

private fun lensFacing(camera: String): Int = when (camera.uppercase()) {
    "BACK" -> Camera.CameraInfo.CAMERA_FACING_BACK
    "FRONT" -> Camera.CameraInfo.CAMERA_FACING_FRONT
    else -> throw IllegalArgumentException("Unknown camera '$camera'")
}

/** Camera.CameraInfo facing of defaultCamera; the back camera when absent. */
fun defaultLensFacing(c: CameraConfig): Int = c.defaultCamera?.let(::lensFacing) ?: Camera.CameraInfo.CAMERA_FACING_BACK

/** Facings to try, in order, when the default camera can't be opened. */
fun fallbackLensFacings(c: CameraConfig): List<Int> = c.fallbackCameras.map(::lensFacing)
