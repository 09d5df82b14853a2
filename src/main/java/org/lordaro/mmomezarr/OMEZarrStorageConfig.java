/*
 * Holds the settings for an OME-Zarr dataset as a fluent builder. Every setter returns the same
 * instance so calls can be chained, and each getter returns the current value. The defaults are
 * ZSTD compression, unit pixel sizes in micrometer, one resolution level with auto-downsampling,
 * no sharding, a saving queue size of 50, and ZarrJavaBackend as the backend. Only the resolution
 * level count and the backend factory are validated.
 */
package org.lordaro.mmomezarr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.lordaro.mmomezarr.backend.ArrayBackend;
import org.lordaro.mmomezarr.backend.ZarrJavaBackend;

/**
 * Configuration for an OME-Zarr dataset.
 */
public final class OMEZarrStorageConfig {

   /**
    * getAxes returns this live list, so changes made through it, or through addAxis, alter the
    * config directly.
    */
   private List<AxisInfo> axes = new ArrayList<AxisInfo>();
   /**
    * Name of the axis treated as the position axis, "position" unless changed.
    */
   private String positionAxis = "position";

   private double pixelSizeY = 1.0;
   private double pixelSizeX = 1.0;
   private String spatialUnit = "micrometer";

   private Compression compression = Compression.ZSTD;

   private int chunkX = 0;
   private int chunkY = 0;

   private boolean sharding = false;
   private int shardSizeChunks = 1;

   /**
    * Always at least 1, because numResolutionLevels rejects smaller values.
    */
   private int numResolutionLevels = 1;
   private boolean autoDownsample = true;

   private int savingQueueSize = 50;

   /**
    * Builds the storage backend from a dataset root path; by default this is a new ZarrJavaBackend
    * on that path.
    */
   private Function<Path, ArrayBackend> backendFactory = ZarrJavaBackend::new;

   public OMEZarrStorageConfig() {}

   public List<AxisInfo> getAxes() {
      return axes;
   }

   public OMEZarrStorageConfig axes(List<AxisInfo> axes) {
      // Copies the given list, so later changes to the caller's list do not reach this config, and
      // addAxis then appends to the copy.
      this.axes = new ArrayList<AxisInfo>(axes);
      return this;
   }

   public OMEZarrStorageConfig addAxis(AxisInfo axis) {
      this.axes.add(axis);
      return this;
   }

   public String getPositionAxis() {
      return positionAxis;
   }

   public OMEZarrStorageConfig positionAxis(String positionAxis) {
      this.positionAxis = positionAxis;
      return this;
   }

   public double getPixelSizeY() {
      return pixelSizeY;
   }

   public double getPixelSizeX() {
      return pixelSizeX;
   }

   // isotropic
   public OMEZarrStorageConfig pixelSize(double sizeYAndX) {
      // Sets Y and X to the same value, for example pixelSize(0.65) gives 0.65 for both.
      this.pixelSizeY = sizeYAndX;
      this.pixelSizeX = sizeYAndX;
      return this;
   }

   public OMEZarrStorageConfig pixelSize(double sizeY, double sizeX) {
      this.pixelSizeY = sizeY;
      this.pixelSizeX = sizeX;
      return this;
   }

   public String getSpatialUnit() {
      return spatialUnit;
   }

   public OMEZarrStorageConfig spatialUnit(String spatialUnit) {
      this.spatialUnit = spatialUnit;
      return this;
   }

   public Compression getCompression() {
      return compression;
   }

   public OMEZarrStorageConfig compression(Compression compression) {
      this.compression = compression;
      return this;
   }

   public int getChunkX() {
      return chunkX;
   }

   public int getChunkY() {
      return chunkY;
   }

   /**
    * The arguments are ordered Y then X, the reverse of the method name: chunkXY(256, 512) gives
    * chunkY 256 and chunkX 512.
    */
   public OMEZarrStorageConfig chunkXY(int chunkY, int chunkX) {
      this.chunkY = chunkY;
      this.chunkX = chunkX;
      return this;
   }

   public boolean isSharding() {
      return sharding;
   }

   public int getShardSizeChunks() {
      return shardSizeChunks;
   }

   /**
    * Stores both values as given; shardSizeChunks is kept even when sharding is false.
    */
   public OMEZarrStorageConfig sharding(boolean sharding, int shardSizeChunks) {
      this.sharding = sharding;
      this.shardSizeChunks = shardSizeChunks;
      return this;
   }

   public int getNumResolutionLevels() {
      return numResolutionLevels;
   }

   public OMEZarrStorageConfig numResolutionLevels(int levels) {
      // Zero or a negative value throws, leaving the previous level count in place.
      if (levels < 1) {
         throw new IllegalArgumentException("numResolutionLevels must be >= 1");
      }
      this.numResolutionLevels = levels;
      return this;
   }

   public boolean isAutoDownsample() {
      return autoDownsample;
   }

   public OMEZarrStorageConfig autoDownsample(boolean autoDownsample) {
      this.autoDownsample = autoDownsample;
      return this;
   }

   public int getSavingQueueSize() {
      return savingQueueSize;
   }

   public OMEZarrStorageConfig savingQueueSize(int savingQueueSize) {
      this.savingQueueSize = savingQueueSize;
      return this;
   }

   public Function<Path, ArrayBackend> getBackendFactory() {
      return backendFactory;
   }

   public OMEZarrStorageConfig backendFactory(Function<Path, ArrayBackend> backendFactory) {
      // Rejecting null means getBackendFactory never returns null.
      if (backendFactory == null) {
         throw new IllegalArgumentException("backendFactory must not be null");
      }
      this.backendFactory = backendFactory;
      return this;
   }
}
