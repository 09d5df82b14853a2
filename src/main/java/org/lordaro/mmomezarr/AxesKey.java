/*
 * Turns a map of axis name to index into one JSON string through JsonUtil, and turns that string
 * back into the map. The same axis values always give the same string, whatever order the caller
 * put them in. intValue reads one index from such a map, with a fallback for an axis that is
 * absent.
 */
package org.lordaro.mmomezarr;

import java.util.Map;
import java.util.TreeMap;

/**
 * One string per set of axis values, so images can be keyed in maps and recorded on disk.
 */
public final class AxesKey {

   private AxesKey() {}

   /**
    * Sorted by axis name, so the caller's map order doesn't change the key.
    */
   public static String serialize(Map<String, Object> axes) {
      return JsonUtil.toJson(new TreeMap<String, Object>(axes));
   }

   /**
    * JSON keeps the value types, so Integer and String indices come back as they went in.
    */
   @SuppressWarnings("unchecked")
   public static Map<String, Object> deserialize(String key) {
      return (Map<String, Object>) JsonUtil.parseObject(key);
   }

   /**
    * Returns defaultValue only when the axis is missing. A present value is read through Number,
    * so an Integer or Long parsed from JSON both work; a String value would throw
    * ClassCastException at the cast.
    */
   public static int intValue(Map<String, Object> axes, String axisName, int defaultValue) {
      Object v = axes.get(axisName);
      return (v == null) ? defaultValue : ((Number) v).intValue();
   }
}
