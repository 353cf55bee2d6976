/*
 * Five int constants share upper 16 bits 0x7f05, with low bits 0 to 4 matching each name's suffix.
 */
package appconst;

public final class DrawableIds {
  public static final int drawableEntry00 = 0x7f050000;
  public static final int drawableEntry01 = 0x7f050001;
  public static final int drawableEntry02 = 0x7f050002;
  public static final int drawableEntry03 = 0x7f050003;
  public static final int drawableEntry04 = 0x7f050004;

  private DrawableIds() { }
}
