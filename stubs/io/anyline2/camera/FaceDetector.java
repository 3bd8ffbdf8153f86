// Stands in for the platform's face detector, which can't be had: it reports that detection is not
// available, so results are delivered without a face.
package io.anyline2.camera;

import io.anyline2.image.AnylineImage;

/**
 * Looks for a face in an image and reports to its handler.
 */
public class FaceDetector {

    /** Receives the outcome of one detection. */
    public interface FaceDetectionResultHandler {
        void onSuccess(AnylineImage faceImage);

        void onFailure(String errorMessage);
    }

    private final FaceDetectionResultHandler handler;

    public FaceDetector(FaceDetectionResultHandler handler) {
        this.handler = handler;
    }

    /** Reports failure at once: no face detector is available. */
    public void startFaceDetection(AnylineImage image) {
        handler.onFailure("face detection is not available");
    }
}
