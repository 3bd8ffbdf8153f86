package io.anyline2;

import io.anyline2.core.ROI;
import io.anyline2.model.ALRect;

/**
 * Maps a rect given by its edges to the engine's region of interest (corner and size); null stays
 * null.
 */
public final class ALRectToROIMapper implements Mapper<ALRect, ROI> {
    private static final ALRectToROIMapper INSTANCE = new ALRectToROIMapper();

    private ALRectToROIMapper() {
    }

    public static ALRectToROIMapper getInstance() {
        return INSTANCE;
    }

    @Override
    public ROI map(ALRect rect) {
        return rect == null ? null : new ROI(rect.x, rect.y, rect.width(), rect.height());
    }
}
