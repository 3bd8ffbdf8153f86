package io.anyline2.viewplugin.ar

import io.anyline2.BarcodeResult
import io.anyline2.ScanResult
import io.anyline2.model.ALPoint

/** A barcode in sight: its value, format name and corner points in frame coordinates. */
data class VisibleBarcode(val value: String, val format: String, val corners: List<ALPoint>) {

    companion object {
        /** The barcodes of [barcodeResult], or of the result's own barcode result when it is null. */
        @JvmStatic
        fun fromBarcodeResult(scanResult: ScanResult, barcodeResult: BarcodeResult?): List<VisibleBarcode> =
            (barcodeResult ?: scanResult.pluginResult.barcodeResult)?.barcodes.orEmpty()
                .map { VisibleBarcode(it.value, it.format, it.coordinates) }
    }
}
