/*
 * Drives OMEZarrStorage end to end through the multi-position layout and through each storage
 * setting. Each test checks both the zarr.json files on disk and what load or getImage return. It
 * reuses OMEZarrStorageTest's helpers to build axis maps and ramp planes and to read group
 * metadata. Each test writes into a JUnit temporary folder and closes the storage before
 * inspecting files, because close finishes the queued writes.
 */
package org.lordaro.mmomezarr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.axes;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.json;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.multiscale;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.names;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.plane;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs J6 (multi-position layout) and J9 (storage settings).
 */
class LayoutAndSettingsTest {

   @TempDir
   Path dir;

   @Test
   void keepsPositionsInTheirOwnGroups() throws Exception {
      // A "position" axis switches the dataset to one image group per position under a
      // bioformats2raw root. Each group gets its own pyramid, here of two levels.
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "pos", null,
            new OMEZarrStorageConfig().numResolutionLevels(2));
      // plane(4, 2, ...) is 4 wide and 2 high, matching the trailing height 2 and width 4
      // arguments.
      s.putImage(plane(4, 2, 0), "{\"p\":0}", axes("position", 0, "time", 0), false, 16, 2, 4);
      s.putImage(plane(4, 2, 10), "{\"p\":0}", axes("position", 0, "time", 1), false, 16, 2, 4);
      s.putImage(plane(4, 2, 500), "{\"p\":1}", axes("position", 1, "time", 0), false, 16, 2, 4);
      s.close();

      Path root = Paths.get(s.getDiskLocation());
      // The value 3 marks a multi-position root, as buildBf2RawRootAttributes writes it.
      assertEquals(3, ((Map<?, ?>) json(root.resolve("zarr.json")).get("attributes"))
            .get("bioformats2raw.layout"));
      assertEquals(2, ((List<?>) multiscale(root.resolve("1/zarr.json")).get("datasets")).size());
      // Position 0 holds two time points, so its level 0 array is time 2 by height 2 by width 4.
      // Position is not a dimension inside the array.
      assertEquals(Arrays.asList(2, 2, 4), json(root.resolve("0/0/zarr.json")).get("shape"));
      // Position 1 holds one time point, and level 1 halves 2x4 to 1x2.
      assertEquals(Arrays.asList(1, 1, 2), json(root.resolve("1/1/zarr.json")).get("shape"));

      // load gets no config here, so it must tell the layout from the root attributes alone.
      OMEZarrStorage loaded = OMEZarrStorage.load(root.toString());
      assertEquals(3, loaded.getAxesSet().size());
      assertArrayEquals(plane(4, 2, 500), (short[]) loaded.getImage(axes("position", 1, "time", 0)).pix);
      assertArrayEquals(plane(4, 2, 10), (short[]) loaded.getImage(axes("position", 0, "time", 1)).pix);
      assertEquals("{\"p\":1}", loaded.getImageMetadata(axes("position", 1, "time", 0)));
      // Position 0 has time 1 but position 1 does not; the missing one reads as null and hasImage
      // is false.
      assertNull(loaded.getImage(axes("position", 1, "time", 1)));
      assertFalse(loaded.hasImage(axes("position", 1, "time", 1)));
      // Asks for level 1 explicitly: the 4-wide plane is 2 wide there.
      assertEquals(2, loaded.getEssentialImageMetadata(axes("position", 1, "time", 0), 1).getWidth());
   }

   @Test
   void appliesAxesCalibrationChunksShardingAndQueueSize() throws Exception {
      // The axes listed here fix the array order as c, t, y, x, whatever key order putImage's maps
      // use. c has a count of 2, so that dimension is 2 from the start, while t has no count and
      // grows as indices arrive.
      OMEZarrStorageConfig config = new OMEZarrStorageConfig()
            .addAxis(AxisInfo.builder("c").type(DimensionType.CHANNEL).count(2).build())
            .addAxis(AxisInfo.builder("t").type(DimensionType.TIME).unit("second").build())
            .pixelSize(0.5).spatialUnit("micrometer")
            .chunkXY(2, 2).sharding(true, 2).savingQueueSize(3);
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "set", null, config);
      // The savingQueueSize is reported back as the queue's maximum size.
      assertEquals(3, s.getWritingQueueTaskMaxSize());
      // t 1 arrives before t 0, and the t dimension still ends up 2; the shape check below
      // confirms it.
      s.putImage(plane(5, 4, 0), "{}", axes("t", 1, "c", 0), false, 16, 4, 5);
      s.putImage(plane(5, 4, 99), "{}", axes("t", 0, "c", 1), false, 16, 4, 5);
      s.close();
      // After close the queue is empty, so every queued write has run.
      assertEquals(0, s.getWritingQueueTaskSize());
      // Reads still work on the same object after close, and the lookup uses c, t key order unlike
      // the put.
      assertArrayEquals(plane(5, 4, 99), (short[]) s.getImage(axes("c", 1, "t", 0)).pix);
      assertNull(s.getImage(axes("c", 0, "t", 0)), "inside the array, never written");

      Path root = Paths.get(s.getDiskLocation());
      Map<String, Object> ms = multiscale(root.resolve("zarr.json"));
      assertEquals(Arrays.asList("c", "t", "y", "x"), names((List<?>) ms.get("axes")));
      assertEquals("second", ((Map<?, ?>) ((List<?>) ms.get("axes")).get(1)).get("unit"));
      assertEquals("micrometer", ((Map<?, ?>) ((List<?>) ms.get("axes")).get(3)).get("unit"));
      Map<?, ?> scale = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) ms.get("datasets")).get(0))
            .get("coordinateTransformations")).get(0);
      // At level 0, pixelSize 0.5 scales y and x, and the non-spatial axes keep 1.0.
      assertEquals(Arrays.asList(1.0, 1.0, 0.5, 0.5), scale.get("scale"));

      Map<String, Object> array = json(root.resolve("0/zarr.json"));
      assertEquals(Arrays.asList(2, 2, 4, 5), array.get("shape"));
      // With sharding by 2, the chunk grid holds shards of 2x2 inner chunks, 4x4 pixels. The
      // non-spatial dimensions are 1 per chunk.
      assertEquals(Arrays.asList(1, 1, 4, 4), ((Map<?, ?>) ((Map<?, ?>) array.get("chunk_grid"))
            .get("configuration")).get("chunk_shape"));
      Map<?, ?> sharding = (Map<?, ?>) ((List<?>) array.get("codecs")).get(0);
      assertEquals("sharding_indexed", sharding.get("name"));
      // The inner chunks come from chunkXY(2, 2).
      assertEquals(Arrays.asList(1, 1, 2, 2),
            ((Map<?, ?>) sharding.get("configuration")).get("chunk_shape"));
   }

   @Test
   void compressesWithEachId() throws Exception {
      boolean x86 = Arrays.asList("amd64", "x86_64").contains(System.getProperty("os.arch"));
      for (Compression c : Compression.values()) {
         if (c.getId().startsWith("blosc") && !x86) {
            continue; // blosc-java ships an x86-64 native library only
         }
         // Each compression writes its own dataset, named by its id, so the runs don't collide in
         // the one temporary folder.
         OMEZarrStorage s = new OMEZarrStorage(dir.toString(), c.getId(), null,
               new OMEZarrStorageConfig().compression(c));
         s.putImage(plane(6, 6, 1000), "{}", axes("z", 0), false, 16, 6, 6);
         s.close();
         // A round trip through load must return identical pixels whatever the codec.
         assertArrayEquals(plane(6, 6, 1000), (short[]) OMEZarrStorage.load(s.getDiskLocation())
               .getImage(axes("z", 0)).pix, c.getId());
         String codecs = new String(Files.readAllBytes(Paths.get(s.getDiskLocation(), "0", "zarr.json")));
         // The array's zarr.json must name the codec by its id without the blosc- prefix, for
         // example lz4 for blosc-lz4. For NONE the string "none" must not appear at all.
         assertEquals(c != Compression.NONE, codecs.contains(c.getId().replace("blosc-", "")), c.getId());
      }
   }

   @Test
   void writesThroughTheFactorysBackend() throws Exception {
      AtomicInteger writes = new AtomicInteger();
      // backendFactory receives the dataset root and returns the backend used for writing. Here it
      // is the real backend wrapped to count its writeBlock calls.
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "own", null,
            new OMEZarrStorageConfig().backendFactory(
                  root -> OMEZarrStorageTest.watchedBackend(root, writes::incrementAndGet)));
      s.putImage(plane(2, 2, 0), "{}", axes("z", 0), false, 16, 2, 2);
      s.putImage(plane(2, 2, 4), "{}", axes("z", 1), false, 16, 2, 2);
      s.close();
      // With the default single level, each image costs one writeBlock, so two images give two.
      assertEquals(2, writes.get());
      assertTrue(s.hasImage(axes("z", 1)));
   }
}
