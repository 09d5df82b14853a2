/*
 * Classifies a dimension; ngffType gives the lowercase NGFF axis type for space, time and channel,
 * and null for position and other.
 */
package org.lordaro.mmomezarr;

public enum DimensionType {
   SPACE,
   TIME,
   CHANNEL,
   POSITION,
   OTHER;

   public String ngffType() {
      switch (this) {
         case SPACE:   return "space";
         case TIME:    return "time";
         case CHANNEL: return "channel";
         default:      return null;
      }
   }
}
