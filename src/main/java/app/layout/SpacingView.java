/*
 * Is a ConstraintLayout helper view that stores a type code and a margin and gone-widget flag,
 * which it keeps in a shared LayoutParams object. params is never assigned here, so it must be set
 * before any margin or gone-widget accessor is called.
 */
package app.layout;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintHelper;

import widgets.LayoutParams;

public final class SpacingView extends ConstraintHelper {
  public int spacing;
  public LayoutParams params;
  public int type;

  public final boolean getAllowsGoneWidget() {
    return params.allowsGoneWidget;
  }

  public final int getMargin() {
    return params.margin;
  }

  public final int getType() {
    return this.type;
  }

  public final void setAllowsGoneWidget(boolean allowsGoneWidget) {
    this.params.allowsGoneWidget = allowsGoneWidget;
  }

  /**
   * Converts dp to pixels, rounding half up. For example, 3 dp at density 1.5 gives 4.5 + 0.5 =
   * 5.0, so the margin is 5 px.
   */
  public final void setDpMargin(int dpValues) {
    float density = getResources().getDisplayMetrics().density;
    int pixelValue = (int)(dpValues * density + 0.5F);
    this.params.margin = pixelValue;
  }

  public final void setMargin(int margin) {
    this.params.margin = margin;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public SpacingView(Context context) {
    super(context);
  }
}
