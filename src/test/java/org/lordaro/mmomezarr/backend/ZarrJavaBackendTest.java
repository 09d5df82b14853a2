/*
 * Exercises ZarrJavaBackend against a temporary directory. It creates a uint8 zstd array, writes a
 * block, grows the first axis, writes a second block and stores group attributes. It then reopens
 * the directory with a new backend and checks shape, dtype, block contents and attributes, and
 * that no temporary files remain.
 */
package org.lordaro.mmomezarr.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job J11: the backend on its own, through AtomicFilesystemStore.
 */
class ZarrJavaBackendTest {

   @TempDir
   Path root;

   @Test
   void createsGrowsWritesAndReadsArraysAndGroups() throws Exception {
      ZarrJavaBackend backend = new ZarrJavaBackend(root);
      // Chunks of 1 x 2 x 2 leave the 3-row axis with a partial edge chunk.
      backend.createArray("a", "img/0", new long[] {1, 3, 4}, new int[] {1, 2, 2}, null, "uint8", "zstd");
      byte[] block = {1, 2, 3, 4, 5, 6, (byte) 250, 8, 9, 10, 11, 12};
      backend.writeBlock("a", new long[] {0, 0, 0}, new int[] {1, 3, 4}, block);
      backend.ensureShape("a", new long[] {2, 3, 4});
      byte[] second = {7, 7, 7, 7, 7, 7};
      backend.writeBlock("a", new long[] {1, 1, 1}, new int[] {1, 2, 3}, second);
      Map<String, Object> attrs = new LinkedHashMap<>();
      attrs.put("k", Collections.singletonMap("n", 1));
      backend.writeGroupJson("img", attrs);
      backend.close();

      ZarrJavaBackend reopened = new ZarrJavaBackend(root);
      reopened.openArray("b", "img/0");
      assertArrayEquals(new long[] {2, 3, 4}, reopened.getShape("b"));
      assertEquals("uint8", reopened.getDtype("b"));
      assertArrayEquals(block, (byte[]) reopened.readBlock("b", new long[] {0, 0, 0}, new int[] {1, 3, 4}));
      // The second block covers rows 1-2 and columns 1-3 of slice 1. In the row-major 3 x 4 slice,
      // row 0 and column 0 therefore stay 0 and the rest is 7.
      assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 7, 7, 7, 0, 7, 7, 7},
            (byte[]) reopened.readBlock("b", new long[] {1, 0, 0}, new int[] {1, 3, 4}));
      assertEquals(attrs, reopened.readGroupJson("img"));
      assertTrue(reopened.readGroupJson("missing").isEmpty());
      try (Stream<Path> files = Files.walk(root)) {
         // No file name containing .tmp- may be left anywhere under root after close.
         assertTrue(files.noneMatch(p -> p.getFileName().toString().contains(".tmp-")));
      }
   }
}
