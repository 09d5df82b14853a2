// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * An n-d view over a flat primitive array. Views made by sectionNoReduce and permute share the
 * storage, because zarr-java writes chunk data through them.
 */
public class Array {

   final DataType type;
   final Index layout;
   final Object storage;

   Array(DataType type, Index layout, Object storage) {
      this.type = type;
      this.layout = layout;
      this.storage = storage;
   }

   /** zarr-java tells float, double and boolean arrays apart by their class. */
   private static Array wrap(DataType type, Index layout, Object storage) {
      // Integer types stay a plain, concrete Array in this stub, whereas ucar.ma2 makes Array
      // abstract and hands back ArrayByte, ArrayShort, ArrayInt or ArrayLong for them.
      switch (type) {
         case BOOLEAN:
            return new ArrayBoolean(layout, storage);
         case FLOAT:
            return new ArrayFloat(layout, storage);
         case DOUBLE:
            return new ArrayDouble(layout, storage);
         default:
            return new Array(type, layout, storage);
      }
   }

   /** Zeros; zarr-java fills in the fill value itself. */
   public static Array factory(DataType type, int[] shape) {
      Index layout = Index.factory(shape);
      return wrap(type, layout, java.lang.reflect.Array.newInstance(type.primitive, layout.size()));
   }

   /**
    * Reads from the buffer's position in the buffer's order, which zarr-java sets beforehand.
    * Booleans never come this way: zarr-java's bytes codec handles them itself.
    */
   public static Array factory(DataType type, int[] shape, ByteBuffer bytes) {
      Array a = factory(type, shape);
      Object s = a.storage;
      switch (type) {
         case BYTE:
         case UBYTE:
            bytes.duplicate().get((byte[]) s);
            break;
         case SHORT:
         case USHORT:
            bytes.asShortBuffer().get((short[]) s);
            break;
         case INT:
         case UINT:
            bytes.asIntBuffer().get((int[]) s);
            break;
         case LONG:
         case ULONG:
            bytes.asLongBuffer().get((long[]) s);
            break;
         case FLOAT:
            bytes.asFloatBuffer().get((float[]) s);
            break;
         default:
            bytes.asDoubleBuffer().get((double[]) s);
      }
      return a;
   }

   /** Wraps without copying, so callers' pixel arrays go to the codecs as they are. */
   public static Array factory(DataType type, Index index, Object javaArray) {
      return wrap(type, index, javaArray);
   }

   /** Wraps without copying, like the Index variant. */
   public static Array factory(DataType type, int[] shape, Object javaArray) {
      return wrap(type, Index.factory(shape), javaArray);
   }

   public DataType getDataType() {
      return type;
   }

   /** zarr-java picks its per-element accessor by this primitive class. */
   public Class<?> getElementType() {
      return type.primitive;
   }

   public int getRank() {
      return layout.shape.length;
   }

   /** A copy, so callers cannot reshape a view under its storage. */
   public int[] getShape() {
      return layout.shape.clone();
   }

   /** A fresh index, so parallel callers do not share a position. */
   public Index getIndex() {
      return new Index(layout.shape, layout.stride, layout.offset);
   }

   public IndexIterator getIndexIterator() {
      return new Iter(layout.shape, layout.stride, layout.offset);
   }

   /** zarr-java copies a sub-box from one array into another with a pair of these. */
   public IndexIterator getRangeIterator(List<Range> ranges) throws InvalidRangeException {
      int[] origin = new int[ranges.size()];
      int[] shape = new int[origin.length];
      for (int d = 0; d < origin.length; d++) {
         origin[d] = ranges.get(d).first;
         shape[d] = ranges.get(d).last - origin[d] + 1;
      }
      return sectionNoReduce(origin, shape, null).getIndexIterator();
   }

   public long getLong(Index index) {
      return getL(index.element());
   }

   public void setLong(Index index, long value) {
      setL(index.element(), value);
   }

   /** Only reorders shape and strides, so the transpose codec costs no copy. */
   public Array permute(int[] dims) {
      int[] shape = new int[dims.length];
      int[] stride = new int[dims.length];
      for (int d = 0; d < dims.length; d++) {
         shape[d] = layout.shape[dims[d]];
         stride[d] = layout.stride[dims[d]];
      }
      return wrap(type, new Index(shape, stride, layout.offset), storage);
   }

   /** Shares storage, since zarr-java both reads chunks out of and writes them into sections. */
   public Array sectionNoReduce(int[] origin, int[] shape, int[] stride)
         throws InvalidRangeException {
      int rank = getRank();
      if (origin.length != rank || shape.length != rank) {
         throw new InvalidRangeException("rank is " + rank);
      }
      int offset = layout.offset;
      int[] strides = new int[rank];
      for (int d = 0; d < rank; d++) {
         int step = stride == null ? 1 : stride[d];
         if (origin[d] < 0 || shape[d] < 0 || step < 1
               || shape[d] > 0 && origin[d] + (shape[d] - 1) * step >= layout.shape[d]) {
            throw new InvalidRangeException("section out of bounds in dimension " + d);
         }
         offset += origin[d] * layout.stride[d];
         strides[d] = layout.stride[d] * step;
      }
      return wrap(type, new Index(shape.clone(), strides, offset), storage);
   }

   /** Copies row by row along the last dimension, so dense rows go as one arraycopy. */
   public Object copyTo1DJavaArray() {
      int n = layout.size();
      Object out = java.lang.reflect.Array.newInstance(type.primitive, n);
      int rank = getRank();
      int len = rank == 0 ? 1 : layout.shape[rank - 1];
      int step = rank == 0 ? 1 : layout.stride[rank - 1];
      if (n == 0) {
         return out;
      }
      int[] rows = layout.shape.clone();
      if (rank > 0) {
         rows[rank - 1] = 1;
      }
      Iter it = new Iter(rows, layout.stride, layout.offset);
      for (int i = 0; i < n; i += len) {
         int e = it.next();
         if (step == 1) {
            System.arraycopy(storage, e, out, i, len);
         } else {
            for (int j = 0; j < len; j++) {
               System.arraycopy(storage, e + j * step, out, i + j, 1);
            }
         }
      }
      return out;
   }

   /**
    * Hands back the storage itself when it already holds exactly this array in row-major order,
    * to spare a copy of whole chunks. Only the array's own type is ever asked for.
    */
   public Object get1DJavaArray(DataType wanted) {
      // The wanted type is ignored here; ucar.ma2 converts into a new array when it differs from
      // the array's own type.
      Index dense = Index.factory(layout.shape);
      if (layout.offset == 0 && Arrays.equals(layout.stride, dense.stride)
            && java.lang.reflect.Array.getLength(storage) == dense.size()) {
         return storage;
      }
      return copyTo1DJavaArray();
   }

   /** The bytes codec's encoding of all but booleans: row-major, in the codec's byte order. */
   public ByteBuffer getDataAsByteBuffer(ByteOrder order) {
      Object data = get1DJavaArray(type);
      ByteBuffer bytes = ByteBuffer.allocate(layout.size() * type.size).order(order);
      switch (type) {
         case BYTE:
         case UBYTE:
            bytes.duplicate().put((byte[]) data);
            break;
         case SHORT:
         case USHORT:
            bytes.asShortBuffer().put((short[]) data);
            break;
         case INT:
         case UINT:
            bytes.asIntBuffer().put((int[]) data);
            break;
         case LONG:
         case ULONG:
            bytes.asLongBuffer().put((long[]) data);
            break;
         case FLOAT:
            bytes.asFloatBuffer().put((float[]) data);
            break;
         default:
            bytes.asDoubleBuffer().put((double[]) data);
      }
      return bytes;
   }

   // Element access by flat offset. Integer and floating types fall back on each other, so every
   // typed get/set of the iterator works on every array.

   private long getL(int e) {
      // UBYTE, USHORT and UINT come back sign-extended here, so a stored (short) 40000 reads as
      // -25536; ucar.ma2 widens unsigned elements to their positive value instead.
      switch (type) {
         case BOOLEAN:
            // Booleans read and write as 0 or 1 through every typed accessor here, while
            // ucar.ma2's ArrayBoolean throws ForbiddenConversionException on numeric access.
            return ((boolean[]) storage)[e] ? 1 : 0;
         case BYTE:
         case UBYTE:
            return ((byte[]) storage)[e];
         case SHORT:
         case USHORT:
            return ((short[]) storage)[e];
         case INT:
         case UINT:
            return ((int[]) storage)[e];
         case LONG:
         case ULONG:
            return ((long[]) storage)[e];
         default:
            return (long) getD(e);
      }
   }

   private double getD(int e) {
      switch (type) {
         case FLOAT:
            return ((float[]) storage)[e];
         case DOUBLE:
            return ((double[]) storage)[e];
         default:
            return getL(e);
      }
   }

   private void setL(int e, long v) {
      switch (type) {
         case BOOLEAN:
            ((boolean[]) storage)[e] = v != 0;
            break;
         case BYTE:
         case UBYTE:
            ((byte[]) storage)[e] = (byte) v;
            break;
         case SHORT:
         case USHORT:
            ((short[]) storage)[e] = (short) v;
            break;
         case INT:
         case UINT:
            ((int[]) storage)[e] = (int) v;
            break;
         case LONG:
         case ULONG:
            ((long[]) storage)[e] = v;
            break;
         default:
            setD(e, v);
      }
   }

   private void setD(int e, double v) {
      switch (type) {
         case FLOAT:
            ((float[]) storage)[e] = (float) v;
            break;
         case DOUBLE:
            ((double[]) storage)[e] = v;
            break;
         default:
            setL(e, (long) v);
      }
   }

   /** Steps the flat offset like an odometer, so views cost no per-element index math. */
   private final class Iter implements IndexIterator {

      private final int[] shape;
      private final int[] stride;
      private final int[] pos;
      private int element;
      private int left = 1;

      Iter(int[] shape, int[] stride, int offset) {
         this.shape = shape;
         this.stride = stride;
         this.pos = new int[shape.length];
         this.element = offset;
         for (int s : shape) {
            left *= s;
         }
      }

      int next() {
         int e = element;
         if (--left > 0) {
            for (int d = pos.length - 1; d >= 0; d--) {
               if (++pos[d] < shape[d]) {
                  element += stride[d];
                  break;
               }
               pos[d] = 0;
               element -= (shape[d] - 1) * stride[d];
            }
         }
         return e;
      }

      @Override
      public boolean hasNext() {
         return left > 0;
      }

      @Override
      public boolean getBooleanNext() {
         return getL(next()) != 0;
      }

      @Override
      public byte getByteNext() {
         return (byte) getL(next());
      }

      @Override
      public short getShortNext() {
         return (short) getL(next());
      }

      @Override
      public int getIntNext() {
         return (int) getL(next());
      }

      @Override
      public long getLongNext() {
         return getL(next());
      }

      @Override
      public float getFloatNext() {
         return (float) getD(next());
      }

      @Override
      public double getDoubleNext() {
         return getD(next());
      }

      /** Boxed as the primitive type, so it equals zarr-java's parsed fill value. */
      @Override
      public Object getObjectNext() {
         int e = next();
         switch (type) {
            case BOOLEAN:
               return getL(e) != 0;
            case BYTE:
            case UBYTE:
               return (byte) getL(e);
            case SHORT:
            case USHORT:
               return (short) getL(e);
            case INT:
            case UINT:
               return (int) getL(e);
            case LONG:
            case ULONG:
               return getL(e);
            case FLOAT:
               return (float) getD(e);
            default:
               return getD(e);
         }
      }

      @Override
      public void setBooleanNext(boolean value) {
         setL(next(), value ? 1 : 0);
      }

      @Override
      public void setByteNext(byte value) {
         setL(next(), value);
      }

      @Override
      public void setShortNext(short value) {
         setL(next(), value);
      }

      @Override
      public void setIntNext(int value) {
         setL(next(), value);
      }

      @Override
      public void setLongNext(long value) {
         setL(next(), value);
      }

      @Override
      public void setFloatNext(float value) {
         setD(next(), value);
      }

      @Override
      public void setDoubleNext(double value) {
         setD(next(), value);
      }

      @Override
      public void setObjectNext(Object value) {
         int e = next();
         if (value instanceof Boolean) {
            setL(e, (Boolean) value ? 1 : 0);
         } else if (type == DataType.FLOAT || type == DataType.DOUBLE) {
            setD(e, ((Number) value).doubleValue());
         } else {
            setL(e, ((Number) value).longValue());
         }
      }
   }
}
