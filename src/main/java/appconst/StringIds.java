/*
 * Declares sixty int constants whose upper 16 bits are 0x7f07 and whose low 16 bits equal the
 * decimal suffix of each name. Together they cover 0x7f070000 through 0x7f07003b without gaps or
 * repeats, so the next free low value is 0x3c (60). For example, stringEntry42 is 0x7f07002a
 * because 0x2a is 42, and stringEntry59 is 0x7f07003b. The private constructor leaves the class as
 * a holder of static constants only.
 */
package appconst;

public final class StringIds {
  /**
   * Entries 26 to 51 come first; declaration order has no effect on the values, which depend on
   * the suffix alone.
   */
  public static final int stringEntry26 = 0x7f07001a;
  public static final int stringEntry27 = 0x7f07001b;
  public static final int stringEntry28 = 0x7f07001c;
  public static final int stringEntry29 = 0x7f07001d;
  public static final int stringEntry30 = 0x7f07001e;
  public static final int stringEntry31 = 0x7f07001f;
  public static final int stringEntry32 = 0x7f070020;
  public static final int stringEntry33 = 0x7f070021;
  public static final int stringEntry34 = 0x7f070022;
  public static final int stringEntry35 = 0x7f070023;
  public static final int stringEntry36 = 0x7f070024;
  public static final int stringEntry37 = 0x7f070025;
  public static final int stringEntry38 = 0x7f070026;
  public static final int stringEntry39 = 0x7f070027;
  public static final int stringEntry40 = 0x7f070028;
  public static final int stringEntry41 = 0x7f070029;
  public static final int stringEntry42 = 0x7f07002a;
  public static final int stringEntry43 = 0x7f07002b;
  public static final int stringEntry44 = 0x7f07002c;
  public static final int stringEntry45 = 0x7f07002d;
  public static final int stringEntry46 = 0x7f07002e;
  public static final int stringEntry47 = 0x7f07002f;
  public static final int stringEntry48 = 0x7f070030;
  public static final int stringEntry49 = 0x7f070031;
  public static final int stringEntry50 = 0x7f070032;
  public static final int stringEntry51 = 0x7f070033;
  /**
   * From here, entries 00 to 07 alternate with 52 to 59, so stringEntry52 at low value 0x34 sits
   * between two low-numbered entries.
   */
  public static final int stringEntry00 = 0x7f070000;
  public static final int stringEntry52 = 0x7f070034;
  public static final int stringEntry01 = 0x7f070001;
  public static final int stringEntry53 = 0x7f070035;
  public static final int stringEntry02 = 0x7f070002;
  public static final int stringEntry54 = 0x7f070036;
  public static final int stringEntry03 = 0x7f070003;
  public static final int stringEntry55 = 0x7f070037;
  public static final int stringEntry04 = 0x7f070004;
  public static final int stringEntry56 = 0x7f070038;
  public static final int stringEntry05 = 0x7f070005;
  public static final int stringEntry57 = 0x7f070039;
  public static final int stringEntry06 = 0x7f070006;
  public static final int stringEntry58 = 0x7f07003a;
  public static final int stringEntry07 = 0x7f070007;
  public static final int stringEntry59 = 0x7f07003b;
  /**
   * Entries 08 to 25 follow in sequence and fill the remaining low values 0x08 to 0x19 (25).
   */
  public static final int stringEntry08 = 0x7f070008;
  public static final int stringEntry09 = 0x7f070009;
  public static final int stringEntry10 = 0x7f07000a;
  public static final int stringEntry11 = 0x7f07000b;
  public static final int stringEntry12 = 0x7f07000c;
  public static final int stringEntry13 = 0x7f07000d;
  public static final int stringEntry14 = 0x7f07000e;
  public static final int stringEntry15 = 0x7f07000f;
  public static final int stringEntry16 = 0x7f070010;
  public static final int stringEntry17 = 0x7f070011;
  public static final int stringEntry18 = 0x7f070012;
  public static final int stringEntry19 = 0x7f070013;
  public static final int stringEntry20 = 0x7f070014;
  public static final int stringEntry21 = 0x7f070015;
  public static final int stringEntry22 = 0x7f070016;
  public static final int stringEntry23 = 0x7f070017;
  public static final int stringEntry24 = 0x7f070018;
  public static final int stringEntry25 = 0x7f070019;

  private StringIds() { }
}
