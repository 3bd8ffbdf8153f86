package io.anyline2.image

import java.util.concurrent.CopyOnWriteArrayList

/** Hands each published frame to its subscribers, one [AnylineImage] per subscriber. */
class ImageProvider {
    /** Receives frames; it owns each image it gets and releases it when done. */
    fun interface ImageListener {
        fun onImage(image: AnylineImage)
    }

    private val listeners = CopyOnWriteArrayList<ImageListener>()

    fun subscribe(listener: ImageListener) {
        listeners.addIfAbsent(listener)
    }

    fun unsubscribe(listener: ImageListener) {
        listeners.remove(listener)
    }

    /**
     * Publishes a frame. Its first w*h bytes are copied once, so the caller may reuse [lum]; the
     * subscribers share the copy read-only.
     */
    fun publish(lum: ByteArray, w: Int, h: Int) {
        if (listeners.isEmpty()) return
        require(w > 0 && h > 0 && lum.size >= w * h) { "buffer does not hold ${w}x$h luminance bytes" }
        val copy = lum.copyOf(w * h)
        for (listener in listeners) listener.onImage(AnylineImage(copy, w, h))
    }

    object Factory {
        /** @return a new provider without subscribers */
        @JvmStatic
        fun getInstance() = ImageProvider()
    }
}
