package inferno.io;

/**
 * File format version numbers
 */
public class InfernoIO {
   public static final int VER_ALPHA_01 = 0;
   /**
    * Only one format version exists, so it is the current one.
    */
   public static final int VER_CURRENT = VER_ALPHA_01;
}
