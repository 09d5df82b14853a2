/*
 * Extends the single-resolution storage contract with resolution levels: a level count, a cap on
 * the highest level, and level-aware variants of putImage, getImage, hasImage and
 * getEssentialImageMetadata.
 */
package org.lordaro.mmomezarr;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Multi-resolution OME-Zarr storage. Level-aware variants take the resolution level
 * as their last argument.
 */
public interface MultiresOMEZarrAPI extends OMEZarrAPI {
   int getNumResLevels();

   void setMaxResolutionLevel(int level);

   /**
    * Takes the same arguments as the single-level putImage, followed by the target resolution
    * level.
    */
   Future<Void> putImage(Object pix, String jsonMetadata, Map<String, Object> axesPositions,
                         boolean rgb,
                         int bitDepth,
                         int imageHeight,
                         int imageWidth,
                         int resolution);

   OMEZarrImage getImage(Map<String, Object> axesPositions, int resolution);

   boolean hasImage(Map<String, Object> axesPositions, int resolution);

   EssentialImageMetadata getEssentialImageMetadata(Map<String, Object> axesPositions,
                                                    int resolution);
}
