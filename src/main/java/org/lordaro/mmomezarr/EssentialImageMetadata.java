/*
 * Immutable holder of an image's width, height, bit depth and RGB flag. The storage returns it
 * from getEssentialImageMetadata so readers can size and interpret pixel arrays.
 */
package org.lordaro.mmomezarr;

/**
 * What a reader needs to interpret an image's pixels, without parsing its JSON metadata.
 */
public final class EssentialImageMetadata {

   private final int width;
   private final int height;
   private final int bitDepth;
   private final boolean rgb;

   public EssentialImageMetadata(int width, int height, int bitDepth, boolean rgb) {
      this.width = width;
      this.height = height;
      this.bitDepth = bitDepth;
      this.rgb = rgb;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public int getBitDepth() {
      return bitDepth;
   }

   public boolean isRgb() {
      return rgb;
   }
}
