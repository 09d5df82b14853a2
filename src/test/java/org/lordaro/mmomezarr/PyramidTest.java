/*
 * Checks the resolution pyramid of OMEZarrStorage: the unsigned 2x2 means of Downsampler, levels
 * built automatically while writing, one level written directly with downsampling off, and levels
 * added after writing through setMaxResolutionLevel. Each case reads the levels back from the live
 * storage. Where it reopens the data with OMEZarrStorage.load, it also reads them back from disk.
 * The zarr.json datasets list is checked for the path and scale of a grown level.
 */
package org.lordaro.mmomezarr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.axes;
import static org.lordaro.mmomezarr.OMEZarrStorageTest.multiscale;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs J3, J4 and J5, and the 2x2 means the levels rest on.
 */
class PyramidTest {

   @TempDir
   Path dir;

   /**
    * 5 x 3: level 1 is 2 x 1 (the last column and row are dropped), level 2 is 1 x 1 from a block
    * that has only one row.
    */
   static final short[] PLANE = {
         (short) 40000, (short) 40002, 10, 20, 7,
         (short) 40004, (short) 40006, 30, 40, 9,
         1, 2, 3, 4, 5};
   /**
    * Level 1 holds the top-left 2x2 means: (40000 + 40002 + 40004 + 40006) / 4 = 40003 and (10 +
    * 20 + 30 + 40) / 4 = 25. The shorts hold unsigned values, since 40003 does not fit a signed
    * short.
    */
   static final short[] LEVEL1 = {(short) 40003, 25};
   /**
    * Read as unsigned, (40003 + 25) / 2 = 20014. A signed mean of (short) 40003, which is -25533,
    * would give a negative value instead.
    */
   static final short[] LEVEL2 = {20014};

   @Test
   void downsamplesUnsignedMeansOfExistingPixels() {
      PixelType u16 = PixelType.of(false, 16);
      assertArrayEquals(LEVEL1, (short[]) Downsampler.downsample(PLANE, 5, 3, u16));
      assertArrayEquals(LEVEL2, (short[]) Downsampler.downsample(LEVEL1, 2, 1, u16));
      // The mean is (200 + 203 + 255 + 0) / 4 = 164.5, so the expected 165 also pins a half
      // rounding upward; signed bytes would give a negative mean.
      byte[] eightBit = {(byte) 200, (byte) 203, (byte) 255, 0};
      assertArrayEquals(new byte[] {(byte) 165},
            (byte[]) Downsampler.downsample(eightBit, 2, 2, PixelType.of(false, 8)));
   }

   @Test
   void writesAndReadsEveryLevel() throws Exception {
      // Each call of the hook given to watchedBackend blocks on this latch until countDown, so the
      // assertions before countDown run while that hook is held.
      CountDownLatch gate = new CountDownLatch(1);
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "pyr", null,
            new OMEZarrStorageConfig().numResolutionLevels(3)
                  .backendFactory(root -> OMEZarrStorageTest.watchedBackend(root, () -> {
                     gate.await();
                     return null;
                  })));
      s.putImage(PLANE, "{}", axes("time", 0), false, 16, 3, 5);
      // Queued: the lower levels are computed on the caller's thread.
      assertArrayEquals(LEVEL1, (short[]) s.getImage(axes("time", 0), 1).pix);
      assertTrue(s.hasImage(axes("time", 0), 2));
      assertEquals(2, s.getEssentialImageMetadata(axes("time", 0), 1).getWidth());
      gate.countDown();
      s.close();

      // The storage still answers getNumResLevels and getImage after close.
      assertEquals(3, s.getNumResLevels());
      assertArrayEquals(LEVEL2, (short[]) s.getImage(axes("time", 0), 2).pix);
      OMEZarrStorage loaded = OMEZarrStorage.load(s.getDiskLocation());
      assertEquals(3, loaded.getNumResLevels());
      assertArrayEquals(PLANE, (short[]) loaded.getImage(axes("time", 0), 0).pix);
      assertArrayEquals(LEVEL1, (short[]) loaded.getImage(axes("time", 0), 1).pix);
      assertArrayEquals(LEVEL2, (short[]) loaded.getImage(axes("time", 0), 2).pix);
      EssentialImageMetadata e = loaded.getEssentialImageMetadata(axes("time", 0), 1);
      assertEquals(Arrays.asList(2, 1), Arrays.asList(e.getWidth(), e.getHeight()));
   }

   @Test
   void writesStraightIntoOneLevel() throws Exception {
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "level", null,
            new OMEZarrStorageConfig().numResolutionLevels(2).autoDownsample(false));
      s.putImage(PLANE, "{}", axes("time", 0), false, 16, 3, 5);
      short[] own = {123, 456};
      // The trailing 1 targets resolution level 1 directly; own is a 1 x 2 plane.
      s.putImage(own, "{}", axes("time", 1), false, 16, 1, 2, 1);
      s.finishedWriting();
      // With autoDownsample off, neither plane reaches the other level.
      assertFalse(s.hasImage(axes("time", 0), 1));
      assertFalse(s.hasImage(axes("time", 1), 0));
      assertArrayEquals(own, (short[]) s.getImage(axes("time", 1), 1).pix);
      assertArrayEquals(PLANE, (short[]) s.getImage(axes("time", 0)).pix);
      s.close();
   }

   @Test
   void growsPyramidAfterWriting() throws Exception {
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "grow", null, null);
      s.putImage(PLANE, "{}", axes("time", 0), false, 16, 3, 5);
      s.finishedWriting();
      s.setMaxResolutionLevel(3);
      assertEquals(3, s.getNumResLevels());
      assertArrayEquals(LEVEL2, (short[]) s.getImage(axes("time", 0), 2).pix);
      s.close();

      List<?> datasets = (List<?>) multiscale(Paths.get(s.getDiskLocation(), "zarr.json")).get("datasets");
      Map<?, ?> level2 = (Map<?, ?>) datasets.get(2);
      assertEquals("2", level2.get("path"));
      // Level 2 halves y and x twice, so its scale is 4 on both, while the time axis keeps 1.
      assertEquals(Arrays.asList(1.0, 4.0, 4.0),
            ((Map<?, ?>) ((List<?>) level2.get("coordinateTransformations")).get(0)).get("scale"));
      OMEZarrStorage loaded = OMEZarrStorage.load(s.getDiskLocation());
      assertEquals(3, loaded.getNumResLevels());
      assertArrayEquals(LEVEL1, (short[]) loaded.getImage(axes("time", 0), 1).pix);
   }
}
