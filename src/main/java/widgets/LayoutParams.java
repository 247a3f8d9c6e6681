package widgets;

/**
 * Layout parameters of app.layout.SpacingView: whether it allows gone widgets, and its margin in
 * pixels.
 */
public class LayoutParams {
  public boolean allowsGoneWidget;
  /**
   * In pixels, not dp; at xhdpi a margin of 10 dp is kept as 20.
   */
  public int margin;
}
