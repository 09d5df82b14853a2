/*
 * Describes one extra axis of a dataset: its name, dimension type, optional unit and optional
 * count. Values are set on a fluent Builder, and the private constructor copies them once into
 * final fields, so the object can't change afterwards.
 */
package org.lordaro.mmomezarr;

/**
 * One non-spatial axis of a dataset. Immutable, so a config can hand it on without copying.
 */
public final class AxisInfo {

   private final String name;
   private final DimensionType type;
   private final String unit;
   /**
    * Boxed so that null can stand for a count that was never given.
    */
   private final Integer count;

   private AxisInfo(Builder b) {
      this.name = b.name;
      this.type = b.type;
      this.unit = b.unit;
      this.count = b.count;
   }

   public static Builder builder(String name) {
      return new Builder(name);
   }

   public String getName() {
      return name;
   }

   public DimensionType getType() {
      return type;
   }

   /**
    * Null when unset; the NGFF axis then carries no unit.
    */
   public String getUnit() {
      return unit;
   }

   /**
    * Null when unknown; the array then starts at 1 along this axis and grows as indices arrive.
    */
   public Integer getCount() {
      return count;
   }

   /**
    * Type, unit and count are optional, so they are set one by one; the type defaults to OTHER.
    */
   public static final class Builder {
      private final String name;
      private DimensionType type = DimensionType.OTHER;
      private String unit;
      private Integer count;

      private Builder(String name) {
         this.name = name;
      }

      public Builder type(DimensionType type) {
         this.type = type;
         return this;
      }

      public Builder unit(String unit) {
         this.unit = unit;
         return this;
      }

      /**
       * Takes a primitive int, so once count is called the Builder can't set it back to null;
       * build copies whatever was last set.
       */
      public Builder count(int count) {
         this.count = count;
         return this;
      }

      /**
       * Each call makes a new AxisInfo from the Builder's current fields, so one Builder can
       * produce several instances.
       */
      public AxisInfo build() {
         return new AxisInfo(this);
      }
   }
}
