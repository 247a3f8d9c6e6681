package types;

/**
 * The value types of app.layout.TypedValue, numbered 0 to 7.
 */
public final class ValueType {
  /**
   * Returns the index that selects the field holding a value of the given type: the type itself
   * for 0 to 7, -1 for any other number.
   */
  public static int forType(int type) {
    // For example, 3 gives 3, while 8 and -2 give -1.
    return (type >= 0 && type <= 7) ? type : -1;
  }
}
