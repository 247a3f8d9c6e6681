/*
 * Checks that each TypedValue copy constructor stores its value in the field that the type
 * selects, and that an unknown type stores nothing.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TypedValueTest {

  /** The class has only a copy constructor, so the first value of a type is made by reflection. */
  private static TypedValue ofType(int type) throws Exception {
    // allocateInstance builds an object without running any constructor, which gives a bare
    // TypedValue whose only state is the type set below.
    Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    theUnsafe.setAccessible(true);
    Object unsafe = theUnsafe.get(null);
    TypedValue value = (TypedValue) unsafe.getClass().getMethod("allocateInstance", Class.class)
        .invoke(unsafe, TypedValue.class);
    Field field = TypedValue.class.getField("type");
    field.setAccessible(true);
    field.setInt(value, type);
    return value;
  }

  @Test
  public void holdsTheValueItsTypeSelects() throws Exception {
    // Types 0 and 7 both land in integerValue, types 1 and 6 in floatValue, and types 2 and 3 in
    // countValue.
    assertEquals(5, new TypedValue(ofType(0), 5).integerValue);
    assertEquals(7, new TypedValue(ofType(7), 7).integerValue);
    assertEquals(1.5f, new TypedValue(ofType(1), 1.5f).floatValue, 0f);
    assertEquals(0xff00ff, new TypedValue(ofType(2), 0xff00ff).countValue);
    assertEquals("text", new TypedValue(ofType(4), "text").stringValue);
    assertTrue(new TypedValue(ofType(5), true).boolValue);
    assertEquals(2.5f, new TypedValue(ofType(6), 2.5f).floatValue, 0f);
    // The copy keeps the source's type 3 and replaces only the value.
    TypedValue copy = new TypedValue(new TypedValue(ofType(3), 1), 9);
    assertEquals(3, copy.type);
    assertEquals(9, copy.countValue);
  }

  @Test
  public void unknownTypeHoldsNothing() throws Exception {
    TypedValue value = new TypedValue(ofType(8), "ignored");
    assertEquals(null, value.stringValue);
    assertEquals(0, value.integerValue);
  }
}
