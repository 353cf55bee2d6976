package appconst;

/**
 * Single entry at index 0 under the 0x7f09 prefix.
 */
public final class XmlIds {
  public static final int xmlEntry00 = 0x7f090000;

  private XmlIds() { }
}
