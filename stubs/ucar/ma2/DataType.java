// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

/** Unsigned types reuse the signed primitive of the same width, as zarr-java expects. */
public enum DataType {
   /**
    * Only these eleven types exist here; ucar.ma2 also has CHAR, STRING, STRUCTURE and others.
    */
   BOOLEAN(boolean.class, 1), BYTE(byte.class, 1), UBYTE(byte.class, 1), SHORT(short.class, 2),
   USHORT(short.class, 2), INT(int.class, 4), UINT(int.class, 4), LONG(long.class, 8),
   ULONG(long.class, 8), FLOAT(float.class, 4), DOUBLE(double.class, 8);

   final Class<?> primitive;
   final int size;

   DataType(Class<?> primitive, int size) {
      this.primitive = primitive;
      this.size = size;
   }
}
