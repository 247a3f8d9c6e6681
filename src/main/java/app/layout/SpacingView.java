package app.layout;

import android.content.Context;

import widgets.LayoutParams;

public final class SpacingView extends ViewBase {
  public int spacing;
  public LayoutParams params;
  public int type;

  /**
   * These accessors require params to be set, or they throw NullPointerException.
   */
  public final boolean getAllowsGoneWidget() {
    return params.allowsGoneWidget;
  }

  public final int getMargin() {
    return params.margin;
  }

  public final int getType() {
    return this.type;
  }

  public final void setAllowsGoneWidget(boolean paramBoolean) {
    this.params.allowsGoneWidget = paramBoolean;
  }

  /**
   * Adding 0.5 before truncating rounds non-negative values to the nearest pixel. For example, 10
   * dp at density 2.625 gives 26.25 + 0.5 = 26.75, stored as 26.
   */
  public final void setDpMargin(int dpValues) {
    float f = getResources().getDisplayMetrics().density;
    int pixelValue = (int)(dpValues * f + 0.5F);
    this.params.margin = pixelValue;
  }

  public final void setMargin(int i) {
    this.params.margin = i;
  }

  public final void setType(int i) {
    this.type = i;
  }

  public SpacingView(Context paramContext) {
    super(paramContext);
  }
}
