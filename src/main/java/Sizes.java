/**
 * Exposes one shared instance, SMALL; the constructor keeps no state.
 */
public final class Sizes {
   public static final Sizes SMALL = new Sizes(2);

   private Sizes(int value) {
   }

   static {
      new Sizes(4);
      new Sizes(8);
   }
}
