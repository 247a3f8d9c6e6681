package app.layout;

import android.content.Context;
import android.view.View;

/**
 * The view that SpacingView extends.
 */
public class ViewBase extends View {
  public ViewBase(Context context) {
    super(context);
  }
}
