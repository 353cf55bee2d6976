/*
 * Eight int constants share upper 16 bits 0x7f08, and each name's suffix equals the low 16 bits,
 * so colorEntry05 is 0x7f080005; the class cannot be instantiated.
 */
package appconst;

public final class ColorIds {
  public static final int colorEntry00 = 0x7f080000;
  public static final int colorEntry01 = 0x7f080001;
  public static final int colorEntry02 = 0x7f080002;
  public static final int colorEntry03 = 0x7f080003;
  public static final int colorEntry04 = 0x7f080004;
  public static final int colorEntry05 = 0x7f080005;
  public static final int colorEntry06 = 0x7f080006;
  public static final int colorEntry07 = 0x7f080007;

  private ColorIds() { }
}
