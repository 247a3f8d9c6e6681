package jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector;

/**
 * Marks a receiver of screenshot detection (the contents fragment).
 */
public interface OnScreenshotDetectedListener {
}
