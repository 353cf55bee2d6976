/*
 * Three int constants, 0x7f060000 to 0x7f060002, numbered by suffix; cannot be instantiated.
 */
package appconst;

public final class MipmapIds {
  public static final int mipmapEntry00 = 0x7f060000;
  public static final int mipmapEntry01 = 0x7f060001;
  public static final int mipmapEntry02 = 0x7f060002;

  private MipmapIds() { }
}
