/*
 * Wraps one shared Jackson ObjectMapper to parse JSON text into plain Java values and to write
 * them back. Jackson's checked IOException becomes an IllegalArgumentException whose message
 * carries the offending text or value.
 */
package org.lordaro.mmomezarr;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns JSON text into the Map/List/value tree that group attributes hold, and back.
 */
public final class JsonUtil {

   /**
    * ObjectMapper is thread-safe once configured, so one instance serves the caller's thread and
    * the writing thread alike.
    */
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private JsonUtil() {}

   /**
    * Any JSON value is accepted, not only objects, since custom values may be plain strings or
    * numbers.
    */
   public static Object parseObject(String json) {
      try {
         // With Object.class as the target, objects come back as LinkedHashMap, arrays as
         // ArrayList, and numbers as Integer, Long or Double.
         return MAPPER.readValue(json, Object.class);
      } catch (IOException e) {
         throw new IllegalArgumentException("Not valid JSON: " + json, e);
      }
   }

   public static String toJson(Object value) {
      try {
         return MAPPER.writeValueAsString(value);
      } catch (IOException e) {
         throw new IllegalArgumentException("Cannot write as JSON: " + value, e);
      }
   }
}
