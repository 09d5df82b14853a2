/*
 * Checks an image's RGB flag and bit depth and maps them to the uint8 or uint16 Zarr dtype, or
 * recovers a pixel type from a dtype read off disk. Instances are immutable and come only from
 * these two factories.
 */
package org.lordaro.mmomezarr;

/**
 * How pixels are stored: grey images only, 1-8 bits in uint8 ({@code byte[]}) and 9-16 bits in
 * uint16 ({@code short[]}).
 */
public final class PixelType {

   private final int bitDepth;
   private final String zarrDtype;

   private PixelType(int bitDepth, String zarrDtype) {
      this.bitDepth = bitDepth;
      this.zarrDtype = zarrDtype;
   }

   /**
    * Throws on the caller's thread, so an unsupported first image is refused before any write.
    */
   public static PixelType of(boolean rgb, int bitDepth) {
      // RGB is refused at every depth, and so is a depth of 0, or of 17 and above.
      if (rgb || bitDepth < 1 || bitDepth > 16) {
         throw new IllegalArgumentException(
               "Unsupported pixel type: rgb=" + rgb + ", bitDepth=" + bitDepth);
      }
      // The boundary falls between 8 and 9 bits. 8 bits still fits uint8, while a depth of 12
      // gives uint16 and therefore short[] pixels.
      return new PixelType(bitDepth, bitDepth <= 8 ? "uint8" : "uint16");
   }

   /**
    * The bit depth is not stored on disk, so a reopened dataset reports the full dtype width.
    */
   public static PixelType fromZarrDtype(String dtype) {
      if ("uint8".equals(dtype)) {
         return new PixelType(8, dtype);
      }
      if ("uint16".equals(dtype)) {
         return new PixelType(16, dtype);
      }
      throw new IllegalArgumentException("Unsupported zarr dtype: " + dtype);
   }

   public int bitDepth() {
      return bitDepth;
   }

   public String zarrDtype() {
      return zarrDtype;
   }
}
