/*
 * Maps the data-transport Priority values to small integer codes and back: DEFAULT is 0, VERY_LOW
 * is 1 and HIGHEST is 2. The reverse table is built from the forward one when the class loads, so
 * the two tables cannot disagree.
 */
package app.priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

public abstract class PriorityMapping
{
  public static final SparseArray<Priority> valueToPriority;
  public static final HashMap<Priority, Integer> priorityToValue;

  static {
    valueToPriority = new SparseArray<>();
    priorityToValue = new HashMap<>();
    priorityToValue.put(Priority.DEFAULT, 0);
    priorityToValue.put(Priority.VERY_LOW, 1);
    priorityToValue.put(Priority.HIGHEST, 2);
    for (Priority priority : priorityToValue.keySet()) {
      // append stays correct even though HashMap iteration need not give the keys in ascending
      // order.
      valueToPriority.append(priorityToValue.get(priority), priority);
    }
  }

  /**
   * Throws for any Priority constant that is not one of the three mapped ones.
   */
  public static int toValue(Priority priority) {
    Integer value = priorityToValue.get(priority);
    if (value == null) {
      throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }
    return value;
  }

  /**
   * Throws for any code other than 0, 1 or 2. For example, 3 gives IllegalArgumentException.
   */
  public static Priority toPriority(int value) {
    Priority priority = valueToPriority.get(value);
    if (priority == null) {
      throw new IllegalArgumentException("Unknown Priority for value " + value);
    }
    return priority;
  }
}
