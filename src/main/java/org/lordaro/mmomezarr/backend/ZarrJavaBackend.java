/*
 * Implements ArrayBackend with zarr-java v3 arrays over an AtomicFilesystemStore. createArray or
 * openArray registers an open Array under a caller-chosen id, and every other array call looks
 * that id up, throwing IllegalStateException until the id is registered. Group metadata is read
 * and written as zarr.json documents holding zarr_format, node_type and attributes. A static block
 * registers SliceZstdCodec, so zstd chunks, including inner chunks of shards, decode from their
 * own bytes only.
 */
package org.lordaro.mmomezarr.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.zarr.zarrjava.ZarrException;
import dev.zarr.zarrjava.store.StoreHandle;
import dev.zarr.zarrjava.v3.Array;
import dev.zarr.zarrjava.v3.ArrayMetadata;
import dev.zarr.zarrjava.v3.DataType;
import dev.zarr.zarrjava.v3.codec.CodecBuilder;
import dev.zarr.zarrjava.v3.codec.CodecRegistry;
import dev.zarr.zarrjava.v3.codec.core.ZstdCodec;

import org.lordaro.mmomezarr.Version;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ZarrJavaBackend implements ArrayBackend {

   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final TypeReference<Map<String, Object>> MAP_TYPE =
         new TypeReference<Map<String, Object>>() {};

   private final Path root;
   private final AtomicFilesystemStore store;
   /**
    * A concurrent map, because ids may be registered or replaced while other threads write blocks;
    * ensureShape swaps in the resized Array.
    */
   private final Map<String, Array> arrays = new ConcurrentHashMap<>();

   static {
      // A null name makes Jackson take "zstd" from SliceZstdCodec's annotation; of two classes under
      // one name it reads into the more specific, so zarr.json's "zstd" opens as SliceZstdCodec.
      CodecRegistry.addType(null, SliceZstdCodec.class);
   }

   public ZarrJavaBackend(Path root) {
      this.root = root;
      this.store = new AtomicFilesystemStore(root);
   }

   @Override
   public void createArray(String arrayId, String relPath, long[] shape,
                           int[] chunkShape, int[] shardShape, String dtype, String compressionId)
         throws Exception {
      // The dtype name is upper-cased to match the enum, for example "uint16" becomes UINT16; an
      // unknown name makes valueOf throw IllegalArgumentException.
      DataType dataType = DataType.valueOf(dtype.toUpperCase());
      // With sharding, compression is configured on the inner codecs of the sharding codec.
      // A null shardShape gives an unsharded array with compression applied directly. With
      // sharding, the chunk grid is the shard and the sharding codec takes the inner chunk shape.
      Function<CodecBuilder, CodecBuilder> codecFn = shardShape != null
            ? (c -> c.withSharding(chunkShape, inner -> configureCodecs(inner, compressionId)))
            : c -> configureCodecs(c, compressionId);

      ArrayMetadata meta = Array.metadataBuilder()
            .withShape(shape)
            .withDataType(dataType)
            .withChunkShape(shardShape != null ? shardShape : chunkShape)
            .withFillValue(0)
            .withCodecs(codecFn)
            .build();
      StoreHandle handle = store.resolve(relPath);
      Array.create(handle, meta, true);
      // Reopened, so that it decodes with SliceZstdCodec rather than the builder's ZstdCodec.
      Array array = Array.open(handle);
      // A second create or open with the same id replaces the earlier Array.
      arrays.put(arrayId, array);
   }

   @Override
   public void openArray(String arrayId, String relPath) throws Exception {
      StoreHandle handle = store.resolve(relPath);
      arrays.put(arrayId, Array.open(handle));
   }

   @Override
   public boolean hasArray(String arrayId) {
      return arrays.containsKey(arrayId);
   }

   @Override
   public long[] getShape(String arrayId) {
      // Cloned, so callers cannot change the shape held in the array's metadata.
      return array(arrayId).metadata().shape.clone();
   }

   @Override
   public String getDtype(String arrayId) {
      return array(arrayId).metadata().dataType.getValue();
   }

   @Override
   public synchronized void ensureShape(String arrayId, long[] minShape) throws Exception {
      Array a = array(arrayId);
      long[] cur = a.metadata().shape;
      boolean grow = false;
      long[] next = Arrays.copyOf(cur, cur.length);
      // Dimensions only grow, never shrink: current {3,512,512} with min {5,256,512} becomes
      // {5,512,512}. minShape may be shorter than the rank, but not longer.
      for (int i = 0; i < minShape.length; i++) {
         if (minShape[i] > next[i]) {
            next[i] = minShape[i];
            grow = true;
         }
      }
      if (grow) {
         // resize returns a new Array, and storing it makes later calls see the grown shape.
         arrays.put(arrayId, a.resize(next));
      }
   }

   @Override
   public void writeBlock(String arrayId, long[] offset, int[] blockShape, Object pixels)
         throws Exception {
      Array a = array(arrayId);
      // pixels must be a primitive array whose element type matches the array's dtype, since it is
      // wrapped directly with blockShape.
      ucar.ma2.DataType ma2 = a.metadata().dataType.getMA2DataType();
      ucar.ma2.Array data = ucar.ma2.Array.factory(ma2, blockShape, pixels);
      a.write(offset, data);
   }

   @Override
   public Object readBlock(String arrayId, long[] offset, int[] shape) throws Exception {
      Array a = array(arrayId);
      ucar.ma2.Array data = a.read(offset, shape);
      // Returns the block as a flat primitive array of the dtype's element type.
      return data.get1DJavaArray(data.getDataType());
   }

   @Override
   public void writeGroupJson(String relGroupPath, Map<String, Object> attributes) throws Exception {
      // A LinkedHashMap keeps zarr_format, node_type and attributes in that order in the written
      // JSON.
      Map<String, Object> doc = new LinkedHashMap<>();
      doc.put("zarr_format", Version.ZARR_FORMAT);
      doc.put("node_type", "group");
      // Null attributes are written as an empty object.
      doc.put("attributes", attributes == null ? new LinkedHashMap<>() : attributes);
      byte[] json = MAPPER.writeValueAsBytes(doc);
      // The document goes through the atomic store, so a concurrent reader never sees a partly
      // written zarr.json.
      store.set(groupKeys(relGroupPath), ByteBuffer.wrap(json));
   }

   @Override
   public Map<String, Object> readGroupJson(String relGroupPath) throws Exception {
      ByteBuffer buf = store.get(groupKeys(relGroupPath));
      // A null buffer, meaning no document exists, gives an empty map, as the interface promises.
      if (buf == null) {
         return new LinkedHashMap<>();
      }
      byte[] bytes = new byte[buf.remaining()];
      // Reading from a duplicate leaves the store's buffer position untouched.
      buf.duplicate().get(bytes);
      Map<String, Object> doc = MAPPER.readValue(bytes, MAP_TYPE);
      Object attrs = doc.get("attributes");
      // An absent or non-object attributes field also yields an empty map.
      if (attrs instanceof Map) {
         @SuppressWarnings("unchecked")
         Map<String, Object> m = (Map<String, Object>) attrs;
         return m;
      }
      return new LinkedHashMap<>();
   }

   @Override
   public void flush() {
      // no deferred metadata writes yet
   }

   @Override
   public void close() {
      // Drops only the open array handles; after close every array call throws
      // IllegalStateException until arrays are opened again.
      arrays.clear();
   }

   Path getRoot() {
      return root;
   }

   private Array array(String arrayId) {
      Array a = arrays.get(arrayId);
      if (a == null) {
         throw new IllegalStateException("No array with id: " + arrayId);
      }
      return a;
   }

   private static String[] groupKeys(String relGroupPath) {
      // Null, "" and "." all mean the store root's zarr.json; any other path, such as "0", gives
      // 0/zarr.json.
      if (relGroupPath == null || relGroupPath.isEmpty() || relGroupPath.equals(".")) {
         return new String[] {"zarr.json"};
      }
      return new String[] {relGroupPath, "zarr.json"};
   }

   private static CodecBuilder configureCodecs(CodecBuilder c, String compressionId) {
      // Null or "none" adds no compression codec; the default case also adds none for ids not
      // listed, and every listed compressor runs at level 3.
      if (compressionId == null || compressionId.equalsIgnoreCase("none")) {
         return c;
      }
      switch (compressionId.toLowerCase()) {
         case "zstd":
            return c.withZstd(3);
         case "blosc-zstd":
            return c.withBlosc("zstd", 3);
         case "blosc-lz4":
            return c.withBlosc("lz4", 3);
         default:
            return c;
      }
   }

   /**
    * zarr-java 0.0.9's ZstdCodec decodes the whole array behind the buffer it is given, which for
    * an inner chunk of a shard is the whole shard; this one decodes only the buffer's own bytes.
    */
   @JsonTypeName("zstd")
   private static final class SliceZstdCodec extends ZstdCodec {

      @JsonCreator
      SliceZstdCodec(@JsonProperty("configuration") Configuration configuration) {
         super(configuration);
      }

      @Override
      public ByteBuffer decode(ByteBuffer compressedBytes) throws ZarrException {
         byte[] bytes = new byte[compressedBytes.remaining()];
         // Copying only the remaining bytes into a fresh array means the superclass decodes
         // exactly this chunk's slice, not the whole shard behind it.
         compressedBytes.duplicate().get(bytes);
         return super.decode(ByteBuffer.wrap(bytes));
      }
   }

   // package-private read-only view of the open arrays
   Map<String, Array> arraysView() {
      // The view reflects later additions, but it cannot be used to add or remove arrays.
      return Collections.unmodifiableMap(arrays);
   }
}
