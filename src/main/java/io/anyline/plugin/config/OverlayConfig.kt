package io.anyline.plugin.config

/** Where an app's overlay view sits on its barcode: the anchor point plus an offset in view px. */
class OverlayConfig @JvmOverloads constructor(
    val anchor: Anchor = Anchor.CENTER,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
) {
    enum class Anchor { TOP_CENTER, CENTER, BOTTOM_CENTER }
}
