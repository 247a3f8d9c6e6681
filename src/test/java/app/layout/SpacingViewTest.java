/*
 * Checks under Robolectric that SpacingView converts a margin given in dp to pixels using the
 * screen density.
 */
package app.layout;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import widgets.LayoutParams;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpacingViewTest {

  @Test
  @Config(qualifiers = "xhdpi")
  public void keepsMarginInPixelsOfDp() {
    SpacingView view = new SpacingView(RuntimeEnvironment.getApplication());
    view.params = new LayoutParams();
    // At xhdpi the density is 2, so 10 dp becomes 20 px.
    view.setDpMargin(10);
    assertEquals(20, view.getMargin());
  }
}
