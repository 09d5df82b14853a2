// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

/** A class of its own because zarr-java's bytes codec picks the encoding with instanceof. */
public class ArrayDouble extends Array {

   /**
    * Unlike ucar.ma2's ArrayDouble, there is no get(Index) or set(Index, double) here.
    */
   ArrayDouble(Index layout, Object storage) {
      super(DataType.DOUBLE, layout, storage);
   }
}
