package io.anyline2.camera

/** A camera image size in pixels (sensor orientation, width usually the longer side). */
data class CameraSize(val width: Int, val height: Int)
