/*
 * Lists the supported compressions, each tied to the lowercase id string the backend receives and
 * that tests look for in an array's zarr.json.
 */
package org.lordaro.mmomezarr;

/**
 * The compressions a backend understands; the id is what it is handed.
 */
public enum Compression {
   ZSTD("zstd"),
   BLOSC_LZ4("blosc-lz4"),
   BLOSC_ZSTD("blosc-zstd"),
   NONE("none");

   private final String id;

   Compression(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }
}
