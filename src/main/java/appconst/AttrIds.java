/*
 * Two int constants whose upper 16 bits are 0x7f01; cannot be instantiated.
 */
package appconst;

public final class AttrIds {
  public static final int attrEntry00 = 0x7f010000;
  public static final int attrEntry01 = 0x7f010001;

  private AttrIds() { }
}
