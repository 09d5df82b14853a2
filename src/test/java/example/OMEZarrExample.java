/*
 * Runs a full write-and-read cycle. It builds 12-bit short planes whose values encode channel and
 * z, queues them through putImage with per-image JSON, and adds custom metadata; closing the
 * storage finishes the writes. It then reopens the folder with load into a fresh config, which
 * load fills with the stored pixel size and unit. Finally it prints the axes, the size of each
 * level, the first pixels of one plane, and the stored metadata.
 */
package example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.lordaro.mmomezarr.EssentialImageMetadata;
import org.lordaro.mmomezarr.OMEZarrStorage;
import org.lordaro.mmomezarr.OMEZarrStorageConfig;

/**
 * Writes 2 channels x 3 z-planes at 2 resolution levels into the folder given as the first
 * argument, reopens the dataset and prints what it reads back.
 */
public final class OMEZarrExample {

   public static void main(String[] args) {
      // A 6x4 plane is reported as 3 x 2 at level 1, halved in each direction.
      int width = 6;
      int height = 4;
      String location;
      // pixelSize with one argument sets y and x alike; load later reports 0.65 back through the
      // read config.
      OMEZarrStorageConfig config = new OMEZarrStorageConfig().numResolutionLevels(2).pixelSize(0.65);
      try (OMEZarrStorage storage = new OMEZarrStorage(args[0], "example",
            "{\"objective\":\"20x\",\"channels\":[\"DAPI\",\"GFP\"]}", config)) {
         for (int c = 0; c < 2; c++) {
            for (int z = 0; z < 3; z++) {
               short[] pixels = new short[width * height];
               for (int i = 0; i < pixels.length; i++) {
                  // Values are 1000*c + 100*z + i, so channel 1, z 2 starts 1200, 1201, 1202. The
                  // largest is 1223, which stays within the declared 12 bits.
                  pixels[i] = (short) (1000 * c + 100 * z + i);
               }
               // The arguments after the axes are the RGB flag, bit depth, height and width, with
               // height before width.
               storage.putImage(pixels, "{\"exposureMs\":" + (10 + c) + "}", axes(c, z), false, 12,
                     height, width);
            }
         }
         storage.setCustomMetadata("operator", "\"ada\"");
         // Saved into a variable declared outside the try, because storage is out of scope once
         // the block closes it.
         location = storage.getDiskLocation();
      }

      OMEZarrStorageConfig read = new OMEZarrStorageConfig();
      // read starts empty, and load writes the dataset's pixel size and unit into it; the last
      // line prints them.
      try (OMEZarrStorage loaded = OMEZarrStorage.load(location, read)) {
         System.out.println("dataset: " + location);
         TreeSet<String> axesSet = new TreeSet<>();
         // The maps' strings go into a TreeSet so the printout comes out sorted.
         for (Map<String, Object> a : loaded.getAxesSet()) {
            axesSet.add(a.toString());
         }
         System.out.println("axes set: " + axesSet);
         for (int level = 0; level < loaded.getNumResLevels(); level++) {
            EssentialImageMetadata m = loaded.getEssentialImageMetadata(axes(1, 2), level);
            // pix holds short[] because 12-bit pixels are stored as uint16, at every level.
            short[] pixels = (short[]) loaded.getImage(axes(1, 2), level).pix;
            System.out.println("level " + level + ": " + m.getWidth() + " x " + m.getHeight()
                  + ", channel 1 z 2 starts " + Arrays.toString(Arrays.copyOf(pixels, 3)));
         }
         System.out.println("image metadata: " + loaded.getImageMetadata(axes(1, 2)));
         System.out.println("summary: " + loaded.getSummaryMetadata());
         System.out.println("custom operator: " + loaded.getCustomMetadata("operator"));
         System.out.println("pixel size: " + read.getPixelSizeX() + " " + read.getSpatialUnit());
      }
   }

   private static Map<String, Object> axes(int channel, int z) {
      Map<String, Object> axes = new LinkedHashMap<>();
      axes.put("channel", channel);
      axes.put("z", z);
      return axes;
   }
}
