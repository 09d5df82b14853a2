// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

/**
 * Maps an n-d position onto the flat storage. The start offset and strides let section and permute
 * views share one backing array.
 */
public class Index {

   final int[] shape;
   final int[] stride;
   final int offset;
   private final int[] current;

   Index(int[] shape, int[] stride, int offset) {
      this.shape = shape;
      this.stride = stride;
      this.offset = offset;
      this.current = new int[shape.length];
   }

   /** Row-major, the layout zarr-java's bytes codec reads and writes. */
   public static Index factory(int[] shape) {
      int[] stride = new int[shape.length];
      int step = 1;
      for (int d = shape.length - 1; d >= 0; d--) {
         stride[d] = step;
         step *= shape[d];
      }
      return new Index(shape.clone(), stride, 0);
   }

   /** Returns this so zarr-java can pass it straight on to getLong/setLong. */
   public Index set(int[] position) {
      // Copies as many entries as the rank, without the rank check of ucar.ma2's Index.set, so
      // extra entries of a longer position are ignored.
      System.arraycopy(position, 0, current, 0, current.length);
      return this;
   }

   int element() {
      int e = offset;
      for (int d = 0; d < current.length; d++) {
         e += current[d] * stride[d];
      }
      return e;
   }

   int size() {
      int n = 1;
      for (int s : shape) {
         n *= s;
      }
      return n;
   }
}
