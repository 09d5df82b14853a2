// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

/** Checked, because zarr-java catches it next to ZarrException. */
public class InvalidRangeException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Package-private here; ucar.ma2's constructors are public.
    */
   InvalidRangeException(String message) {
      super(message);
   }
}
