package io.anyline2

/** Library-wide settings. */
object AnylineSdk {
    /** Folder inside the app's assets that holds the model files; empty for the assets' root. */
    var assetPathPrefix: String = ""
}
