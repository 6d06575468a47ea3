/*
 * Mutable pair of short coordinates; the default is (0, 0).
 */
package unnamed;

public final class ShortPoint
{
   public short x;
   public short y;
   
   public ShortPoint() {
      x = 0;
      y = 0;
   }
   
   public ShortPoint(short xa, short ya) {
       x = xa;
       y = ya;
   }
}
