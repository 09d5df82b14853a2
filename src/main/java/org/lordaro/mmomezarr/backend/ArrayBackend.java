package org.lordaro.mmomezarr.backend;

import java.util.Map;

/**
 * Storage primitive every writer/reader sits on top of.
 */
public interface ArrayBackend extends AutoCloseable {

   /**
    * Creates an empty array.
    *
    * @param relPath array path relative to store root
    * @param shardShape null disables sharding
    * @param compressionId one of {@code zstd}, {@code blosc-lz4}, {@code blosc-zstd}, {@code none}
    */
   void createArray(
         String arrayId,
         String relPath,
         long[] shape,
         int[] chunkShape,
         int[] shardShape,
         String dtype,
         String compressionId
   ) throws Exception;

   /**
    * Registers an existing array under arrayId; later calls look it up by id, not by path.
    */
   void openArray(String arrayId, String relPath) throws Exception;

   boolean hasArray(String arrayId);

   long[] getShape(String arrayId);

   String getDtype(String arrayId);

   void ensureShape(String arrayId, long[] minShape) throws Exception;

   /**
    * offset and blockShape are in elements, one entry per array dimension.
    */
   void writeBlock(
         String arrayId,
         long[] offset,
         int[] blockShape,
         Object pixels
   ) throws Exception;

   Object readBlock(String arrayId, long[] offset, int[] shape) throws Exception;

   /**
    * Writes a zarr v3 group document with the given attributes.
    *
    * @param relGroupPath "" for store root
    */
   void writeGroupJson(
         String relGroupPath,
         Map<String, Object> attributes
   ) throws Exception;

   /**
    * Returns the group attributes, or an empty map if no group document exists.
    */
   Map<String, Object> readGroupJson(String relGroupPath) throws Exception;

   /**
    * Commits staged metadata. No-op for backends that commit eagerly.
    */
   void flush() throws Exception;

   /**
    * Declared without throws, so callers closing it need no catch.
    */
   @Override
   void close();
}
