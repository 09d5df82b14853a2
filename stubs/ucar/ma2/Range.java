// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

/** One axis of the box zarr-java copies between chunk and output arrays. */
public class Range {

   /**
    * ucar.ma2 exposes these through first() and last(), absent here.
    */
   final int first;
   final int last;

   /** Inclusive on both ends; checked here so a bad box fails before any element is touched. */
   public Range(int first, int last) throws InvalidRangeException {
      if (first < 0 || last < first) {
         throw new InvalidRangeException("bad range " + first + ":" + last);
      }
      this.first = first;
      this.last = last;
   }
}
