package org.lordaro.mmomezarr;

/**
 * A fetched image and its display metadata.
 */
public final class OMEZarrImage {
   /**
    * Typed as Object so any primitive pixel array fits.
    */
   final public Object pix;
   final public String metadataJson;

   public OMEZarrImage(Object pixels, String metadataJson) {
      this.pix = pixels;
      this.metadataJson = metadataJson;
   }
}
