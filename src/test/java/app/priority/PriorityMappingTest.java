/*
 * Checks that PriorityMapping converts every Priority to an int and back without loss, and that it
 * rejects an int it does not map.
 */
package app.priority;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.datatransport.Priority;

/** Robolectric, because PriorityMapping keeps an android.util.SparseArray. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PriorityMappingTest {

  @Test
  public void mapsBothWays() {
    for (Priority priority : Priority.values()) {
      assertEquals(priority, PriorityMapping.toPriority(PriorityMapping.toValue(priority)));
    }
    // These spot checks fix two mappings: HIGHEST is 2, and 1 is VERY_LOW.
    assertEquals(2, PriorityMapping.toValue(Priority.HIGHEST));
    assertEquals(Priority.VERY_LOW, PriorityMapping.toPriority(1));
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsUnknownValue() {
    // 3 maps to no Priority, so the lookup must throw.
    PriorityMapping.toPriority(3);
  }
}
