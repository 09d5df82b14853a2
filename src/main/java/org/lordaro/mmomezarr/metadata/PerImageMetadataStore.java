/*
 * Keeps each image's metadata JSON string, keyed by the serialized axes key. In a writable store
 * the caller records each image twice. put fills the in-memory map on the caller's thread, and
 * append adds one sidecar line from the writing thread. A read-only store rebuilds the map from
 * those lines and has no writer. So, for a loaded dataset, keySet lists exactly the images
 * recorded in the sidecar.
 */
package org.lordaro.mmomezarr.metadata;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.lordaro.mmomezarr.AxesKey;
import org.lordaro.mmomezarr.JsonUtil;

/**
 * Each image's metadata JSON, keyed by its axes key. In memory for the caller, and in a sidecar
 * file of JSON lines in the dataset folder, one record per written image, so that load can tell
 * which images exist.
 */
public final class PerImageMetadataStore {

   private static final String SIDECAR = "image_metadata.jsonl";

   /**
    * Synchronized, since put runs on the caller's thread while append runs on the writing thread;
    * a plain map also keeps images whose metadata is null.
    */
   private final Map<String, String> byKey = Collections.synchronizedMap(new LinkedHashMap<>());
   /**
    * Null for a store made by openReadOnly, so only a writable store may call append; close checks
    * for null before closing.
    */
   private final BufferedWriter sidecar;

   private PerImageMetadataStore(BufferedWriter sidecar) {
      this.sidecar = sidecar;
   }

   public static PerImageMetadataStore createWritable(Path root) {
      try {
         // CREATE together with APPEND keeps any lines already in the file, so opening a writable
         // store on an existing folder adds records instead of truncating them.
         return new PerImageMetadataStore(Files.newBufferedWriter(root.resolve(SIDECAR),
               StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * A dataset without a sidecar opens with no images.
    */
   @SuppressWarnings("unchecked")
   public static PerImageMetadataStore openReadOnly(Path root) {
      PerImageMetadataStore store = new PerImageMetadataStore(null);
      Path file = root.resolve(SIDECAR);
      if (Files.exists(file)) {
         try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
               // Empty lines are skipped rather than handed to the JSON parser.
               if (!line.isEmpty()) {
                  Map<String, Object> record = (Map<String, Object>) JsonUtil.parseObject(line);
                  // The key is rebuilt from the stored axes map with AxesKey.serialize, so it
                  // matches keys built from the same axes in any order. A later line for the same
                  // axes replaces an earlier one.
                  store.byKey.put(AxesKey.serialize((Map<String, Object>) record.get("axes")),
                        (String) record.get("metadata"));
               }
            }
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
      return store;
   }

   public void put(String axesKey, String json) {
      byKey.put(axesKey, json);
   }

   public String get(String axesKey) {
      return byKey.get(axesKey);
   }

   /**
    * Flushed at once, so the record is on disk as soon as the image's pixels are.
    */
   public synchronized void append(Map<String, Object> axes, String json) throws IOException {
      Map<String, Object> record = new LinkedHashMap<>();
      // axes is stored as a JSON object, not as the key string, and metadata as a JSON string. A
      // line therefore reads like {"axes":{"time":0},"metadata":"{}"}.
      record.put("axes", axes);
      record.put("metadata", json);
      sidecar.write(JsonUtil.toJson(record));
      sidecar.newLine();
      sidecar.flush();
   }

   /**
    * Returns a copy made while holding the map's lock, because iterating a synchronizedMap needs
    * that lock and put may run at the same time.
    */
   public Set<String> keySet() {
      synchronized (byKey) {
         return new HashSet<>(byKey.keySet());
      }
   }

   /**
    * Synchronized with append, so a line that is being written is finished before the writer is
    * closed.
    */
   public synchronized void close() {
      try {
         if (sidecar != null) {
            sidecar.close();
         }
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
