package org.lordaro.mmomezarr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.lordaro.mmomezarr.backend.ArrayBackend;
import org.lordaro.mmomezarr.metadata.NgffMetadataBuilder;
import org.lordaro.mmomezarr.metadata.PerImageMetadataStore;

/**
 * Micro-Manager's multi-resolution OME-Zarr storage, implementing {@link MultiresOMEZarrAPI}.
 *
 * <p>The image layout (axes, dtype, shape) is resolved lazily at the first {@link #putImage}; the
 * root group is written then, and each resolution-level array is created on demand at the
 * then-current {@code numResLevels}.
 *
 * <p>On the caller thread: layout resolution, per-image metadata bookkeeping in
 * {@link PerImageMetadataStore}, and a "pending" map that lets {@link #getImage} and
 * {@link #getEssentialImageMetadata} answer for images not yet written to disk.
 *
 * <p>On the single FIFO writing thread: per-position array creation, block writes of level
 * {@code firstLevel} and the downsampled levels above it (via {@link Downsampler}), and the
 * sidecar append. A failing task parks its exception in {@link #writingException}; the next
 * {@link #putImage} re-throws it as a {@link RuntimeException}.
 */
public final class OMEZarrStorage implements MultiresOMEZarrAPI {

  private static final String MM_NS = "micro-manager";

  private final Path root;
  private final String name;
  private final String uniqueAcqName;
  private final String summaryMetadataJson;
  private final OMEZarrStorageConfig config;
  private final ArrayBackend backend;
  private final PerImageMetadataStore perImageMeta;

  /**
   * Single FIFO writing thread. Tasks are staged in the bounded {@link #writingQueue}; when the
   * writer falls behind, {@link #submitWrite}'s {@code put()} blocks the caller.
   */
  private final ExecutorService writeExecutor;

  private final int writingQueueMaxSize;
  // Queued tasks awaiting the writing thread; lets getWritingQueueTaskSize report the real
  // backlog. Bounded, so the caller blocks when the writer cannot keep up.
  private final LinkedBlockingQueue<FutureTask<Void>> writingQueue;
  // Most recent exception thrown by a task body; re-thrown by the next putImage and by
  // checkForWritingException.
  private volatile Exception writingException;

  /** Deposited-not-yet-written images, keyed by {@code (level, axesKey)}. */
  private final Map<String, PendingImage> pending = new ConcurrentHashMap<>();

  /** {@code level -> set of axes keys} that are pending or written at that level. */
  private final Map<Integer, Set<String>> keysByLevel = new ConcurrentHashMap<>();

  /** Free-form {@code micro-manager.custom} metadata, stored in the root group. */
  private final Map<String, String> customMetadata = new ConcurrentHashMap<>();

  /**
   * Position indices whose per-level arrays (and, for multi-position, image group) have been
   * created. Added to under a monitor in {@link #ensurePositionInitialized}.
   */
  private final Set<Integer> initializedPositions = ConcurrentHashMap.newKeySet();

  // ---- resolved layout: written once, by resolveLayout or loadLayoutFromDisk ----
  private volatile boolean layoutResolved;
  private volatile PixelType pixelType;
  private volatile int fullWidth;
  private volatile int fullHeight;
  private volatile List<AxisInfo> nonSpatialAxes;
  private volatile boolean multiPosition;

  /**
   * Current total resolution-level count. Starts at {@code config.getNumResolutionLevels()} (or
   * the on-disk count when loaded) and only grows via {@link #setMaxResolutionLevel}.
   */
  private volatile int numResLevels;

  private volatile boolean finished;

  private final boolean readOnly;

  /** A deposited image awaiting its write: the raw pixels plus the essential metadata record. */
  private static final class PendingImage {
    final Object pix;
    final EssentialImageMetadata essential;

    PendingImage(Object pix, EssentialImageMetadata essential) {
      this.pix = pix;
      this.essential = essential;
    }
  }

  /**
   * Creates a new, empty, writable OME-Zarr dataset directory {@code <dir>/<name>.ome.zarr},
   * uniquified with a numeric suffix if it already exists. No array is created here — the layout
   * is resolved lazily on the first {@link #putImage}.
   */
  public OMEZarrStorage(String dir, String name, String summaryMetadataJson,
      OMEZarrStorageConfig config) {
    this.readOnly = false;
    this.name = name;
    this.config = (config == null) ? new OMEZarrStorageConfig() : config;
    this.summaryMetadataJson = summaryMetadataJson;
    this.numResLevels = this.config.getNumResolutionLevels();

    // Append the ".ome.zarr" extension if the caller didn't.
    String dirName = name.endsWith(".ome.zarr") ? name : name + ".ome.zarr";
    this.root = uniquify(Paths.get(dir, dirName));
    this.uniqueAcqName = root.getFileName().toString();
    try {
      Files.createDirectories(root);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    this.backend = this.config.getBackendFactory().apply(root);
    this.perImageMeta = PerImageMetadataStore.createWritable(root);

    this.writingQueueMaxSize = this.config.getSavingQueueSize();
    this.writingQueue = new LinkedBlockingQueue<>(this.writingQueueMaxSize);
    this.writeExecutor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "OMEZarr writing executor");
      t.setDaemon(true);
      return t;
    });
  }

  /** Opens an existing dataset, read-only. */
  public static OMEZarrStorage load(String dir) {
    return load(dir, null);
  }

  /** Opens an existing dataset with an explicit config, read-only; the layout comes from disk. */
  public static OMEZarrStorage load(String dir, OMEZarrStorageConfig config) {
    return new OMEZarrStorage(Paths.get(dir),
        config == null ? new OMEZarrStorageConfig() : config);
  }

  private OMEZarrStorage(Path root, OMEZarrStorageConfig config) {
    this.readOnly = true;
    this.finished = true;
    this.root = root;
    this.name = root.getFileName().toString();
    this.uniqueAcqName = this.name;
    this.config = config;
    this.backend = config.getBackendFactory().apply(root);
    this.perImageMeta = PerImageMetadataStore.openReadOnly(root);

    this.writingQueueMaxSize = this.config.getSavingQueueSize();
    this.writingQueue = new LinkedBlockingQueue<>(this.writingQueueMaxSize);
    this.writeExecutor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "OMEZarr writing executor");
      t.setDaemon(true);
      return t;
    });

    // Read the root group's Micro-Manager metadata, then discover the image layout.
    String loadedSummary = null;
    try {
      Map<String, Object> rootAttrs = backend.readGroupJson("");
      this.multiPosition = rootAttrs.containsKey("bioformats2raw.layout");
      Object mm = rootAttrs.get(MM_NS);
      if (mm instanceof Map) {
        Map<?, ?> mmMap = (Map<?, ?>) mm;
        Object s = mmMap.get("summary");
        if (s != null) {
          loadedSummary = JsonUtil.toJson(s);
        }
        Object custom = mmMap.get("custom");
        if (custom instanceof Map) {
          for (Map.Entry<?, ?> e : ((Map<?, ?>) custom).entrySet()) {
            customMetadata.put(String.valueOf(e.getKey()), JsonUtil.toJson(e.getValue()));
          }
        }
      }
      loadLayoutFromDisk();
    } catch (Exception e) {
      // No caller gets a store to close, so what the load opened is closed here.
      perImageMeta.close();
      backend.close();
      throw new RuntimeException("Failed to load dataset at " + root, e);
    }
    this.summaryMetadataJson = loadedSummary;
  }

  // =========================================================================
  // putImage
  // =========================================================================

  @Override
  public Future<Void> putImage(Object pixels, String metadataJson, Map<String, Object> axes,
      boolean rgb, int bitDepth, int imageHeight, int imageWidth) {
    return putImageInternal(pixels, metadataJson, axes, rgb, bitDepth, imageHeight, imageWidth, -1);
  }

  @Override
  public Future<Void> putImage(Object pixels, String metadataJson, Map<String, Object> axes,
      boolean rgb, int bitDepth, int imageHeight, int imageWidth, int resolutionLevel) {
    return putImageInternal(pixels, metadataJson, axes, rgb, bitDepth, imageHeight, imageWidth, resolutionLevel);
  }

  private Future<Void> putImageInternal(Object pix, String mdJson, Map<String, Object> axes,
      boolean rgb, int pixelDepth, int height, int width, int explicitLevel) {
    if (readOnly || finished) {
      throw new IllegalStateException("Dataset is not writable.");
    }
    // Surface a previous failed write before accepting more work.
    rethrowIfWriteFailed();

    // ---- lazy layout decisions, on the caller thread ----
    if (!layoutResolved) {
      synchronized (this) {
        if (!layoutResolved) {
          resolveLayout(axes, rgb, pixelDepth, width, height);
        }
      }
    }
    final PixelType pt = pixelType;
    final Map<String, Object> axesCopy = new LinkedHashMap<>(axes);
    final String axesKey = AxesKey.serialize(axesCopy);
    final int posIndex = multiPosition ? AxesKey.intValue(axesCopy, config.getPositionAxis(), 0) : 0;

    // ---- synchronous, on the caller thread: per-image metadata + pending map ----
    perImageMeta.put(axesKey, mdJson);

    // An explicit level writes only that level; otherwise level 0 is written, plus every
    // downsampled level when auto-downsampling is enabled.
    int firstWriteLevel = (explicitLevel >= 0) ? explicitLevel : 0;
    int lastWriteLevel = (explicitLevel >= 0)
        ? explicitLevel
        : (config.isAutoDownsample() ? numResLevels - 1 : 0);
    int firstW = levelWidth(firstWriteLevel);
    int firstH = levelHeight(firstWriteLevel);
    EssentialImageMetadata essential = new EssentialImageMetadata(firstW, firstH, pt.bitDepth(), false);
    pending.put(pendingKey(firstWriteLevel, axesKey), new PendingImage(pix, essential));
    for (int lv = firstWriteLevel; lv <= lastWriteLevel; lv++) {
      keysByLevel.computeIfAbsent(lv, k -> ConcurrentHashMap.newKeySet()).add(axesKey);
    }

    // ---- asynchronous, on the writing thread: position init + pyramid writes + sidecar append ----
    return submitWrite(() -> {
      ensurePositionInitialized(posIndex);
      // Write the first level with the caller's pixels, then each higher level by downsampling
      // the previous one.
      Object cur = pix;
      int w = levelWidth(firstWriteLevel);
      int h = levelHeight(firstWriteLevel);
      writeLevel(posIndex, firstWriteLevel, axesCopy, cur);
      for (int lv = firstWriteLevel + 1; lv <= lastWriteLevel; lv++) {
        cur = Downsampler.downsample(cur, w, h, pt);
        w = Downsampler.downWidth(w);
        h = Downsampler.downHeight(h);
        writeLevel(posIndex, lv, axesCopy, cur);
      }
      // Pixels are on disk now; later reads go to the arrays.
      perImageMeta.append(axesCopy, mdJson);
      pending.remove(pendingKey(firstWriteLevel, axesKey));
      return null;
    });
  }

  /**
   * Creates every per-level array of {@code posIndex} (and, for multi-position datasets, its
   * image group) the first time the position is written. Double-checked: an unsynchronized
   * membership test, then creation and registration under a monitor on
   * {@link #initializedPositions}.
   */
  private void ensurePositionInitialized(int posIndex) throws Exception {
    if (initializedPositions.contains(posIndex)) {
      return;
    }
    synchronized (initializedPositions) {
      if (initializedPositions.contains(posIndex)) {
        return;
      }
      for (int level = 0; level < numResLevels; level++) {
        ensureLevelArrayAt(posIndex, level, numResLevels);
      }
      if (multiPosition) {
        writeImageGroup(posIndex, numResLevels);
      }
      initializedPositions.add(posIndex);
    }
  }

  // =========================================================================
  // Pyramid writes
  // =========================================================================

  /**
   * Writes one plane at {@code level} of a position's pyramid, creating the level array if
   * needed and growing its non-spatial extent to cover the plane's indices. Runs on the writing
   * thread.
   */
  private void writeLevel(int posIndex, int level, Map<String, Object> axes, Object pix) throws Exception {
    ensureLevelArray(posIndex, level);
    String arrayId = arrayId(posIndex, level);
    int rank = nonSpatialAxes.size() + 2;
    long[] offset = new long[rank];
    long[] minShape = new long[rank];
    for (int i = 0; i < nonSpatialAxes.size(); i++) {
      int idx = AxesKey.intValue(axes, nonSpatialAxes.get(i).getName(), 0);
      offset[i] = idx;
      minShape[i] = idx + 1;
    }
    int lh = levelHeight(level);
    int lw = levelWidth(level);
    offset[rank - 2] = 0; offset[rank - 1] = 0;
    minShape[rank - 2] = lh; minShape[rank - 1] = lw;
    backend.ensureShape(arrayId, minShape);
    int[] blockShape = new int[rank];
    Arrays.fill(blockShape, 1);
    blockShape[rank - 2] = lh;
    blockShape[rank - 1] = lw;
    backend.writeBlock(arrayId, offset, blockShape, pix);
  }

  // =========================================================================
  // Downsampling resolution: setMaxResolutionLevel
  // =========================================================================

  @Override
  public int getNumResLevels() {
    return numResLevels;
  }

  @Override
  public synchronized void setMaxResolutionLevel(int newNumLevels) {
    if (!layoutResolved) {
      // Nothing to resize yet — the layout is resolved lazily at the first putImage.
      return;
    }
    if (newNumLevels <= numResLevels) {
      // Shrinking is a no-op.
      return;
    }
    final int oldLevels = numResLevels;
    // Writing-thread task: for each new level and each known position, create the level array
    // and downsample the previous level's pixels read back from disk. The FIFO queue guarantees
    // every previously submitted write has landed before this runs.
    Future<Void> f = submitWrite(() -> {
      for (int level = oldLevels; level < newNumLevels; level++) {
        for (Integer posIndex : new ArrayList<>(initializedPositions)) {
          ensureLevelArrayAt(posIndex, level, newNumLevels);
          Set<String> keys = keysByLevel.getOrDefault(level - 1, Collections.emptySet());
          for (String key : new ArrayList<>(keys)) {
            Map<String, Object> axes = AxesKey.deserialize(key);
            if (multiPosition && AxesKey.intValue(axes, config.getPositionAxis(), 0) != posIndex) {
              continue;
            }
            Object prev = readPlane(posIndex, level - 1, axes);
            if (prev == null) {
              continue;
            }
            Object down = Downsampler.downsample(prev, levelWidth(level - 1), levelHeight(level - 1), pixelType);
            writeLevel(posIndex, level, axes, down);
            // Make the freshly written level visible to getImage/hasImage.
            keysByLevel.computeIfAbsent(level, k -> ConcurrentHashMap.newKeySet()).add(key);
          }
        }
      }
      numResLevels = newNumLevels;
      // Rewrite the multiscales metadata so the new "datasets" list is visible to readers.
      rewriteAllImageGroupMetadata();
      return null;
    });
    awaitWrite(f);
  }

  @Override
  public OMEZarrImage getImage(Map<String, Object> axes) {
    return getImage(axes, 0);
  }

  @Override
  public OMEZarrImage getImage(Map<String, Object> axes, int level) {
    String axesKey = AxesKey.serialize(axes);
    // Pending (not yet executed write): return the just-deposited image immediately.
    PendingImage p = pending.get(pendingKey(level, axesKey));
    if (p != null) {
      return new OMEZarrImage(p.pix, perImageMeta.get(axesKey));
    }
    // Lower resolution of a pending level-0 image: downsample on the caller thread.
    Object pix = pendingDownsampled(axesKey, level);
    if (pix == null && hasImage(axes, level)) {
      // Read from disk at the requested level; an image never written there reads as null.
      pix = readPlane(posIndexOf(axes), level, axes);
    }
    if (pix == null) {
      return null;
    }
    return new OMEZarrImage(pix, perImageMeta.get(axesKey));
  }

  /**
   * Returns a caller-thread downsample of a pending level-0 image if {@code resolutionLevel >= 1}
   * and the image is registered at that level; {@code null} otherwise.
   */
  private Object pendingDownsampled(String axesKey, int resolutionLevel) {
    if (resolutionLevel <= 0) {
      return null;
    }
    Set<String> keys = keysByLevel.get(resolutionLevel);
    if (keys == null || !keys.contains(axesKey)) {
      return null;
    }
    PendingImage base = pending.get(pendingKey(0, axesKey));
    if (base == null) {
      // Level 0 is no longer pending; the caller falls back to a disk read.
      return null;
    }
    Object pix = base.pix;
    int w = base.essential.getWidth();
    int h = base.essential.getHeight();
    for (int l = 0; l < resolutionLevel; l++) {
      pix = Downsampler.downsample(pix, w, h, pixelType);
      w = Downsampler.downWidth(w);
      h = Downsampler.downHeight(h);
    }
    return pix;
  }

  @Override
  public String getImageMetadata(Map<String, Object> axes) {
    return perImageMeta.get(AxesKey.serialize(axes));
  }

  @Override
  public EssentialImageMetadata getEssentialImageMetadata(Map<String, Object> axes) {
    return getEssentialImageMetadata(axes, 0);
  }

  @Override
  public EssentialImageMetadata getEssentialImageMetadata(Map<String, Object> axes, int level) {
    String axesKey = AxesKey.serialize(axes);
    // Pending image: its recorded metadata. Otherwise the level array's shape if it exists,
    // else the computed level dimensions.
    PendingImage p = pending.get(pendingKey(level, axesKey));
    if (p != null) {
      return p.essential;
    }
    if (!hasImage(axes, level)) {
      return null;
    }
    long[] shape = levelShape(posIndexOf(axes), level);
    int w = (shape != null) ? (int) shape[shape.length - 1] : levelWidth(level);
    int h = (shape != null) ? (int) shape[shape.length - 2] : levelHeight(level);
    return new EssentialImageMetadata(w, h, pixelType.bitDepth(), false);
  }

  @Override
  public boolean hasImage(Map<String, Object> axes) {
    return hasImage(axes, 0);
  }

  @Override
  public boolean hasImage(Map<String, Object> axes, int level) {
    String axesKey = AxesKey.serialize(axes);
    if (pending.containsKey(pendingKey(level, axesKey))) {
      return true;
    }
    Set<String> keys = keysByLevel.get(level);
    return keys != null && keys.contains(axesKey);
  }

  @Override
  public Set<Map<String, Object>> getAxesSet() {
    Set<Map<String, Object>> out = new HashSet<>();
    // Level 0 is the canonical view of which images exist.
    Set<String> keys = keysByLevel.getOrDefault(0, Collections.emptySet());
    for (String key : keys) {
      out.add(AxesKey.deserialize(key));
    }
    return out;
  }

  /**
   * Reads one full plane of the requested level from disk. Returns {@code null} if the layout is
   * unresolved, the level array doesn't exist, or an axis index is out of range.
   */
  private Object readPlane(int posIndex, int level, Map<String, Object> axes) {
    if (!layoutResolved) {
      return null;
    }
    try {
      long[] shape = levelShape(posIndex, level);
      if (shape == null) {
        return null;
      }
      int rank = shape.length;
      long[] offset = new long[rank];
      int[] blockShape = new int[rank];
      Arrays.fill(blockShape, 1);
      for (int i = 0; i < rank - 2; i++) {
        int idx = AxesKey.intValue(axes, nonSpatialAxes.get(i).getName(), 0);
        if (idx < 0 || idx >= shape[i]) {
          return null;
        }
        offset[i] = idx;
      }
      blockShape[rank - 2] = (int) shape[rank - 2];
      blockShape[rank - 1] = (int) shape[rank - 1];
      return backend.readBlock(arrayId(posIndex, level), offset, blockShape);
    } catch (Exception e) {
      throw new RuntimeException("Read failed at level " + level, e);
    }
  }

  /** The per-position-per-level array's shape, opening it via the backend if needed. */
  private long[] levelShape(int posIndex, int level) {
    String arrayId = arrayId(posIndex, level);
    if (!backend.hasArray(arrayId)) {
      // Not yet opened by the backend: probe for its zarr.json before claiming absence.
      String relPath = relPath(posIndex, level);
      if (!Files.exists(root.resolve(relPath).resolve("zarr.json"))) {
        return null;
      }
      try {
        backend.openArray(arrayId, relPath);
      } catch (Exception e) {
        throw new RuntimeException("Failed to open level array " + relPath, e);
      }
    }
    return backend.getShape(arrayId);
  }

  @Override
  public String getSummaryMetadata() {
    return summaryMetadataJson;
  }

  @Override
  public synchronized void setCustomMetadata(String key, String json) {
    customMetadata.put(key, json);
    if (!readOnly && layoutResolved) {
      try {
        writeRootGroup();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public String getCustomMetadata(String key) {
    return customMetadata.get(key);
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  @Override
  public void checkForWritingException() throws Exception {
    if (writingException != null) {
      throw writingException;
    }
  }

  /**
   * Drains the writing queue and finalizes the store. A no-op task submitted to the FIFO queue
   * completes only after every prior task has run; the backend is then flushed and the store
   * marked finished. On a read-only or already finished store this does nothing.
   */
  @Override
  public void finishedWriting() {
    if (readOnly || finished) {
      return;
    }
    // Drain everything: a no-op task on the FIFO queue resolves after every prior submitWrite.
    Future<Void> f = submitWrite(() -> null);
    awaitWrite(f);
    try {
      backend.flush();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    finished = true;
  }

  @Override
  public String getDiskLocation() {
    return root.toString();
  }

  @Override
  public String getUniqueAcqName() {
    return uniqueAcqName;
  }

  /**
   * Current writing-queue backlog. When it equals {@link #getWritingQueueTaskMaxSize()}, further
   * {@code putImage} calls block until the writer catches up.
   *
   * @return the number of tasks submitted but not yet picked up by the writing thread
   */
  @Override
  public int getWritingQueueTaskSize() {
    return (writingQueue == null) ? 0 : writingQueue.size();
  }

  @Override
  public int getWritingQueueTaskMaxSize() {
    return writingQueueMaxSize;
  }

  @Override
  public void close() {
    try {
      closeAndWait();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void closeAndWait() throws InterruptedException {
    try {
      if (!readOnly && !finished) {
        finishedWriting();
      }
    } finally {
      // Released even when the final drain or flush fails.
      if (writeExecutor != null) {
        writeExecutor.shutdown();
      }
      perImageMeta.close();
      backend.close();
    }
  }

  // =========================================================================
  // Writing executor
  // =========================================================================

  /**
   * Submits a task to the single FIFO writing thread and returns its {@link Future}. The task is
   * staged in the bounded {@link #writingQueue} (blocking the caller when full) and taken from it
   * by the writing thread when it runs. A task-body {@link Exception} is stored in
   * {@link #writingException} and re-thrown to the future.
   *
   * <p>An interrupt while waiting to queue is surfaced as a {@link RuntimeException}.
   */
  private Future<Void> submitWrite(Callable<Void> task) {
    FutureTask<Void> ft = new FutureTask<>(() -> {
      try {
        return task.call();
      } catch (Exception e) {
        writingException = e;
        throw e;
      }
    });
    try {
      writingQueue.put(ft);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while queueing write", e);
    }
    writeExecutor.submit(() -> {
      try {
        writingQueue.take().run();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    return ft;
  }

  /**
   * Awaits a queued write future, wrapping an execution failure or an interrupt in a
   * RuntimeException.
   */
  private void awaitWrite(Future<Void> f) {
    try {
      f.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while waiting for write", e);
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  /** Refuses new writes once an asynchronous write has failed. */
  private void rethrowIfWriteFailed() {
    if (writingException != null) {
      throw new RuntimeException("A previous write failed", writingException);
    }
  }

  // =========================================================================
  // Layout resolution + reopen
  // =========================================================================

  /** Resolves the layout from the FIRST image: fixes axes, dtype, and writes the root group. */
  private void resolveLayout(Map<String, Object> axes, boolean rgb, int bitDepth, int width, int height) {
    this.pixelType = PixelType.of(rgb, bitDepth);
    this.fullWidth = width;
    this.fullHeight = height;
    this.multiPosition = axes.containsKey(config.getPositionAxis());
    this.nonSpatialAxes = resolveAxes(axes);
    // Root group is written now; per-position per-level arrays are created on the writing thread.
    try {
      writeRootGroup();
    } catch (Exception e) {
      throw new RuntimeException("Failed to write root group", e);
    }
    layoutResolved = true;
  }

  /**
   * The non-spatial axes (everything but the last two): from config, or inferred from the first
   * image's axes in canonical order — position excluded (it selects a group, not a dimension).
   */
  private List<AxisInfo> resolveAxes(Map<String, Object> firstAxes) {
    if (!config.getAxes().isEmpty()) {
      List<AxisInfo> out = new ArrayList<>();
      for (AxisInfo a : config.getAxes()) {
        if (a.getType() != DimensionType.POSITION && !a.getName().equals(config.getPositionAxis())) {
          out.add(a);
        }
      }
      return out;
    }
    List<String> names = new ArrayList<>(firstAxes.keySet());
    names.remove(config.getPositionAxis());
    names.sort(Comparator.comparingInt(OMEZarrStorage::canonicalRank).thenComparing(Comparator.naturalOrder()));
    List<AxisInfo> out = new ArrayList<>();
    for (String n : names) {
      out.add(AxisInfo.builder(n).type(inferType(n)).build());
    }
    return out;
  }

  private static int canonicalRank(String axis) {
    switch (axis.toLowerCase()) {
      case "time": case "t": return 0;
      case "channel": case "c": return 1;
      case "z": return 2;
      default: return 3;
    }
  }

  private static DimensionType inferType(String axis) {
    switch (axis.toLowerCase()) {
      case "time": case "t": return DimensionType.TIME;
      case "channel": case "c": return DimensionType.CHANNEL;
      case "z": return DimensionType.SPACE;
      default: return DimensionType.OTHER;
    }
  }

  /** Creates the level array of {@code posIndex} if it does not exist yet. */
  private void ensureLevelArray(int posIndex, int level) throws Exception {
    ensureLevelArrayAt(posIndex, level, numResLevels);
  }

  /** Creates the zarr array for {@code (posIndex, level)} if the backend doesn't have it. */
  private void ensureLevelArrayAt(int posIndex, int level, int totalLevels) throws Exception {
    String arrayId = arrayId(posIndex, level);
    if (backend.hasArray(arrayId)) {
      return;
    }
    int rank = nonSpatialAxes.size() + 2;
    long[] shape = new long[rank];
    int[] chunk = new int[rank];
    for (int i = 0; i < nonSpatialAxes.size(); i++) {
      Integer count = nonSpatialAxes.get(i).getCount();
      shape[i] = (count != null) ? count : 1L;  // unknown counts start at 1 and grow via ensureShape
      chunk[i] = 1;
    }
    int lh = levelHeight(level);
    int lw = levelWidth(level);
    shape[rank - 2] = lh;
    shape[rank - 1] = lw;
    chunk[rank - 2] = (config.getChunkY() > 0) ? Math.min(config.getChunkY(), lh) : lh;
    chunk[rank - 1] = (config.getChunkX() > 0) ? Math.min(config.getChunkX(), lw) : lw;

    int[] shard = null;
    if (config.isSharding()) {
      shard = new int[rank];
      for (int i = 0; i < rank; i++) {
        shard[i] = chunk[i] * ((i >= rank - 2) ? config.getShardSizeChunks() : 1);
      }
    }
    backend.createArray(arrayId, relPath(posIndex, level), shape, chunk, shard, pixelType.zarrDtype(),
        config.getCompression().getId());
  }

  /** The dataset root group: bf2raw group for multi-position, flat ome.zarr group for single. */
  private void writeRootGroup() throws Exception {
    Map<String, Object> attrs = new LinkedHashMap<>();
    if (multiPosition) {
      attrs.putAll(NgffMetadataBuilder.buildBf2RawRootAttributes());
    } else {
      attrs.putAll(NgffMetadataBuilder.buildImageAttributes(nonSpatialAxes, config.getPixelSizeY(),
          config.getPixelSizeX(), config.getSpatialUnit(), numResLevels, pixelType));
    }
    attrs.put(MM_NS, buildMmNamespace());
    backend.writeGroupJson("", attrs);
  }

  /** A bf2raw position group's ome.zarr attrs (multi-position only). */
  private void writeImageGroup(int posIndex, int totalLevels) throws Exception {
    Map<String, Object> attrs =
        NgffMetadataBuilder.buildImageAttributes(nonSpatialAxes, config.getPixelSizeY(), config.getPixelSizeX(),
            config.getSpatialUnit(), totalLevels, pixelType);
    backend.writeGroupJson(groupPath(posIndex), attrs);
  }

  /** Re-emits every image/root-group's multiscales attrs at the current level count (after resize). */
  private void rewriteAllImageGroupMetadata() throws Exception {
    if (multiPosition) {
      for (Integer posIndex : new ArrayList<>(initializedPositions)) {
        writeImageGroup(posIndex, numResLevels);
      }
    } else {
      writeRootGroup();
    }
  }

  private Map<String, Object> buildMmNamespace() {
    Map<String, Object> mm = new LinkedHashMap<>();
    if (summaryMetadataJson != null) {
      mm.put("summary", JsonUtil.parseObject(summaryMetadataJson));
    }
    if (!customMetadata.isEmpty()) {
      Map<String, Object> custom = new LinkedHashMap<>();
      for (Map.Entry<String, String> e : customMetadata.entrySet()) {
        custom.put(e.getKey(), JsonUtil.parseObject(e.getValue()));
      }
      mm.put("custom", custom);
    }
    mm.put("formatMajor", Version.MAJOR);
    mm.put("formatMinor", Version.MINOR);
    return mm;
  }

  /** Discovers the layout from an existing dataset's multiscales metadata and level-0 array. */
  private void loadLayoutFromDisk() throws Exception {
    String imageGroup = multiPosition ? firstPositionGroup() : "";
    if (imageGroup == null) {
      return; // no position groups yet
    }
    Map<String, Object> attrs = backend.readGroupJson(imageGroup);
    Object msObj = attrs.get("multiscales");
    if (!(msObj instanceof List) || ((List<?>) msObj).isEmpty()) {
      return;
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> ms = ((List<Map<String, Object>>) msObj).get(0);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> axesList = (List<Map<String, Object>>) ms.get("axes");
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> datasets = (List<Map<String, Object>>) ms.get("datasets");
    numResLevels = datasets.size();

    // Non-spatial axes = all but the last two.
    List<AxisInfo> nonSpatial = new ArrayList<>();
    for (int i = 0; i < axesList.size() - 2; i++) {
      Map<String, Object> a = axesList.get(i);
      String axisName = String.valueOf(a.get("name"));
      DimensionType type = inferType(axisName);
      Object t = a.get("type");
      if (t != null) {
        type = ngffToType(String.valueOf(t));
      }
      AxisInfo.Builder b = AxisInfo.builder(axisName).type(type);
      if (a.get("unit") != null) {
        b.unit(String.valueOf(a.get("unit")));
      }
      nonSpatial.add(b.build());
    }
    nonSpatialAxes = nonSpatial;

    String rel = multiPosition ? imageGroup + "/0" : "0";
    String arrayId = rel;
    backend.openArray(arrayId, rel);
    long[] shape = backend.getShape(arrayId);
    this.fullHeight = (int) shape[shape.length - 2];
    this.fullWidth = (int) shape[shape.length - 1];
    this.pixelType = PixelType.fromZarrDtype(backend.getDtype(arrayId));
    recoverSpatialCalibration(datasets, axesList);
    rebuildKeyIndexFromSidecar();

    // Mark every position group present on disk as initialized.
    if (multiPosition) {
      try (Stream<Path> s = Files.list(root)) {
        s.filter(Files::isDirectory)
            .map(p -> p.getFileName().toString())
            .filter(n -> n.chars().allMatch(Character::isDigit))
            .filter(n -> Files.exists(root.resolve(n).resolve("zarr.json")))
            .forEach(n -> initializedPositions.add(Integer.parseInt(n)));
      }
    } else {
      initializedPositions.add(0);
    }
    layoutResolved = true;
  }

  /** Recovers the pixel size and spatial unit from the level-0 coordinate transformation. */
  private void recoverSpatialCalibration(List<Map<String, Object>> datasets, List<Map<String, Object>> axesList) {
    try {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> cts = (List<Map<String, Object>>) datasets.get(0).get("coordinateTransformations");
      @SuppressWarnings("unchecked")
      List<Number> scale = (List<Number>) cts.get(0).get("scale");
      double py = scale.get(scale.size() - 2).doubleValue();
      double px = scale.get(scale.size() - 1).doubleValue();
      String unit = this.config.getSpatialUnit();
      Object u = axesList.get(axesList.size() - 2).get("unit");
      if (u != null) {
        unit = String.valueOf(u);
      }
      this.config.pixelSize(py, px).spatialUnit(unit);
    } catch (Exception e) {
      // Calibration recovery is best-effort; leave the config as we found it.
    }
  }

  /**
   * Registers every axes key recorded in the per-image metadata sidecar as present at every
   * level in {@code [0, max(1, numResLevels))}.
   */
  private void rebuildKeyIndexFromSidecar() {
    Set<String> recorded = perImageMeta.keySet();
    for (int level = 0; level < Math.max(1, numResLevels); level++) {
      Set<String> keys = ConcurrentHashMap.newKeySet();
      keys.addAll(recorded);
      keysByLevel.put(level, keys);
    }
  }

  private String firstPositionGroup() throws IOException {
    try (Stream<Path> s = Files.list(root)) {
      return s.filter(Files::isDirectory)
          .map(p -> p.getFileName().toString())
          .filter(n -> Files.exists(root.resolve(n).resolve("zarr.json")))
          .filter(n -> n.chars().allMatch(Character::isDigit))
          .sorted()
          .findFirst()
          .orElse(null);
    }
  }

  private static DimensionType ngffToType(String ngff) {
    switch (ngff) {
      case "time": return DimensionType.TIME;
      case "channel": return DimensionType.CHANNEL;
      case "space": return DimensionType.SPACE;
      default: return DimensionType.OTHER;
    }
  }

  @Override
  public int[] getImageBounds() {
    return new int[]{0, 0, fullWidth, fullHeight};
  }

  // =========================================================================
  // Helpers
  // =========================================================================

  private int posIndexOf(Map<String, Object> axes) {
    return multiPosition ? AxesKey.intValue(axes, config.getPositionAxis(), 0) : 0;
  }

  private int levelWidth(int level) {
    int w = fullWidth;
    for (int i = 0; i < level; i++) {
      w = Downsampler.downWidth(w);
    }
    return w;
  }

  private int levelHeight(int level) {
    int h = fullHeight;
    for (int i = 0; i < level; i++) {
      h = Downsampler.downHeight(h);
    }
    return h;
  }

  private String groupPath(int posIndex) {
    return multiPosition ? String.valueOf(posIndex) : "";
  }

  private String relPath(int posIndex, int level) {
    String gp = groupPath(posIndex);
    return gp.isEmpty() ? String.valueOf(level) : (gp + "/" + level);
  }

  /** The backend array identifier for {@code (posIndex, level)}; equal to {@link #relPath}. */
  private String arrayId(int posIndex, int level) {
    return relPath(posIndex, level);
  }

  /** Map key for the pending map: the level and the axes key, NUL-separated. */
  private static String pendingKey(int level, String axesKey) {
    return level + "\u0000" + axesKey;
  }

  private static Path uniquify(Path candidate) {
    if (!Files.exists(candidate)) {
      return candidate;
    }
    String base = candidate.getFileName().toString().replace(".ome.zarr", "");
    Path parent = candidate.getParent();
    int i = 1;
    while (true) {
      Path p = parent.resolve(base + "_" + i + ".ome.zarr");
      if (!Files.exists(p)) {
        return p;
      }
      i++;
    }
  }
}
