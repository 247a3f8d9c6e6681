/*
 * Holds one value of a typed attribute, keeping it in whichever field suits the type's index.
 */
package app.layout;

import types.ValueType;

public final class TypedValue {
  public boolean boolValue;
  public int countValue;
  public float floatValue;
  public final boolean isFlagged;
  public int integerValue;
  public String stringValue;
  public final int type;

  /**
   * Takes its type from the given instance. The value must have the boxed type its branch casts
   * to, or a ClassCastException follows. An index outside 0 to 7 stores nothing, and isFlagged is
   * always false here.
   */
  public TypedValue(TypedValue from, Object value) {
    this.isFlagged = false;
    this.type = from.type;
    // the index of the type decides which field holds the value
    switch (ValueType.forType(this.type)) {
      case 0: case 7:
        this.integerValue = ((Integer)value).intValue();
        break;
      case 1:
        floatValue = ((Float)value).floatValue();
        break;
      case 2: case 3:
        countValue = ((Integer)value).intValue();
        break;
      case 4:
        stringValue = ((String)value);
        break;
      case 5:
        boolValue = ((Boolean)value).booleanValue();
        break;
      case 6:
        floatValue = ((Float)value).floatValue();
        break;
    }
  }
}
