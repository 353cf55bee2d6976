/*
 * Declares forty-one int constants whose upper 16 bits are 0x7f03 and whose low 16 bits equal the
 * decimal suffix of the name. For example, layoutEntry26 is 0x7f03001a because 0x1a is 26, and
 * layoutEntry40 is 0x7f030028. Together they cover 0x7f030000 through 0x7f030028 with no gaps and
 * no repeats. Entries 26 to 40 are declared before 00 to 25, but declaration order has no effect
 * on any value. The private constructor leaves the class as a holder of static constants only.
 */
package appconst;

public final class LayoutIds {
  public static final int layoutEntry26 = 0x7f03001a;
  public static final int layoutEntry27 = 0x7f03001b;
  public static final int layoutEntry28 = 0x7f03001c;
  public static final int layoutEntry29 = 0x7f03001d;
  public static final int layoutEntry30 = 0x7f03001e;
  public static final int layoutEntry31 = 0x7f03001f;
  public static final int layoutEntry32 = 0x7f030020;
  public static final int layoutEntry33 = 0x7f030021;
  public static final int layoutEntry34 = 0x7f030022;
  public static final int layoutEntry35 = 0x7f030023;
  public static final int layoutEntry36 = 0x7f030024;
  public static final int layoutEntry37 = 0x7f030025;
  public static final int layoutEntry38 = 0x7f030026;
  public static final int layoutEntry39 = 0x7f030027;
  public static final int layoutEntry40 = 0x7f030028;
  /**
   * The low part restarts at zero here; since 0x00 through 0x28 are all taken, the next free low
   * value is 0x29 (41).
   */
  public static final int layoutEntry00 = 0x7f030000;
  public static final int layoutEntry01 = 0x7f030001;
  public static final int layoutEntry02 = 0x7f030002;
  public static final int layoutEntry03 = 0x7f030003;
  public static final int layoutEntry04 = 0x7f030004;
  public static final int layoutEntry05 = 0x7f030005;
  public static final int layoutEntry06 = 0x7f030006;
  public static final int layoutEntry07 = 0x7f030007;
  public static final int layoutEntry08 = 0x7f030008;
  public static final int layoutEntry09 = 0x7f030009;
  public static final int layoutEntry10 = 0x7f03000a;
  public static final int layoutEntry11 = 0x7f03000b;
  public static final int layoutEntry12 = 0x7f03000c;
  public static final int layoutEntry13 = 0x7f03000d;
  public static final int layoutEntry14 = 0x7f03000e;
  public static final int layoutEntry15 = 0x7f03000f;
  public static final int layoutEntry16 = 0x7f030010;
  public static final int layoutEntry17 = 0x7f030011;
  public static final int layoutEntry18 = 0x7f030012;
  public static final int layoutEntry19 = 0x7f030013;
  public static final int layoutEntry20 = 0x7f030014;
  public static final int layoutEntry21 = 0x7f030015;
  public static final int layoutEntry22 = 0x7f030016;
  public static final int layoutEntry23 = 0x7f030017;
  public static final int layoutEntry24 = 0x7f030018;
  public static final int layoutEntry25 = 0x7f030019;

  private LayoutIds() { }
}
