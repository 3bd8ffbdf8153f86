package io.anyline2;

import io.anyline2.core.ROI;
import io.anyline2.model.ALRect;

/**
 * Maps the engine's region of interest (corner and size) to a rect given by its edges; null stays
 * null.
 */
public final class ROIToALRectMapper implements Mapper<ROI, ALRect> {
    private static final ROIToALRectMapper INSTANCE = new ROIToALRectMapper();

    private ROIToALRectMapper() {
    }

    public static ROIToALRectMapper getInstance() {
        return INSTANCE;
    }

    @Override
    public ALRect map(ROI roi) {
        return roi == null ? null
                : new ALRect(roi.getX(), roi.getY(), roi.getX() + roi.getWidth(), roi.getY() + roi.getHeight());
    }
}
