package io.anyline2.view

import io.anyline2.model.ALPoint

object ScanViewUtil {

    /** Turns a flat list x1, y1, x2, y2, ... into points; a trailing odd value is ignored. */
    @JvmStatic
    fun objectToOutline(outline: ArrayList<Int>): List<ALPoint> =
        outline.chunked(2).filter { it.size == 2 }.map { ALPoint(it[0], it[1]) }
}
