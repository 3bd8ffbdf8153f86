@file:Suppress("DEPRECATION")

package io.anyline2.camera

import android.hardware.Camera

/**
 * The camera preferences that [CameraView] applies when it opens the camera: the preview and
 * picture sizes are matched to the closest supported ones, the zoom to the nearest supported ratio
 * (a maximum of 1x or less, as the defaults, caps nothing), the lens facing picks the camera (then
 * the fallbacks).
 */
class CameraConfig {
    var previewSize = CameraSize(1280, 720)
    var highResolutionPictureSize = CameraSize(1920, 1080)
    var zoomGestureEnabled = false
    var zoomRatio = 1.0
    var maxZoomRatio = 1.0
    var focalLength = 0.0
    var maxFocalLength = 0.0
    var lensFacing = Camera.CameraInfo.CAMERA_FACING_BACK
    var fallbackLensFacings: List<Int> = emptyList()
}
