/*
 * Tests OMEZarrStorage as a caller uses it. It covers writing an acquisition folder, reading
 * images both while they wait in the write queue and after writing, summary and custom metadata,
 * reopening with load, and error handling. The static helpers build axis maps and ramp planes and
 * read zarr.json files, and LayoutAndSettingsTest imports them. watchedBackend wraps the real
 * backend in a dynamic proxy so a test can block or count the writes on the writing thread.
 */
package org.lordaro.mmomezarr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lordaro.mmomezarr.backend.ArrayBackend;
import org.lordaro.mmomezarr.backend.ZarrJavaBackend;

/**
 * Jobs J1, J2, J7, J8 and J10, through OMEZarrStorage as a caller uses it.
 */
class OMEZarrStorageTest {

   @TempDir
   Path dir;

   /**
    * Arguments alternate name and value, as in axes("time", 0, "z", 1). The LinkedHashMap keeps
    * the caller's order, which the tests vary to show that lookups don't depend on it.
    */
   static Map<String, Object> axes(Object... nameValue) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (int i = 0; i < nameValue.length; i += 2) {
         m.put((String) nameValue[i], nameValue[i + 1]);
      }
      return m;
   }

   /**
    * Fills a ramp base, base+1, ... row by row, so every plane is distinct and a mix-up shows as a
    * mismatch.
    */
   static short[] plane(int width, int height, int base) {
      short[] p = new short[width * height];
      for (int i = 0; i < p.length; i++) {
         p[i] = (short) (base + i);
      }
      return p;
   }

   @SuppressWarnings("unchecked")
   static Map<String, Object> json(Path file) throws Exception {
      return (Map<String, Object>) JsonUtil.parseObject(
            new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
   }

   @SuppressWarnings("unchecked")
   static Map<String, Object> multiscale(Path groupJson) throws Exception {
      Map<String, Object> attrs = (Map<String, Object>) json(groupJson).get("attributes");
      // Returns the first entry of the multiscales list in a group's attributes.
      return (Map<String, Object>) ((List<?>) attrs.get("multiscales")).get(0);
   }

   static List<Object> names(List<?> axes) {
      return axes.stream().map(a -> ((Map<?, ?>) a).get("name")).collect(Collectors.toList());
   }

   /**
    * A ZarrJavaBackend that runs beforeWriteBlock ahead of each writeBlock, so a test can hold
    * images in the queue or count the writes.
    */
   static ArrayBackend watchedBackend(Path root, Callable<?> beforeWriteBlock) {
      ArrayBackend real = new ZarrJavaBackend(root);
      // A JDK Proxy forwards every ArrayBackend call to the real backend and runs the hook only
      // before writeBlock, on the thread that calls it.
      return (ArrayBackend) Proxy.newProxyInstance(ArrayBackend.class.getClassLoader(),
            new Class<?>[] {ArrayBackend.class}, (proxy, method, args) -> {
               if (method.getName().equals("writeBlock")) {
                  beforeWriteBlock.call();
               }
               try {
                  return method.invoke(real, args);
               } catch (InvocationTargetException e) {
                  // Rethrowing the cause keeps the backend's own exception type instead of the
                  // reflection wrapper.
                  throw e.getCause();
               }
            });
   }

   @Test
   void writesAcquisitionFolder() throws Exception {
      // A null config means default settings, and a null summary is allowed too.
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "acq", "{\"user\":\"ada\"}", null);
      for (int t = 0; t < 2; t++) {
         for (int c = 0; c < 2; c++) {
            for (int z = 0; z < 3; z++) {
               // Each map lists z, channel, time, and a plane is 4 wide and 3 high.
               s.putImage(plane(4, 3, 100 * t + 10 * c + z), "{\"z\":" + z + "}",
                     axes("z", z, "channel", c, "time", t), false, 16, 3, 4);
            }
         }
      }
      s.finishedWriting();
      Path root = dir.resolve("acq.ome.zarr");
      assertEquals(root.toString(), s.getDiskLocation());
      assertEquals("acq.ome.zarr", s.getUniqueAcqName());

      Map<?, ?> mm = (Map<?, ?>) ((Map<?, ?>) json(root.resolve("zarr.json")).get("attributes"))
            .get("micro-manager");
      assertEquals("ada", ((Map<?, ?>) mm.get("summary")).get("user"));
      assertEquals(1, mm.get("formatMajor"));
      // The maps list z, channel, time, yet the axes come out time, channel, z, so the order does
      // not follow the caller's maps.
      assertEquals(Arrays.asList("time", "channel", "z", "y", "x"),
            names((List<?>) multiscale(root.resolve("zarr.json")).get("axes")));
      // The shape is 2 times by 2 channels by 3 z by height 3 by width 4.
      assertEquals(Arrays.asList(2, 2, 3, 3, 4), json(root.resolve("0/zarr.json")).get("shape"));
      // There is one sidecar line per image: 2 x 2 x 3 gives 12.
      assertEquals(12, Files.readAllLines(root.resolve("image_metadata.jsonl")).size());
      s.close();

      // A second storage with the same prefix in the same folder gets _1 appended instead of
      // reusing the folder.
      OMEZarrStorage second = new OMEZarrStorage(dir.toString(), "acq", null, null);
      assertEquals("acq_1.ome.zarr", second.getUniqueAcqName());
      second.close();
   }

   @Test
   void readsImagesBackWhileQueuedAndAfterWriting() throws Exception {
      CountDownLatch gate = new CountDownLatch(1);
      // The gate blocks every writeBlock, so the images stay queued until countDown.
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "read", null,
            new OMEZarrStorageConfig().backendFactory(root -> watchedBackend(root, () -> {
               gate.await();
               return null;
            })));
      short[] p0 = plane(5, 3, 7);
      short[] p1 = plane(5, 3, 900);
      s.putImage(p0, "{\"n\":0}", axes("time", 0, "z", 0), false, 12, 3, 5);
      s.putImage(p1, "{\"n\":1}", axes("time", 1, "z", 0), false, 12, 3, 5);

      // Queued: nothing is on disk yet, and the writing thread holds at most one of the two.
      assertTrue(s.getWritingQueueTaskSize() >= 1);
      // The lookup's key order differs from putImage's, yet the queued image is found with its
      // pixels and metadata.
      assertArrayEquals(p1, (short[]) s.getImage(axes("z", 0, "time", 1)).pix);
      assertEquals("{\"n\":1}", s.getImage(axes("time", 1, "z", 0)).metadataJson);
      assertTrue(s.hasImage(axes("time", 1, "z", 0)));
      // Essential metadata for a queued image gives width 5, height 3 and bit depth 12.
      EssentialImageMetadata e = s.getEssentialImageMetadata(axes("time", 0, "z", 0));
      assertEquals(Arrays.asList(5, 3, 12),
            Arrays.asList(e.getWidth(), e.getHeight(), e.getBitDepth()));

      // Releasing the gate lets the writer drain the queue. After finishedWriting, putImage throws
      // IllegalStateException, while reads still work.
      gate.countDown();
      s.finishedWriting();
      assertThrows(IllegalStateException.class,
            () -> s.putImage(p0, "{}", axes("time", 2, "z", 0), false, 12, 3, 5));
      assertArrayEquals(p0, (short[]) s.getImage(axes("time", 0, "z", 0)).pix);
      assertArrayEquals(p1, (short[]) s.getImage(axes("time", 1, "z", 0)).pix);
      assertEquals("{\"n\":0}", s.getImageMetadata(axes("time", 0, "z", 0)));
      assertEquals(3, s.getEssentialImageMetadata(axes("time", 1, "z", 0)).getHeight());
      assertEquals(new HashSet<>(Arrays.asList(axes("time", 0, "z", 0), axes("time", 1, "z", 0))),
            s.getAxesSet());
      // The image bounds read as {0, 0, width, height}, here {0, 0, 5, 3}.
      assertArrayEquals(new int[] {0, 0, 5, 3}, s.getImageBounds());

      // Never written.
      assertNull(s.getImage(axes("time", 2, "z", 0)));
      assertNull(s.getImageMetadata(axes("time", 0, "z", 1)));
      assertNull(s.getEssentialImageMetadata(axes("time", 0, "z", 1)));
      assertFalse(s.hasImage(axes("time", 0, "z", 1)));
      s.close();
   }

   @Test
   void keepsSummaryAndCustomMetadataThroughLoad() throws Exception {
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "meta", "{\"objective\":\"20x\"}", null);
      // Custom metadata set both before and after images is kept through load, and the values are
      // JSON texts.
      s.setCustomMetadata("before", "{\"a\":[1,2]}");
      s.putImage(plane(2, 2, 0), "{}", axes("time", 0), false, 16, 2, 2);
      s.setCustomMetadata("after", "\"text\"");
      assertEquals("\"text\"", s.getCustomMetadata("after"));
      assertEquals("{\"objective\":\"20x\"}", s.getSummaryMetadata());
      s.close();

      OMEZarrStorage loaded = OMEZarrStorage.load(s.getDiskLocation());
      assertEquals("{\"objective\":\"20x\"}", loaded.getSummaryMetadata());
      assertEquals("{\"a\":[1,2]}", loaded.getCustomMetadata("before"));
      assertEquals("\"text\"", loaded.getCustomMetadata("after"));
      // A key that was never set reads as null.
      assertNull(loaded.getCustomMetadata("never"));
      loaded.close();
   }

   @Test
   void loadReopensDatasetReadOnly() throws Exception {
      // pixelSize(y, x) takes y first, so y is 0.25 and x is 0.5; load later writes both back into
      // loadedConfig.
      OMEZarrStorageConfig config = new OMEZarrStorageConfig().pixelSize(0.25, 0.5).spatialUnit("nanometer");
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "load", "{}", config);
      for (int c = 0; c < 2; c++) {
         for (int z = 0; z < 2; z++) {
            s.putImage(plane(3, 2, 50 * c + z), "{\"c\":" + c + "}", axes("channel", c, "z", z),
                  false, 16, 2, 3);
         }
      }
      s.close();

      OMEZarrStorageConfig loadedConfig = new OMEZarrStorageConfig();
      OMEZarrStorage loaded = OMEZarrStorage.load(s.getDiskLocation(), loadedConfig);
      assertEquals(s.getAxesSet(), loaded.getAxesSet());
      // numResolutionLevels was not set, so there is one level.
      assertEquals(1, loaded.getNumResLevels());
      assertArrayEquals(plane(3, 2, 51), (short[]) loaded.getImage(axes("channel", 1, "z", 1)).pix);
      assertEquals("{\"c\":1}", loaded.getImageMetadata(axes("channel", 1, "z", 0)));
      assertEquals(3, loaded.getEssentialImageMetadata(axes("channel", 0, "z", 1)).getWidth());
      assertArrayEquals(new int[] {0, 0, 3, 2}, loaded.getImageBounds());
      assertEquals(Arrays.asList(0.25, 0.5, "nanometer"), Arrays.asList(
            loadedConfig.getPixelSizeY(), loadedConfig.getPixelSizeX(), loadedConfig.getSpatialUnit()));
      // A loaded dataset counts as finished and refuses putImage.
      assertTrue(loaded.isFinished());
      assertThrows(IllegalStateException.class,
            () -> loaded.putImage(plane(3, 2, 0), "{}", axes("channel", 0, "z", 2), false, 16, 2, 3));
      loaded.close();
   }

   @Test
   void reportsWritingErrorsAndRefusesLateWrites() throws Exception {
      OMEZarrStorage failing = new OMEZarrStorage(dir.toString(), "fail", null, null);
      failing.putImage(plane(2, 2, 0), "{}", axes("time", 0), false, 16, 2, 2);
      // Pixels of the wrong type for the uint16 layout fail on the writing thread.
      Future<Void> bad = failing.putImage(new byte[4], "{}", axes("time", 1), false, 16, 2, 2);
      // The writing thread's failure reaches the caller as an ExecutionException from the Future.
      // After it, checkForWritingException and any new putImage throw.
      assertThrows(ExecutionException.class, bad::get);
      assertThrows(Exception.class, failing::checkForWritingException);
      assertThrows(RuntimeException.class,
            () -> failing.putImage(plane(2, 2, 0), "{}", axes("time", 2), false, 16, 2, 2));

      // The first image of an unsupported type is refused on the caller's thread.
      OMEZarrStorage rgb = new OMEZarrStorage(dir.toString(), "rgb", null, null);
      // Both refusals happen on the caller's thread before anything is queued: first RGB, then
      // 32-bit int pixels.
      assertThrows(IllegalArgumentException.class,
            () -> rgb.putImage(new byte[12], "{}", axes("time", 0), true, 8, 2, 2));
      assertThrows(IllegalArgumentException.class,
            () -> rgb.putImage(new int[4], "{}", axes("time", 0), false, 32, 2, 2));

      // close() drains the queue; later writes are refused.
      OMEZarrStorage s = new OMEZarrStorage(dir.toString(), "late", null,
            new OMEZarrStorageConfig().savingQueueSize(2));
      // The queue holds 2, so five puts overrun it. close still writes all five, and the last one
      // is checked through load.
      for (int t = 0; t < 5; t++) {
         s.putImage(plane(2, 2, t), "{}", axes("time", t), false, 16, 2, 2);
      }
      // isFinished stays false until close.
      assertFalse(s.isFinished());
      s.close();
      assertTrue(s.isFinished());
      s.checkForWritingException();
      assertThrows(IllegalStateException.class,
            () -> s.putImage(plane(2, 2, 0), "{}", axes("time", 5), false, 16, 2, 2));
      assertArrayEquals(plane(2, 2, 4),
            (short[]) OMEZarrStorage.load(s.getDiskLocation()).getImage(axes("time", 4)).pix);
   }
}
