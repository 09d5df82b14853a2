/*
 * Declares storage for images addressed by a map from axis name to position. putImage returns a
 * Future, so writes may finish later; the queue size accessors report pending work, and
 * checkForWritingException surfaces a failed write. Readers fetch pixels, per-image metadata, or
 * the set of stored axis maps. finishedWriting, close and closeAndWait end a session.
 */
package org.lordaro.mmomezarr;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public interface OMEZarrAPI extends AutoCloseable {
   Future<Void> putImage(Object pix, String jsonMetadata,
                         Map<String, Object> axesPositions,
                         boolean rgb,
                         int bitDepth,
                         int imageHeight,
                         int imageWidth);

   boolean isFinished();

   void checkForWritingException() throws Exception;
   String getSummaryMetadata();

   void setCustomMetadata(String key, String val);

   String getCustomMetadata(String key);

   void finishedWriting();

   String getDiskLocation();

   String getUniqueAcqName();

   int[] getImageBounds();

   OMEZarrImage getImage(Map<String, Object> axesPositions);

   String getImageMetadata(Map<String, Object> axesPositions);

   EssentialImageMetadata getEssentialImageMetadata(Map<String, Object> axesPositions);

   boolean hasImage(Map<String, Object> axesPositions);

   Set<Map<String, Object>> getAxesSet();

   int getWritingQueueTaskSize();

   int getWritingQueueTaskMaxSize();

   /**
    * Redeclared without AutoCloseable's checked exception, so callers need no catch block.
    */
   @Override
   void close();

   void closeAndWait() throws InterruptedException;
}
