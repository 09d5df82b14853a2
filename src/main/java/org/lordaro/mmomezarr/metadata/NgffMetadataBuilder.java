/*
 * Produces the attribute maps that go into Zarr group metadata. One is the root marker of the
 * multi-position layout; the other is the NGFF multiscales block, which gives the axis order and
 * the scaling of each resolution level. Everything is built from LinkedHashMaps, so the JSON
 * fields keep the order in which they are put. The class is static-only and writes nothing itself:
 * callers take the returned maps and store them as group attributes.
 */
package org.lordaro.mmomezarr.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lordaro.mmomezarr.AxisInfo;
import org.lordaro.mmomezarr.PixelType;
import org.lordaro.mmomezarr.Version;

/**
 * Builds the OME-NGFF group attributes, in the places where OMEZarrStorage.load reads them back.
 */
public final class NgffMetadataBuilder {

   private NgffMetadataBuilder() {}

   /**
    * A multi-position root: load tells the layout by this key alone.
    */
   public static Map<String, Object> buildBf2RawRootAttributes() {
      Map<String, Object> attrs = new LinkedHashMap<>();
      attrs.put("bioformats2raw.layout", 3);
      return attrs;
   }

   /**
    * The multiscales of one image: the non-spatial axes, then y and x, and one dataset per level
    * whose y/x scale doubles with each level.
    */
   public static Map<String, Object> buildImageAttributes(List<AxisInfo> nonSpatialAxes,
         double pixelSizeY, double pixelSizeX, String spatialUnit, int numLevels,
         PixelType pixelType) {
      List<Map<String, Object>> axes = new ArrayList<>();
      for (AxisInfo a : nonSpatialAxes) {
         // An axis with no DimensionType gets no type key. Otherwise the enum's ngffType string is
         // used.
         String type = (a.getType() == null) ? null : a.getType().ngffType();
         axes.add(axis(a.getName(), type, a.getUnit()));
      }
      // y and x always close the list, matching the last two array dimensions, so the axes list
      // has nonSpatialAxes.size() + 2 entries in the same order as the array's shape.
      axes.add(axis("y", "space", spatialUnit));
      axes.add(axis("x", "space", spatialUnit));

      List<Map<String, Object>> datasets = new ArrayList<>();
      // A numLevels of 0 gives an empty datasets list.
      for (int level = 0; level < numLevels; level++) {
         // Non-spatial axes keep scale 1.0 at every level. With two extra axes and a pixel size of
         // 0.5, level 0 gives [1.0, 1.0, 0.5, 0.5] and level 1 gives [1.0, 1.0, 1.0, 1.0].
         List<Double> scale = new ArrayList<>(Collections.nCopies(nonSpatialAxes.size(), 1.0));
         scale.add(pixelSizeY * Math.pow(2, level));
         scale.add(pixelSizeX * Math.pow(2, level));
         Map<String, Object> transform = new LinkedHashMap<>();
         transform.put("type", "scale");
         transform.put("scale", scale);
         Map<String, Object> dataset = new LinkedHashMap<>();
         // Level paths are "0", "1" and so on, which are the subarray folders whose zarr.json
         // files the tests read.
         dataset.put("path", String.valueOf(level));
         dataset.put("coordinateTransformations", Collections.singletonList(transform));
         datasets.add(dataset);
      }

      Map<String, Object> multiscale = new LinkedHashMap<>();
      multiscale.put("version", Version.NGFF_VERSION);
      multiscale.put("axes", axes);
      multiscale.put("datasets", datasets);
      Map<String, Object> attrs = new LinkedHashMap<>();
      // multiscales is a list with a single entry, which is why readers take index 0.
      attrs.put("multiscales", Collections.singletonList(multiscale));
      return attrs;
   }

   /**
    * Type and unit are left out when null, as NGFF makes both optional.
    */
   private static Map<String, Object> axis(String name, String type, String unit) {
      Map<String, Object> axis = new LinkedHashMap<>();
      axis.put("name", name);
      if (type != null) {
         axis.put("type", type);
      }
      if (unit != null) {
         axis.put("unit", unit);
      }
      return axis;
   }
}
