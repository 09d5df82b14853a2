package org.lordaro.mmomezarr;

/**
 * Holds constants only; the private constructor blocks instantiation.
 */
public final class Version {

   // implementation versions
   public static final int MAJOR = 1;
   public static final int MINOR = 0;

   // OME-NGFF spec version
   public static final String NGFF_VERSION = "0.5";

   // Zarr storage format version
   public static final int ZARR_FORMAT = 3;

   private Version() {}
}
