/*
 * Halves a grey plane in each direction by averaging 2x2 blocks, which gives the next
 * lower-resolution level. The size helpers let callers learn the new dimensions without doing the
 * averaging.
 */
package org.lordaro.mmomezarr;

/**
 * 2x2 mean downsampling, from one pyramid level to the next.
 */
final class Downsampler {

   private Downsampler() {}

   static int downWidth(int width) {
      // Floors odd sizes and never goes below 1: for example 5 gives 2, and 1 gives 1.
      return Math.max(1, width / 2);
   }

   static int downHeight(int height) {
      return Math.max(1, height / 2);
   }

   /**
    * Returns a new array; each pixel is the rounded mean of the pixels of its 2x2 block that
    * exist, read as unsigned.
    */
   static Object downsample(Object pixels, int width, int height, PixelType pixelType) {
      // The dtype alone picks the array type, so a 12-bit image is read and written as short[].
      boolean eightBit = "uint8".equals(pixelType.zarrDtype());
      int dw = downWidth(width);
      int dh = downHeight(height);
      byte[] in8 = eightBit ? (byte[]) pixels : null;
      short[] in16 = eightBit ? null : (short[]) pixels;
      byte[] out8 = eightBit ? new byte[dw * dh] : null;
      short[] out16 = eightBit ? null : new short[dw * dh];
      for (int y = 0; y < dh; y++) {
         for (int x = 0; x < dw; x++) {
            int sum = 0;
            int n = 0;
            // The min bound matters only for a dimension of 1: width 1 gives dw 1 and a one-column
            // block. For odd sizes above 1 the last row or column is never read; width 5 gives dw
            // 2, which covers columns 0-3.
            for (int sy = 2 * y; sy < Math.min(2 * y + 2, height); sy++) {
               for (int sx = 2 * x; sx < Math.min(2 * x + 2, width); sx++) {
                  int i = sy * width + sx;
                  // The masks undo Java's sign extension, so a stored 0xFFFF counts as 65535 and
                  // not -1.
                  sum += eightBit ? (in8[i] & 0xFF) : (in16[i] & 0xFFFF);
                  n++;
               }
            }
            // Adding n/2 before dividing rounds half up. Pixels 1,2,2,2 sum to 7, and (7+2)/4
            // gives 2; pixels 1,1,1,2 sum to 5, and (5+2)/4 gives 1.
            int mean = (sum + n / 2) / n;
            if (eightBit) {
               out8[y * dw + x] = (byte) mean;
            } else {
               out16[y * dw + x] = (short) mean;
            }
         }
      }
      return eightBit ? out8 : out16;
   }
}
