// Stand-in of ucar.ma2 (edu.ucar:cdm-core, which no registry here serves) for zarr-java, with the
// called members only.
package ucar.ma2;

/**
 * An interface, since zarr-java calls it with invokeinterface. Every get and set moves one element
 * on in row-major order.
 */
public interface IndexIterator {

   /**
    * ucar.ma2's version also declares next, getCharNext and getCurrentCounter, absent here.
    */
   boolean hasNext();

   boolean getBooleanNext();

   byte getByteNext();

   short getShortNext();

   int getIntNext();

   long getLongNext();

   float getFloatNext();

   double getDoubleNext();

   Object getObjectNext();

   void setBooleanNext(boolean value);

   void setByteNext(byte value);

   void setShortNext(short value);

   void setIntNext(int value);

   void setLongNext(long value);

   void setFloatNext(float value);

   void setDoubleNext(double value);

   void setObjectNext(Object value);
}
