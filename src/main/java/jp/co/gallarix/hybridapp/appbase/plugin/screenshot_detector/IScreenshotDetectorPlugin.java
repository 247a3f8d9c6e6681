package jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Plugin looked up as "screenshot_detector"; the contents fragment starts and stops detection.
 */
public interface IScreenshotDetectorPlugin extends IPluginBase {
    /**
     * Takes no receiver; whom to tell of a screenshot is not passed here.
     */
    void startDetection();
    void stopDetection();
}
