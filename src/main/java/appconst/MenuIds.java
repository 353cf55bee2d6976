/*
 * One int constant, 0x7f040000, in a class that cannot be instantiated.
 */
package appconst;

public final class MenuIds {
  public static final int menuEntry00 = 0x7f040000;

  private MenuIds() { }
}
