/*
 * Turns one JSON configuration object into public rule collections that describe how web content
 * is shown and handled per URL. The covered areas are status and navigation bars, screen
 * orientation, the back key, URL modification and redirection, notification channels and groups,
 * secure URLs, new-window handling, text zoom, the user agent, media autoplay and no-cache paths.
 * The constructor does all the reading: for each top-level key it accepts one or more JSON shapes
 * (an object, an array of objects, or a string or boolean shorthand) and hands each entry to a
 * parse method, which adds one rule. Most malformed entries, bad regexes and bad colors are
 * skipped silently instead of throwing. Afterwards the notification getters look rules up by id
 * and resolve localized text with the device's language code.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツ設定.
 * <p>コンテンツ配下のベースUri, 初期表示URL等を設定する以下のような形式のJSONの内容を管理する.
 * JSON例 <pre>{@code
 * {
 *   "rootDir" : "contents/",
 *   "entryPath" : "start.html",
 *   "statusBar" : "light",
 *   "orientation" : "portrait"
 * }
 * }</pre>
 * <p>指定可能な項目の一部は以下である:
 * <ul>
 *   <li>rootDir - コンテンツ配下のルートディレクトリ(省略時: 現ディレクトリ(./)を想定)</li>
 *   <li>entryPath - LaunchUrl(コンテンツトップ)のパス(省略時: index.htmlを想定)</li>
 *   <li>statusBar - 画面上部のステータスバーの設定(省略時の設定は default)
 *       <ul>
 *         <li>"default" - OSのデフォルトの設定に依存</li>
 *         <li>"dark" - ステータスバーのテキストやアイコンを黒色表示</li>
 *         <li>"light" - ステータスバーのテキストやアイコンを白色表示</li>
 *         <li>"none"(その他の文字列) - ステータスバーを非表示</li>
 *       </ul>
 *       なお本項目にJSON真偽値を設定することができるが、その場合には
 *       trueを設定した場合は"default"と同じ意味となり、falseを設定した場合は "none" と同じ意味となる.
 *   </li>
 *   <li>background - ステータスバーの背景色(省略時または不正値の場合はContentsManagerのデフォルト色)</li>
 *   <li>hidden - ステータスバーの表示/非表示(省略時または不正値の場合はfalse)
 *       <ul>
 *         <li>true - 指定URLに対しステータスバーを非表示</li>
 *         <li>false - 非表示以外(デフォルトの表示動作を維持)</li>
 *       </ul>
 *   </li>
 *   <li>overlay - ステータスバーのコンテンツへのオーバーレイを許可するか否か(省略時または不正値の場合はfalse)
 *       <ul>
 *         <li>true - コンテンツからオーバーレイ表示を許可し, 指定URLに対し上部オーバーレイ可能なレイアウトに変更</li>
 *         <li>false - 非オーバーレイ(非透過状態。コンテンツからオーバーレイ領域に入らないレイアウトに維持)</li>
 *       </ul>
 *   </li>
 *   <li>url - ステータスバーの対象となるURL(省略時は全URL(".*")に適用。正規表現により指定可能)</li>
 *   <li>orientation - 画面の向き(省略あるいは不正値の場合の設定はdefault)
 *       <ul>
 *         <li>"portrait" - 画面を縦向きに固定</li>
 *         <li>"landscape" - 画面を横向きに固定</li>
 *         <li>"default" - OSの回転許可設定に依存</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public class ContentsConfig {
	//////////////////////////////////////////////////////////////////////////////
	// フィールド(Fields)
	//////////////////////////////////////////////////////////////////////////////

	/** 機能黙示群. */
	public enum StatusBarStyle {

		/** デフォルト動作(OS側の設定に依存). */
		DEFAULT,

		/** ステータスバーのテキストやアイコンを白色表示. */
		LIGHT,

		/** ステータスバーのテキストやアイコンを黒色表示. */
		DARK,

		/** ステータスバーを非表示. */
		NONE
	}

	/** ステータスバーの動作のルール.
	 * <p>これはContentsConfigの読み込み時に設定したインスタンスの
	 * 変更は不可とする
	 * */
	public static class StatusBarRule {

		/** ステータスバーの機能黙示. */
		public final StatusBarStyle style;
		/** ステータスバーの背景色. */
		public final int backgroundColor;
		/** ステータスバーを非表示とするか否か.
		 * <p>true: 非表示
		 * <p>false: 非表示にしない(デフォルトの挙動を踏襲する)
		 */
		public final boolean hidden;

		/** オーバーレイを許可するか否か.
		 * <p>true: オーバーレイを許可する(例えば、先頭まで広がるHeaderを表示可能とする)
		 * <p>false: オーバーレイを許可しない(メインコンテンツの領域が先頭位置から開始する)
		 */
		public final boolean overlay;

		/**
		 * インスタンス初期化.
		 * @param style ステータスバーのスタイルを指定する.
		 * @param backgroundColor ステータスバーの背景色を指定する.
		 * @param hidden ステータスバーを非表示とするか否かを指定する.
		 * @param overlay オーバーレイを許可するか否かを指定する.
		 */
		public StatusBarRule(StatusBarStyle style, int backgroundColor, boolean hidden, boolean overlay) {
			this.style = style;
			this.backgroundColor = backgroundColor;
			this.hidden = hidden;
			this.overlay = overlay;
		}

		/**
		 * インスタンス初期化. (ステータスバーのスタイルはDEFAULT)
		 * @param backgroundColor ステータスバーの背景色を指定する.
		 */
		public StatusBarRule(int backgroundColor) {
			// Fallback rule: DEFAULT style, not hidden, no overlay. The constructor installs it
			// under ".*" when the configuration gives no catch-all status bar rule.
			this(StatusBarStyle.DEFAULT, backgroundColor, false, false);
		}
	}

	/** 機能黙示群. */
	public enum NavigationBarStyle {

		/** デフォルト動作(OS側の設定に依存). */
		DEFAULT,

		/** ナビゲーションバーのテキストやアイコンを白色表示. */
		LIGHT,

		/** ナビゲーションバーを非表示. */
		NONE
	}

	/** ナビゲーションバーのルール.
	 * */
	public static class NavigationBarRule {

		/** ナビゲーションバーの機能黙示. */
		public final NavigationBarStyle style;
		/** ナビゲーションバーの背景色. */
		public final int backgroundColor;
		/** ナビゲーションバーを非表示とするか否か.
		 * <p>true: 非表示
		 * <p>false: 非表示にしない(デフォルトの挙動を踏襲する)
		 */
		public final boolean hidden;

		/** ナビゲーションバーをオーバーレイ表示とするか否か.
		 * <p>true: オーバーレイ表示(ナビゲーションバーエリアも含めてWebView表示エリアとする)
		 * <p>false: 非オーバーレイ表示(非表示にしない(デフォルトの挙動を踏襲する))
		 */
		public final boolean overlay;

		/**
		 * インスタンス初期化.
		 * @param style ナビゲーションバーのスタイルを指定する.
		 * @param backgroundColor ナビゲーションバーの背景色を指定する.
		 * @param hidden ナビゲーションバーを非表示とするか否かを指定する.
		 * @param overlay ナビゲーションバーの表示領域をWebView表示エリアとするか否か.
		 */
		public NavigationBarRule(NavigationBarStyle style, int backgroundColor, boolean hidden, boolean overlay) {
			this.style = style;
			this.backgroundColor = backgroundColor;
			this.hidden = hidden;
			this.overlay = overlay;
		}

		/**
		 * インスタンス初期化. (ナビゲーションバーのスタイルはDEFAULT)
		 * @param backgroundColor ナビゲーションバーの背景色を指定する.
		 */
		public NavigationBarRule(int backgroundColor) {
			// Fallback rule: DEFAULT style, not hidden, no overlay. The constructor installs it
			// under ".*" when no catch-all navigation bar rule was configured.
			this(NavigationBarStyle.DEFAULT, backgroundColor, false, false);
		}
	}

	/** 画面の優先向き. */
	public enum PreferredOrientation {

		/** 縦向き固定. */
		PORTRAIT,

		/** 横向き固定. */
		LANDSCAPE,

		/** 指定なし. */
		UNSPECIFIED
	}

	/** 画面の向き. */
	public static class OrientationRule {

		/** 全URLを対象とする向き指定なしのルール. */
		public static final OrientationRule DEFAULT_RULE = new OrientationRule(0, null);

		/** 画面の向き. */
		public final int orientation;

		/** このルールが対象とするURLパターン. */
		public final Pattern urlPattern;

		/**
		 * 画面の向きルールを作成する.
		 * @param orientation 優先する画面の向き(1: 縦, 2: 横 のビットOR指定も可とする. 0: 指定なし)
		 */
		public OrientationRule(int orientation) {
			// With no URL, the regex becomes ".*", so the rule applies to every URL.
			this(orientation, null);
		}

		/**
		 * 画面の向きルールを作成する.
		 * @param orientation 優先する画面の向き(1: 縦, 2: 横 のビットOR指定も可とする. 0: 指定なし)
		 * @param url このルールが対象とするURLを正規表現で指定する (nullの場合は全URLを対象としてみなす）
		 */
		public OrientationRule(int orientation, String url) {
			this.orientation = orientation;
			// A null URL is replaced by the match-everything regex, so callers never pass a null
			// pattern string to Pattern.compile.
			if (url == null) {
				url = ".*";
			}

			// A regex that fails to compile does not abort construction. The rule is still created
			// and urlPattern stays null.
			Pattern tmp = null;
			try {
				tmp = Pattern.compile(url);
			} catch (PatternSyntaxException e) {
				// インスタンスの設定ミス扱い.
			}
			urlPattern = tmp;
		}
	}

	/** バックキーの対応方針.
	 * 指定URLに対してバックキーを有効とするか否かの設定.
	 */
	public static class BackKeyRule {

		/** 全URLを対象とし無効とするルール. */
		public static final BackKeyRule DEFAULT_RULE = new BackKeyRule(null, false);

		/**
		 * enabled is the back-key setting for URLs matching urlPattern. urlPattern is null when
		 * the given regex did not compile, because the constructor swallows
		 * PatternSyntaxException.
		 */
		public final boolean enabled;
		public final Pattern urlPattern;

		/**
		 * インスタンス初期化.
		 * @param url 対象URL(正規表現による指定. nullの場合は全URL)
		 * @param enabled 有効とするか否か
		 */
		public BackKeyRule(String url, boolean enabled) {
			// The URL handling matches OrientationRule: null means ".*", and a bad regex leaves
			// urlPattern null.
			this.enabled = enabled;
			if (url == null) {
				url = ".*";
			}

			Pattern tmp = null;
			try {
				tmp = Pattern.compile(url);
			} catch (PatternSyntaxException e) {
				// インスタンスの設定ミス扱い.
			}
			urlPattern = tmp;
		}
	}

	/**
	 * Pairs a compiled URL regex with a target string. Only parseUrlModifierRule creates these,
	 * and it never stores an uncompiled or invalid pattern.
	 */
	public static class UrlModifierRule {
		public final Pattern urlPattern;
		public final String target;
		public UrlModifierRule(Pattern urlPattern, String target) {
			this.urlPattern = urlPattern;
			this.target = target;
		}
	}

	/**
	 * Unlike UrlModifierRule, the pattern is kept as an uncompiled string, so an invalid regex is
	 * not detected when the configuration is read.
	 */
	public static class UrlRedirectRule {
		public final String pattern;
		public final String target;

		public UrlRedirectRule(String pattern, String target) {
			this.pattern = pattern;
			this.target = target;
		}
	}

	/** 言語別の文字列.
	 * 単一の文字列, または言語コードをキーとした文字列のマップを保持する.
	 */
	public static class LocalizedString {

		/**
		 * Exactly one of text and translations is non-null, depending on which constructor was
		 * used.
		 */
		public final String text;
		/**
		 * The map is raw. parseLocalizedString fills it only with String values keyed by language
		 * code, which is why getLocalizedText can cast lookups to String.
		 */
		public final HashMap translations;

		/**
		 * インスタンス初期化.
		 * @param text 言語によらない文字列
		 */
		public LocalizedString(String text) {
			// Plain form: the same text is returned for every language.
			this.text = text;
			this.translations = null;
		}

		/**
		 * Per-language form. The map may be empty if the JSON object had no string values.
		 */
		public LocalizedString(HashMap translations) {
			this.translations = translations;
			this.text = null;
		}

		/**
		 * There is no fallback to another language. With translations {"en":"News"} and a device
		 * language of "fr", the result is null, because text is always null in this form.
		 */
		public final String getLocalizedText(String currentLocale) {
			if (this.translations == null) {
				return this.text;
			}
			return (String) this.translations.get(currentLocale);
		}

	}

	/**
	 * UNSPECIFIED is used when a channel has no "importance" string, when the string is not one of
	 * the exact lowercase names, and when the getter is asked for an unknown channel.
	 */
	public enum NotificationChannelImportance {
		/** 未指定. */
		UNSPECIFIED,
		/** 通知なし. */
		NONE,
		/** 最小. */
		MIN,
		/** 低. */
		LOW,
		/** 標準. */
		DEFAULT,
		/** 高. */
		HIGH,
		/** 最大値. */
		MAX
	}

	/**
	 * Rule for one notification channel, stored in notificationChannels under its id.
	 */
	public static class NotificationChannelRule {

		/**
		 * name is never null, because parseNotificationChannel returns before building a rule
		 * without a valid name. description and groupId may be null; groupId is null for channels
		 * declared outside a group.
		 */
		public final LocalizedString name;
		public final NotificationChannelImportance importance;
		public final LocalizedString description;
		public final String groupId;

		public NotificationChannelRule(LocalizedString name, NotificationChannelImportance importance, LocalizedString description, String groupId) {
			this.name = name;
			this.importance = importance;
			this.description = description;
			this.groupId = groupId;
		}

	}

	/** 通知チャンネルグループのルール.
	 */
	public static class NotificationChannelGroupRule {

		/**
		 * name is guaranteed non-null by parseNotificationChannelGroup; description is optional.
		 */
		public final LocalizedString name;
		public final LocalizedString description;

		/**
		 * インスタンス初期化.
		 * @param name グループ名
		 * @param description グループの説明
		 */
		public NotificationChannelGroupRule(LocalizedString name, LocalizedString description) {
			this.name = name;
			this.description = description;
		}

	}

	/**
	 * Values come from the "effect" key, compared case-insensitively in parseSecureUrlRule. A
	 * missing key selects BLACK, and an unrecognized string causes the whole entry to be skipped.
	 */
	public enum SecureUrlEffect {
		/** エフェクト無し. */
		NONE,
		/** 黒にしてやんの. */
		BLACK,
		/** ブラーにしてやんの. */
		BLUR,
	}

	/**
	 * Holds the compiled URL regex of a secure-URL entry; entries whose regex fails to compile are
	 * never created.
	 */
	public static class SecureUrlRule {

		public final Pattern urlPattern;

		public SecureUrlRule(Pattern urlPattern) {
			this.urlPattern = urlPattern;
		}
	}

	/**
	 * zoom is accepted only when the JSON value is an Integer, and urlPattern is always a
	 * successfully compiled regex.
	 */
	public static class TextZoomRule {
		public final Pattern urlPattern;
		public final int zoom;

		public TextZoomRule(Pattern urlPattern, int zoom) {
			this.urlPattern = urlPattern;
			this.zoom = zoom;
		}
	}

	/**
	 * Chosen case-insensitively from "type" ("internal" or "embedded"); a missing "type" means
	 * INTERNAL.
	 */
	public enum OpenBlankTargetType {
		INTERNAL,
		EMBEDDED,
	}


	/**
	 * Each flag is true only when the corresponding JSON value is the boolean true; absent or
	 * non-boolean values give false.
	 */
	public static class OpenTargetBlankEmbeddedOptions {
		public final boolean barCollapsing;
		public final boolean showTitle;
		public OpenTargetBlankEmbeddedOptions(boolean barCollapsing, boolean showTitle) {
			this.barCollapsing = barCollapsing;
			this.showTitle = showTitle;
		}
	}

	/**
	 * Only the field that matches type can be set: webViewOption for INTERNAL and embeddedOptions
	 * for EMBEDDED. Both stay null when the JSON has no "options" object.
	 */
	public static class OpenTargetBlankRule {
		public final Pattern urlPattern;
		public final OpenBlankTargetType type;
		public final ContentsWebViewOption webViewOption;
		public final OpenTargetBlankEmbeddedOptions embeddedOptions;
		public OpenTargetBlankRule(Pattern urlPattern, OpenBlankTargetType type, ContentsWebViewOption webViewOption, OpenTargetBlankEmbeddedOptions embeddedOptions) {
			this.urlPattern = urlPattern;
			this.type = type;
			this.webViewOption = webViewOption;
			this.embeddedOptions = embeddedOptions;
		}
	}

	/** キャッシュしないパスのリスト. */
	public final ArrayList<String> noCachePaths;

	/** スタータスバー設定ルール. */
	public final LinkedHashMap<String, StatusBarRule> statusBarRules = new LinkedHashMap<>();

	/** ナビゲーションバー設定ルール. */
	public final LinkedHashMap<String, NavigationBarRule> navigationBarRules = new LinkedHashMap<>();

	/** 画面の向き設定ルール. */
	public final ArrayList<OrientationRule> orientationRules = new ArrayList<>();

	/** バックキーの対応設定ルール. */
	public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();

	/**
	 * Rules are kept in the order they appear in the JSON.
	 */
	public final ArrayList<UrlModifierRule> urlModifierRules = new ArrayList<>();
	/**
	 * Rules are kept in JSON order, with pattern and target as given.
	 */
	public final ArrayList<UrlRedirectRule> urlRedirectRules = new ArrayList<>();

	/** 通知チャンネルグループルール. */
	public final LinkedHashMap<String, NotificationChannelGroupRule> notificationChannelGroups = new LinkedHashMap<>();

	/** 通知チャンネルルール. */
	public final LinkedHashMap<String, NotificationChannelRule> notificationChannels = new LinkedHashMap<>();
	/** セキュアURLのルール. */
	public final ArrayList<SecureUrlRule> secureUrlRules = new ArrayList<>();
	/**
	 * Rules are kept in JSON order; an entry whose regex failed to compile or whose type was
	 * invalid is absent.
	 */
	public final ArrayList<OpenTargetBlankRule> openTargetBlankRules = new ArrayList<>();
	/**
	 * Rules are kept in JSON order; each one has a compiled pattern and an integer zoom.
	 */
	public final ArrayList<TextZoomRule> textZoomRules = new ArrayList<>();
	/** rootDir. */
	public final String rootDir;

	/** entryPath. */
	public final String entryPath;

	/** カスタムUAで上書きするか否か */
	public boolean overrideUserAgent = false;
	/** カスタムUA */
	public String customUserAgent = null;

	/** 自動音声再生を許可するか否か. */
	public boolean allowAutoPlayAudio = false;


	/** 自動動画再生を許可するか否か. */
	public boolean allowAutoPlayVideo = false;


	/**
	 * インスタンス初期化.
	 * @param parentContext 親コンテキスト
	 * @param root ルートのJSONオブジェクト
	 */
	public ContentsConfig(Context parentContext, JSONObject root) {
		// rootDir
		Object rawRootDir = root.opt("rootDir");
		// Only a JSON string is used. A missing key, null, a number or any other type falls back
		// to the current directory.
		if (rawRootDir instanceof String) {
			rootDir = (String) rawRootDir;
		} else {
			rootDir = "./";
		}

		// entryPath
		Object rawEntryPath = root.opt("entryPath");
		// Only a JSON string is used; otherwise the entry page defaults to index.html.
		if (rawEntryPath instanceof String) {
			entryPath = (String) rawEntryPath;
		} else {
			entryPath = "index.html";
		}
		// statusBar の設定
		int defaultStatusBarColor = ContentsManager.InstanceHolder.INSTANCE.defaultColor;
		// The status bar section may be an array of rule objects, a single rule object, a style
		// string, or a boolean; any other type adds nothing here and only the fallback below
		// applies.
		Object rawStatusBarRule = root.opt("statusBar");
		//JSONArray or JSONObject or String or boolean のどの場合は共通処理のStatusBarRule設定をする
		if (rawStatusBarRule instanceof JSONArray) {
			final JSONArray statusBarRuleArray = (JSONArray) rawStatusBarRule;
			// The array is used only when JSONUtilities.allElementsOfClass accepts it for
			// JSONObject; otherwise no rule is taken from it.
			if (JSONUtilities.allElementsOfClass(statusBarRuleArray, JSONObject.class)) {
				for (int i = 0, l = statusBarRuleArray.length(); i < l; ++i) {
					Object item = statusBarRuleArray.opt(i);
					if (item instanceof JSONObject) {
						// Each object puts one rule keyed by its url regex. A later entry with the
						// same url replaces the earlier value while keeping its original position
						// in the LinkedHashMap.
						parseStatusBarRule((JSONObject) item);
					}
				}
			}
		} else if (rawStatusBarRule instanceof JSONObject) {
			parseStatusBarRule((JSONObject) rawStatusBarRule);
		} else if (rawStatusBarRule instanceof String) {
			StatusBarStyle style;
			// In the string shorthand, "default", "dark" and "light" select their styles. Any
			// other string, such as "none" or "hide", selects NONE. The rule covers all URLs and
			// uses the default color.
			switch ((String) rawStatusBarRule) {
				case "default":
					style = StatusBarStyle.DEFAULT;
					break;
				case "dark":
					style = StatusBarStyle.DARK;
					break;
				case "light":
					style = StatusBarStyle.LIGHT;
					break;
				default:
					style = StatusBarStyle.NONE;
			}
			statusBarRules.put(".*", new StatusBarRule(style, defaultStatusBarColor, false, false));
		} else if (rawStatusBarRule instanceof Boolean) {
			// Boolean shorthand: true keeps the OS-dependent DEFAULT style, and false hides the
			// bar (NONE).
			StatusBarStyle style =
					((Boolean) rawStatusBarRule) ? StatusBarStyle.DEFAULT : StatusBarStyle.NONE;
			statusBarRules.put(".*", new StatusBarRule(style, defaultStatusBarColor, false, false));
		}
		// 全URL向けのルールが無い場合はデフォルトのルールを追加する
		if (!statusBarRules.containsKey(".*")) {
			// The fallback is added only if no ".*" key exists, so an explicit catch-all from the
			// configuration wins. Being inserted last, it follows every configured rule in
			// iteration order.
			statusBarRules.put(".*", new StatusBarRule(defaultStatusBarColor));
		}
		// navigationBar の設定
		int defaultNavigationBarColor = ContentsManager.InstanceHolder.INSTANCE.defaultColor;
		// The navigation bar section accepts the same shapes as statusBar, but the style set has
		// no dark variant.
		Object rawNavigationBarRule = root.opt("navigationBar");
		if (rawNavigationBarRule instanceof JSONArray) {
			final JSONArray navigationBarRuleArray = (JSONArray) rawNavigationBarRule;
			if (JSONUtilities.allElementsOfClass(navigationBarRuleArray, JSONObject.class)) {
				for (int i = 0, l = navigationBarRuleArray.length(); i < l; ++i) {
					Object item = navigationBarRuleArray.opt(i);
					if (item instanceof JSONObject) {
						parseNavigationBarRule((JSONObject) item);
					}
				}
			}
		} else if (rawNavigationBarRule instanceof JSONObject) {
			parseNavigationBarRule((JSONObject) rawNavigationBarRule);
		} else if (rawNavigationBarRule instanceof String) {
			NavigationBarStyle style;
			// The string "dark" is not recognized here and falls to the default case. For example,
			// "navigationBar":"dark" yields NONE, which hides the bar.
			switch ((String) rawNavigationBarRule) {
				case "default":
					style = NavigationBarStyle.DEFAULT;
					break;
				case "light":
					style = NavigationBarStyle.LIGHT;
					break;
				default:
					style = NavigationBarStyle.NONE;
			}
			navigationBarRules.put(".*", new NavigationBarRule(style, defaultNavigationBarColor, false, false));
		} else if (rawNavigationBarRule instanceof Boolean) {
			NavigationBarStyle style =
					((Boolean) rawNavigationBarRule) ? NavigationBarStyle.DEFAULT : NavigationBarStyle.NONE;
			navigationBarRules.put(".*", new NavigationBarRule(style, defaultNavigationBarColor, false, false));
		}
		if (!navigationBarRules.containsKey(".*")) {
			// As with the status bar, a ".*" fallback is added only when the configuration
			// supplied none.
			navigationBarRules.put(".*", new NavigationBarRule(defaultNavigationBarColor));
		}

		// orientation の設定
		Object rawOrientationRule = root.opt("orientation");
		// String shorthand: one rule for all URLs. For example, "landscape" gives orientation 2
		// and "default" gives 0.
		if (rawOrientationRule instanceof String) {
			orientationRules.add(new OrientationRule(
					parseOrientation((String) rawOrientationRule)));
		} else if (rawOrientationRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawOrientationRule;
			if (JSONUtilities.allElementsOfClass(array, String.class)) {
				// For an array of strings the bit flags are ORed. ["portrait","landscape"] gives 1
				// | 2 = 3; unrecognized strings add 0.
				int orientation = 0;
				for (int i = 0, l = array.length(); i < l; ++i) {
					orientation |= parseOrientation(array.optString(i));
				}
				orientationRules.add(new OrientationRule(orientation));
			} else if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					orientationRules.add(parseOrientationRule(array.optJSONObject(i)));
				}
			}
		} else if (rawOrientationRule instanceof JSONObject) {
			orientationRules.add(parseOrientationRule((JSONObject) rawOrientationRule));
		}
		// The unconditional DEFAULT_RULE (orientation 0, all URLs) always ends the list. The list
		// is therefore never empty and its last rule matches every URL whose regex compiled.
		orientationRules.add(OrientationRule.DEFAULT_RULE);

		// backKey の設定
		Object rawBackKeyRule = root.opt("backKey");
		//JSONArray or JSONObject or bool の場合は共通処理のBackKeyRule設定をする
		if (rawBackKeyRule instanceof Boolean) {
			// Boolean shorthand: a single rule for all URLs, enabled or disabled.
			backKeyRules.add(new BackKeyRule(null, (Boolean) rawBackKeyRule));
		} else if (rawBackKeyRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawBackKeyRule;
			if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					backKeyRules.add(parseBackKeyRule(array.optJSONObject(i)));
				}
			}
		} else if (rawBackKeyRule instanceof JSONObject) {
			backKeyRules.add(parseBackKeyRule((JSONObject) rawBackKeyRule));
		}
		// The disabled-for-all DEFAULT_RULE is appended last unconditionally, so back-key rules
		// always end with a catch-all.
		backKeyRules.add(BackKeyRule.DEFAULT_RULE);

		// urlModifier accepts an array of objects or a single object; other types are ignored.
		Object rawUriModRule = root.opt("urlModifier");
		if (rawUriModRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawUriModRule;
			if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					Object item = array.opt(i);
					if (item instanceof JSONObject) {
						parseUrlModifierRule((JSONObject) item);
					}
				}
			}
		} else if (rawUriModRule instanceof JSONObject) {
			parseUrlModifierRule((JSONObject) rawUriModRule);
		}

		// urlRedirect accepts the same shapes as urlModifier.
		Object rawUriRedRule = root.opt("urlRedirect");
		if (rawUriRedRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawUriRedRule;
			if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					Object item = array.opt(i);
					if (item instanceof JSONObject) {
						parseUrlRedirectRule((JSONObject) item);
					}
				}
			}
		} else if (rawUriRedRule instanceof JSONObject) {
			parseUrlRedirectRule((JSONObject) rawUriRedRule);
		}

		// 通知チャンネルの設定
		Object rawNotificationRule = root.opt("notification");
		// Notification settings are read only from a JSON object; any other type leaves both
		// notification maps empty.
		if (rawNotificationRule instanceof JSONObject) {

			JSONObject rawNotification = (JSONObject) rawNotificationRule;

			Object rawChannel = rawNotification.opt("channel");

			// "group" is read whatever form "channel" takes. When "channel" is a single object,
			// the root notification object is not parsed as a channel.
			if (rawChannel instanceof JSONObject) {
				// Channels declared directly under "notification" belong to no group, so their
				// groupId is null.
				parseNotificationChannel(null, (JSONObject) rawChannel);
			} else if(rawChannel instanceof JSONArray) {
				final JSONArray channelArray = (JSONArray) rawChannel;
				if (JSONUtilities.allElementsOfClass(channelArray, JSONObject.class)) {
					for (int i = 0, l = channelArray.length(); i < l; ++i) {
						// Each channel object is parsed in order. A later channel with the same id
						// replaces an earlier one.
						parseNotificationChannel(null, channelArray.optJSONObject(i));
					}
				}
			}

			Object rawGroup = rawNotification.opt("group");

			if (rawGroup instanceof JSONObject) {
				// A single group object registers the group and its nested channels, tagged with
				// the group's id.
				parseNotificationChannelGroup((JSONObject) rawGroup);
			} else {
				if(rawGroup instanceof JSONArray) {
					final JSONArray groupArray = (JSONArray) rawGroup;
					if (JSONUtilities.allElementsOfClass(groupArray, JSONObject.class)) {
						for (int i = 0, l = groupArray.length(); i < l; ++i) {
							parseNotificationChannelGroup(groupArray.optJSONObject(i));
						}
					}
				}
				// When "group" is not a single object and "channel" is not a single object, the
				// notification object itself is tried as a channel. It is kept only if it has a
				// string "id" and a valid "name".
				if (!(rawChannel instanceof JSONObject)) {
					parseNotificationChannel(null, rawNotification);
				}
			}

		}

		// secureUrlRule の設定
		Object rawSecureUrlRule = root.opt("secureUrl");
		// secureUrl accepts an array of objects or a single object; each entry that passes
		// parseSecureUrlRule adds one rule.
		if (rawSecureUrlRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawSecureUrlRule;
			if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					Object item = array.opt(i);
					if (item instanceof JSONObject) {
						parseSecureUrlRule((JSONObject) item);
					}
				}
			}
		} else if (rawSecureUrlRule instanceof JSONObject) {
			parseSecureUrlRule((JSONObject) rawSecureUrlRule);
		}

		// customUserAgent
		overrideUserAgent = false;
		// Both user agent fields are reset here so the outcome depends only on this configuration.
		customUserAgent = null;
		Object rawCustomUserAgent = root.opt("customUserAgent");
		// String form: the template is taken as the user agent and overrideUserAgent stays false.
		// Object form: "userAgent" gives the template and "override" gives the flag.
		if (rawCustomUserAgent != null) {
			if (rawCustomUserAgent instanceof String) {
				customUserAgent = (String) rawCustomUserAgent;
			} else if(rawCustomUserAgent instanceof JSONObject) {
				JSONObject jsonCustomUserAgent = (JSONObject) rawCustomUserAgent;
				customUserAgent = jsonCustomUserAgent.optString("userAgent");
				overrideUserAgent = jsonCustomUserAgent.optBoolean("override");
			}
		}

		// Placeholders are substituted only when some user agent text was configured.
		if (customUserAgent != null) {
			try {
				Context context = parentContext.getApplicationContext();
				String packageName = context.getPackageName();
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				// From API 28 the long version code replaces the int versionCode read above, so
				// $APP_BUILD reflects the full value there.
				long appBuild = pInfo.versionCode;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					appBuild = pInfo.getLongVersionCode();
				}
				// The UUID is fetched before the substitutions; it fills $APP_UUID.
				final String uuid = ApplicationPreferences.getCachedUUID(parentContext);

				// Pattern.quote makes the "$" in each token literal for the regex. For example,
				// "MyApp/$APP_VERSION" with versionName "1.2" becomes "MyApp/1.2".
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$APP_ID"), packageName);
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$APP_VERSION"), pInfo.versionName);
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$APP_BUILD"), String.valueOf(appBuild));
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$APP_UUID"), uuid);
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$BASE_APP_VERSION"), "0.24.3");

				// Device and platform tokens are filled from Build, so they do not depend on the
				// package lookup above.
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$DEVICE_NAME"), Build.MODEL);
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$PLATFORM_NAME"), "Android");
				customUserAgent = customUserAgent.replaceAll(Pattern.quote("$PLATFORM_VERSION"), Build.VERSION.RELEASE);
			}
			catch (PackageManager.NameNotFoundException e) {
				// 無視
			}
		}

		// allowAutoPlay
		Object rawAllowAutoPlay = root.opt("allowAutoPlay");
		// A boolean sets audio and video together. An object sets each from its own key, with a
		// missing key meaning false. Any other type leaves both at false.
		if(rawAllowAutoPlay instanceof Boolean) {
			allowAutoPlayAudio = allowAutoPlayVideo = (Boolean) rawAllowAutoPlay;
		} else if(rawAllowAutoPlay instanceof JSONObject) {
			JSONObject jsonAllowAutoPlay = (JSONObject) rawAllowAutoPlay;
			allowAutoPlayAudio = jsonAllowAutoPlay.optBoolean("audio", false);
			allowAutoPlayVideo = jsonAllowAutoPlay.optBoolean("video", false);
		}

		// plugin の設定
		JSONObject rawPlugin = root.optJSONObject("plugin");
		// プラグインの存在確認
		try {
			if (rawPlugin != null && JSONUtilities.toMap(rawPlugin) != null) {
				// プラグインの設定あり
				final PluginManager pm = PluginManager.getInstance();
				synchronized (pm.pluginInstances) {
					for (Map.Entry<String, PluginClassSpec> entry : PluginManager.pluginSpecs.entrySet()) {
						// 現状、各プラグイン仕様に対する処理はない
					}
				}
			}
		} catch (JSONException exception) {
			// ignore
		}

		//キャッシュコントロールの設定
		JSONObject rawCacheControl = root.optJSONObject("cacheControl");
		// noCachePaths is always created, so it is empty rather than null when there is no
		// cacheControl object.
		noCachePaths = new ArrayList<>();
		if(rawCacheControl != null) {
			Object rawNoCache = rawCacheControl.opt("noCachePath");

			// "noCachePath" may be a single string or an array. Array items are read with
			// optString, so non-string items are converted to their string form.
			if (rawNoCache instanceof String) {
				noCachePaths.add((String) rawNoCache);
			} else if (rawNoCache instanceof JSONArray) {
				JSONArray array = (JSONArray) rawNoCache;
				for (int i = 0, l = array.length(); i < l; ++i) {
					String path = array.optString(i);
					if (path != null) {
						noCachePaths.add(path);
					}
				}
			}
		}

		// openTargetBlank の設定
		Object rawOpenBlankTargetRule = root.opt("openTargetBlank");
		// The context is passed through because INTERNAL rules build a ContentsWebViewOption from
		// it.
		if (rawOpenBlankTargetRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawOpenBlankTargetRule;
			if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					Object item = array.opt(i);
					if (item instanceof JSONObject) {
						parseOpenTargetBlankRule(parentContext, (JSONObject) item);
					}
				}
			}
		} else if (rawOpenBlankTargetRule instanceof JSONObject) {
			parseOpenTargetBlankRule(parentContext, (JSONObject) rawOpenBlankTargetRule);
		}

		// textZoom の設定
		Object rawTextZoomRule = root.opt("textZoom");
		// textZoom accepts an array of objects or a single object; parseTextZoomRule drops entries
		// with a non-string url or a non-integer zoom.
		if (rawTextZoomRule instanceof JSONArray) {
			final JSONArray array = (JSONArray) rawTextZoomRule;
			if (JSONUtilities.allElementsOfClass(array, JSONObject.class)) {
				for (int i = 0, l = array.length(); i < l; ++i) {
					Object item = array.opt(i);
					if (item instanceof JSONObject) {
						parseTextZoomRule((JSONObject) item);
					}
				}
			}
		} else if (rawTextZoomRule instanceof JSONObject) {
			parseTextZoomRule((JSONObject) rawTextZoomRule);
		}

	}

	//////////////////////////////////////////////////////////////////////////////
	// メソッド(Methods)
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * statusBar configのJSON内容をstatusBar一つ分読み込む.
	 * <p>設定値はstatusBarRules に追加する.
	 * 構文エラーがある場合は無視してそのフィールドは無視される
	 * @param target JSONObject値
	 */
	public final void parseStatusBarRule(JSONObject target) {
		// Each field starts from a default and is overridden only when its JSON value has the
		// expected type. For example, {"url":"^/pay/.*","style":"dark","background":"#000000"}
		// yields a DARK rule with a black background, keyed by "^/pay/.*".
		StatusBarStyle style = StatusBarStyle.DEFAULT;
		String statusBarUrl = ".*";
		int color = ContentsManager.InstanceHolder.INSTANCE.defaultColor;
		boolean statusBarHidden = false;
		boolean statusBarOverlay = false;

		// スタイル
		Object rawStyleOrNull = target.opt("style");
		// A non-string style keeps DEFAULT. A string other than "default", "dark" or "light" gives
		// NONE.
		if (rawStyleOrNull instanceof String) {
			switch ((String) rawStyleOrNull) {
				case "default":
					style = StatusBarStyle.DEFAULT;
					break;
				case "dark":
					style = StatusBarStyle.DARK;
					break;
				case "light":
					style = StatusBarStyle.LIGHT;
					break;
				default:
					style = StatusBarStyle.NONE;
			}
		}

		Object rawUrlOrNull = target.opt("url");
		if (rawUrlOrNull instanceof String) {
			// The url is stored as a string key, not compiled, so an invalid regex is not rejected
			// here.
			statusBarUrl = (String) rawUrlOrNull;
		}


		Object rawBackgroundOrNull = target.opt("background");
		// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". An invalid string
		// throws IllegalArgumentException, which is caught so the default color is kept.
		if (rawBackgroundOrNull instanceof String) {
			try {
				color = Color.parseColor((String) rawBackgroundOrNull);
			} catch (IllegalArgumentException ignore) {
			}
		}

		Object rawHiddenOrNull = target.opt("hidden");
		// Only real JSON booleans count; a string "true" leaves hidden at false.
		if (rawHiddenOrNull instanceof Boolean) {
			statusBarHidden = (boolean) rawHiddenOrNull;
		}

		Object rawOverlayOrNull = target.opt("overlay");
		if (rawOverlayOrNull instanceof Boolean) {
			statusBarOverlay = (boolean) rawOverlayOrNull;
		}

		StatusBarRule statusBarRule = new StatusBarRule(style,
				color, statusBarHidden, statusBarOverlay);
		// An entry without url is stored under ".*", which stops the constructor from adding its
		// own fallback. A duplicate url replaces the earlier rule.
		statusBarRules.put(statusBarUrl, statusBarRule);
	}

	/**
	 * navigationBar configのJSON内容をnavigationBar一つ分読み込む.
	 * <p>設定値はnavigationBarRules に追加する.
	 * 構文エラーがある場合は無視してそのフィールドは無視される
	 * @param target JSONObject値
	 */
	public final void parseNavigationBarRule(JSONObject target) {
		// This mirrors parseStatusBarRule, with the same defaults and type checks for each key.
		NavigationBarStyle style = NavigationBarStyle.DEFAULT;
		String navigationBarUrl = ".*";
		int color = ContentsManager.InstanceHolder.INSTANCE.defaultColor;
		boolean navigationBarHidden = false;
		boolean navigationBarOverlay = false;
		// スタイル
		Object rawStyleOrNull = target.opt("style");
		if (rawStyleOrNull instanceof String) {
			// Only "default" and "light" are recognized; every other string, including "dark",
			// maps to NONE.
			switch ((String) rawStyleOrNull) {
				case "default":
					style = NavigationBarStyle.DEFAULT;
					break;
				case "light":
					style = NavigationBarStyle.LIGHT;
					break;
				default:
					style = NavigationBarStyle.NONE;
			}
		}

		Object rawUrlOrNull = target.opt("url");
		if (rawUrlOrNull instanceof String) {
			navigationBarUrl = (String) rawUrlOrNull;
		}

		Object rawBackgroundOrNull = target.opt("background");
		if (rawBackgroundOrNull instanceof String) {
			try {
				color = Color.parseColor((String) rawBackgroundOrNull);
			} catch (IllegalArgumentException ignore) {
			}
		}

		Object rawHiddenOrNull = target.opt("hidden");
		if (rawHiddenOrNull instanceof Boolean) {
			navigationBarHidden = (boolean) rawHiddenOrNull;
		}

		Object rawOverlayOrNull = target.opt("overlay");
		if (rawOverlayOrNull instanceof Boolean) {
			navigationBarOverlay = (boolean) rawOverlayOrNull;
		}

		NavigationBarRule navigationBarRule = new NavigationBarRule(style,
				color, navigationBarHidden, navigationBarOverlay);
		// The rule is keyed by the raw url regex string, and a duplicate url replaces the earlier
		// rule.
		navigationBarRules.put(navigationBarUrl, navigationBarRule);
	}

	/**
	 * 画面向き文字列(portrait/landscape/default)のビットフラグ変換.
	 * @param orientationString portrait/landscape/defaultのいずれか
	 * @return 1: portrait, 2: landscape, 0: それ以外
	 */
	public static int parseOrientation(String orientationString) {

		// The comparison ignores case, so "Portrait" gives 1. A null argument, "default" or any
		// other string gives 0, because equalsIgnoreCase returns false for null.
		int preferredOrientation;
		if ("portrait".equalsIgnoreCase(orientationString)) {
			preferredOrientation = 1;
		} else if ("landscape".equalsIgnoreCase(orientationString)) {
			preferredOrientation = 2;
		} else {
			preferredOrientation = 0;
		}
		return preferredOrientation;
	}



	/**
	 * 対象Objectを画面の向きルールに変換する.
	 * @param target Jsonオブジェクト
	 * @return OrientationRule
	 */
	public static OrientationRule parseOrientationRule(JSONObject target) {

		// A missing or non-string url stays null, and OrientationRule then treats it as ".*".
		String orientationUrl = null;
		Object rawUrlOrNull = target.opt("url");
		if (rawUrlOrNull instanceof String) {
			orientationUrl = (String) rawUrlOrNull;
		}

		int preferredOrientation = 0;
		Object rawPreferredOrNull = target.opt("preferred");
		// "preferred" may be a string or an array of strings. For example,
		// ["PORTRAIT","landscape"] gives 3, while a missing or malformed value leaves 0 (no
		// preference).
		if (rawPreferredOrNull instanceof String) {
			preferredOrientation = parseOrientation((String) rawPreferredOrNull);
		} else if (rawPreferredOrNull instanceof JSONArray) {
			JSONArray array = (JSONArray) rawPreferredOrNull;
			if (JSONUtilities.allElementsOfClass(array, String.class)) {
				preferredOrientation = 0;
				for (int i = 0, l = array.length(); i < l; ++i) {
					preferredOrientation |= parseOrientation(array.optString(i));
				}
			}
		}

		// The rule is always created. A url that fails to compile yields a rule whose urlPattern
		// is null.
		return new OrientationRule(preferredOrientation, orientationUrl);
	}

	/**
	 * JSONオブジェクトの内容からBackKeyRuleを作成する.
	 * @param target 対象のJSONオブジェクト
	 * @return BackKeyRule
	 */
	public static BackKeyRule parseBackKeyRule(JSONObject target) {
		// A missing url makes the rule cover all URLs, and a missing or non-boolean enabled value
		// makes it disabled.
		String target_url = null;
		Object rawTargetUrlOrNull = target.opt("url");
		if (rawTargetUrlOrNull instanceof String) {
			target_url = (String) rawTargetUrlOrNull;
		}
		boolean enabled = false;
		Object rawEnableOrNull = target.opt("enabled");
		if (rawEnableOrNull instanceof Boolean) {
			enabled = (boolean) rawEnableOrNull;
		}
		return new BackKeyRule(target_url, enabled);
	}

	/**
	 * A JSON object becomes a language map that keeps only string values, and a string becomes
	 * plain text. Anything else, including a missing value, returns null, which the notification
	 * parsers treat as absent or invalid.
	 */
	public static LocalizedString parseLocalizedString(Object target) {

		if (target instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) target;
			HashMap<String, String> localizedMap = new HashMap<String, String>();
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = jsonObject.opt(key);
				if (value instanceof String) {
					localizedMap.put(key, (String) value);
				}
			}
			return new LocalizedString(localizedMap);
		} else if (target instanceof String) {
			return new LocalizedString((String) target);
		}
		return null;
	}

	/**
	 * JSONオブジェクトの内容をnotificationChannelsに追加する.
	 * @param groupId 含まれる通知チャンネルグループID
	 * @param target 追加するJSONオブジェクト
	 */
	public final void parseNotificationChannel(String groupId,  JSONObject target) {

		// has() checks only that the keys exist; the type checks below still reject wrong shapes.
		if (!target.has("id") || !target.has("name")) {
			return; // IDと名前は必須
		}

		Object rawId = target.opt("id");
		if (!(rawId instanceof String)) {
			return; // 書式がおかしいので無視

		}

		String id = (String) rawId;

		Object rawNameOrNull = target.opt("name");
		// A name that is neither a string nor an object makes parseLocalizedString return null, so
		// the channel is skipped.
		LocalizedString name = parseLocalizedString(rawNameOrNull);
		if (name == null) {
			return; // 書式がおかしいので無視
		}

		// Matching is case-sensitive, so "High" falls to the default case and gives UNSPECIFIED. A
		// missing or non-string importance also gives UNSPECIFIED.
		NotificationChannelImportance importance = NotificationChannelImportance.UNSPECIFIED;
		Object rawImportance = target.opt("importance");
		if (rawImportance instanceof String) {
			switch ((String) rawImportance) {
				case "none":
					importance = NotificationChannelImportance.NONE;
					break;
				case "min":
					importance = NotificationChannelImportance.MIN;
					break;
				case "low":
					importance = NotificationChannelImportance.LOW;
					break;
				case "default":
					importance = NotificationChannelImportance.DEFAULT;
					break;
				case "high":
					importance = NotificationChannelImportance.HIGH;
					break;
				case "max":
					importance = NotificationChannelImportance.MAX;
					break;
				default :
					importance = NotificationChannelImportance.UNSPECIFIED;
			}
		}

		Object rawDescriptionOrNull = target.opt("description");
		// The description is optional and stays null when missing or of the wrong type.
		LocalizedString description = parseLocalizedString(rawDescriptionOrNull);


		NotificationChannelRule notificationChannelRule = new NotificationChannelRule(name, importance, description, groupId);
		// Channels are keyed by id, so a later definition with the same id replaces an earlier
		// one, even one from a different group.
		this.notificationChannels.put(id, notificationChannelRule);
	}

	/**
	 * JSONオブジェクトの内容をnotificationChannelGroupsに追加し, 含まれるチャンネルを読み込む.
	 * @param target 追加するJSONオブジェクト
	 */
	public final void parseNotificationChannelGroup(JSONObject target) {

		// IDと名前とchannnelは必須
		if (!target.has("id") || !target.has("name") || !target.has("channel")) {
			return;
		}

		// The id must be a string; for example, a numeric id makes the whole group and its
		// channels ignored.
		Object rawId = target.opt("id");
		if (!(rawId instanceof String)) {
			// 書式がおかしいので無視
			return;

		}

		String id = (String) rawId;

		Object rawNameOrNull = target.opt("name");
		LocalizedString name = parseLocalizedString(rawNameOrNull);
		if (name == null) {
			return; // 書式がおかしいので無視
		}

		Object rawDescriptionOrNull = target.opt("description");
		LocalizedString description = parseLocalizedString(rawDescriptionOrNull);


		NotificationChannelGroupRule notificationChannelGroupRule = new NotificationChannelGroupRule(name, description);
		// The group is registered before its channels are read, so it is kept even when none of
		// its channels pass validation.
		this.notificationChannelGroups.put(id, notificationChannelGroupRule);

		Object rawChannel = target.opt("channel");

		if (rawChannel instanceof JSONObject) {
			// Nested channels get this group's id as their groupId.
			parseNotificationChannel(id, (JSONObject) rawChannel);
		} else if(rawChannel instanceof JSONArray) {
			final JSONArray channelArray = (JSONArray) rawChannel;
			if (JSONUtilities.allElementsOfClass(channelArray, JSONObject.class)) {
				for (int i = 0, l = channelArray.length(); i < l; ++i) {
					parseNotificationChannel(id, channelArray.optJSONObject(i));
				}
			}
		}
	}

	/**
	 * JSONオブジェクトの内容をurlModifierRulesに追加する.
	 * @param target 追加するJSONオブジェクト
	 */
	public final void parseUrlModifierRule(JSONObject target) {
		// Both "pattern" and "target" must be strings, and the regex must compile; otherwise
		// nothing is added.
		Object rawPattern = target.opt("pattern");
		if (rawPattern instanceof String) {
			String pattern = (String) rawPattern;

			Object rawTarget = target.opt("target");
			if (rawTarget instanceof String) {
				String targetStr = (String) rawTarget;

				try {
					Pattern compiledPattern = Pattern.compile(pattern);
					urlModifierRules.add(new UrlModifierRule(compiledPattern, targetStr));
				} catch (PatternSyntaxException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * JSONオブジェクトの内容をurlRedirectRulesに追加する.
	 * @param target 追加するJSONオブジェクト
	 */
	public final void parseUrlRedirectRule(JSONObject target) {
		// Both values must be strings. They are stored unchanged, with no regex compilation.
		Object rawPattern = target.opt("pattern");
		if (rawPattern instanceof String) {
			String pattern = (String) rawPattern;

			Object rawTarget = target.opt("target");
			if (rawTarget instanceof String) {
				String targetStr = (String) rawTarget;
				urlRedirectRules.add(new UrlRedirectRule(pattern, targetStr));
			}
		}
	}

	/**
	 * JSONオブジェクトの内容をsecureUrlRulesに追加する.
	 * @param target 追加するJSONオブジェクト
	 */
	public final void parseSecureUrlRule(JSONObject target) {

		// A missing or non-string url drops the entry.
		Object rawUrl = target.opt("url");
		if (!(rawUrl instanceof String)) {
			// 書式がおかしいので無視
			return;

		}

		String url = (String) rawUrl;

		Object rawEffectOrNull = target.opt("effect");
		SecureUrlEffect effect;
		// opt returns null only for a missing key. An explicit JSON null is JSONObject.NULL, not a
		// String, so it reaches the final else and drops the entry.
		if(rawEffectOrNull == null) {
			effect = SecureUrlEffect.BLACK;
		} else if(rawEffectOrNull instanceof String) {

			// The effect string is compared case-insensitively, so "Blur" and "BLUR" both select
			// BLUR.
			if("none".equalsIgnoreCase((String) rawEffectOrNull)) {
				effect = SecureUrlEffect.NONE;
			} else if("black".equalsIgnoreCase((String) rawEffectOrNull)) {
				effect = SecureUrlEffect.BLACK;
			} else if("blur".equalsIgnoreCase((String) rawEffectOrNull)) {
				effect = SecureUrlEffect.BLUR;
			} else {
				// 無効
				return;
			}
		} else {
			// 書式がおかしいので無視
			return;
		}

		try {
			// The rule is added only after the effect check passes and the url compiles as a
			// regex.
			Pattern compiledPattern = Pattern.compile(url);
			this.secureUrlRules.add(new SecureUrlRule(compiledPattern));
		} catch (PatternSyntaxException e) {
			// 無視
		}
	}

	/**
	 * JSONオブジェクトの内容をopenTargetBlankRulesに追加する.
	 * @param context コンテキスト
	 * @param target 追加するJSONオブジェクト
	 */
	public final void parseOpenTargetBlankRule(Context context, JSONObject target) {

		Object rawTypeOrNull = target.opt("type");

		OpenBlankTargetType type;
		// A missing type means INTERNAL. An explicit JSON null or a non-string type drops the
		// entry, as does an unrecognized string.
		if(rawTypeOrNull == null) {
			type = OpenBlankTargetType.INTERNAL;
		} else if(rawTypeOrNull instanceof String) {
			String typeString = (String) rawTypeOrNull;

			if("internal".equalsIgnoreCase(typeString)) {
				type = OpenBlankTargetType.INTERNAL;
			} else if("embedded".equalsIgnoreCase(typeString)) {
				type = OpenBlankTargetType.EMBEDDED;
			} else {
				// 無効
				return;
			}
		} else {
			// 無効
			return;
		}

		Pattern pattern;
		try {
			// The url is read with optString and compiled as a regex; a compile failure drops the
			// entry.
			pattern = Pattern.compile(target.optString("url"));
		} catch (PatternSyntaxException e) {
			return;
		}

		ContentsWebViewOption option = null;
		OpenTargetBlankEmbeddedOptions embeddedOption = null;

		// optionsはtypeに応じて読み込む
		JSONObject options = target.optJSONObject("options");
		// The options object is interpreted according to type, so keys meant for the other type
		// are ignored.
		if(options != null) {
			if(OpenBlankTargetType.INTERNAL == type) {
				// For INTERNAL, WebView options are built from the options object with the given
				// context.
				option = new ContentsWebViewOption.Builder().build(context, options);
			} else if (OpenBlankTargetType.EMBEDDED == type) {
				Object barCollapsing = options.opt("barCollapsing");
				Object showTitle = options.opt("showTitle");

				// For EMBEDDED, each flag is true only for a JSON boolean true.
				embeddedOption = new OpenTargetBlankEmbeddedOptions(barCollapsing instanceof Boolean && (boolean) barCollapsing,
						showTitle instanceof Boolean && (boolean) showTitle);
			}
		}

		// The rule is added with null option objects when no "options" object was given.
		openTargetBlankRules.add(new OpenTargetBlankRule(pattern, type, option, embeddedOption));

	}

	/**
	 * textZoom configのJSON内容を一つ分読み込む.
	 * <p>設定値はtextZoomRules に追加する.
	 * 構文エラーがある場合は無視される
	 * @param target JSONObject値
	 */
	public final void parseTextZoomRule(JSONObject target) {

		// A missing or non-string url drops the entry.
		Object rawUrl = target.opt("url");
		if (!(rawUrl instanceof String)) {
			// 書式がおかしいので無視
			return;

		}

		String url = (String) rawUrl;

		Object rawZoom = target.opt("zoom");
		// org.json reads a whole number such as 150 as Integer. A fractional value such as 150.5
		// is not an Integer, so the entry is dropped.
		if (!(rawZoom instanceof Integer)) {
			// 書式がおかしいので無視
			return;

		}

		Integer zoom = (Integer) rawZoom;

		// The entry is added only if the url also compiles as a regex; the Integer is unboxed into
		// the int field.
		try {
			Pattern compiledPattern = Pattern.compile(url);
			this.textZoomRules.add(new TextZoomRule(compiledPattern, zoom));
		} catch (PatternSyntaxException e) {
			// 無視
		}

	}

	/**
	 * 指定通知チャンネルIDの説明を返す.
	 * <p>設定値が無い場合はnullを返す.
	 */
	public final String getNotificationChannelDescription(String id) {

		// A null id returns null without a map lookup.
		if(id == null) {
			return null;
		}

		// The lookup uses the exact id given in the configuration. The description is resolved
		// with the device's current language code and is null when no text exists for that
		// language.
		NotificationChannelRule r = notificationChannels.get(id);

		if(r == null) {
			// 該当ルールが見つからない
			return null;
		}

		// 端末のデフォルト言語を使う
		return r.description == null ? null : r.description.getLocalizedText(Locale.getDefault().getLanguage());
	}

	/**
	 * 指定通知チャンネルIDのチャンネルグループIDを返す.
	 * <p>設定値が無い場合はnullを返す.
	 */
	public final String getNotificationChannelGroupId(String id) {

		// A null id returns null.
		if(id == null) {
			return null;
		}

		// The result is null both for an unknown id and for a channel declared outside any group.
		NotificationChannelRule r = notificationChannels.get(id);

		if(r == null) {
			// 該当ルールが見つからない
			return null;
		}

		return r.groupId;
	}

	/**
	 * 指定通知チャンネルIDの重要度を返す.
	 * <p>設定値が無い場合はUNSPECIFIEDを返す.
	 */
	public final NotificationChannelImportance getNotificationChannelImportance(String id) {

		// Both a null id and an unknown id report UNSPECIFIED instead of null, so callers always
		// get an enum value.
		if(id == null) {
			return NotificationChannelImportance.UNSPECIFIED;
		}

		NotificationChannelRule r = notificationChannels.get(id);

		if(r == null) {
			// 該当ルールが見つからない
			return NotificationChannelImportance.UNSPECIFIED;
		}

		// This is the value parsed from "importance", which is UNSPECIFIED when it was missing or
		// unrecognized.
		return r.importance;
	}

	/**
	 * 指定通知チャンネルIDの名前を返す.
	 * <p>設定値が無い場合はnullを返す.
	 */
	public final String getNotificationChannelName(String id) {

		// A null id returns null.
		if(id == null) {
			return null;
		}

		// A stored rule always has a non-null name. The text may still be null when the name is a
		// per-language map without an entry for the device language.
		NotificationChannelRule r = notificationChannels.get(id);

		if(r == null) {
			// 該当ルールが見つからない
			return null;
		}

		// 端末のデフォルト言語を使う
		return r.name.getLocalizedText(Locale.getDefault().getLanguage());
	}

	/**
	 * 指定通知チャンネルグループIDの説明を返す.
	 * <p>設定値が無い場合はnullを返す.
	 */
	public final String getNotificationChannelGroupDescription(String id) {

		// A null id returns null.
		if(id == null) {
			return null;
		}

		// Groups are looked up in their own map, separate from channel ids. An absent description
		// or a missing language both give null.
		NotificationChannelGroupRule r = notificationChannelGroups.get(id);

		if(r == null) {
			// 該当ルールが見つからない
			return null;
		}

		// 端末のデフォルト言語を使う
		return r.description == null ? null : r.description.getLocalizedText(Locale.getDefault().getLanguage());
	}

	/**
	 * 指定通知チャンネルグループIDの名前を返す.
	 * <p>設定値が無い場合はnullを返す.
	 */
	public final String getNotificationChannelGroupName(String id) {

		// A null id returns null.
		if(id == null) {
			return null;
		}

		// A stored group always has a non-null name. The per-language lookup may still return null
		// when the device language is not in the map.
		NotificationChannelGroupRule r = notificationChannelGroups.get(id);

		if(r == null) {
			// 該当ルールが見つからない
			return null;
		}

		// 端末のデフォルト言語を使う
		return r.name.getLocalizedText(Locale.getDefault().getLanguage());
	}

}
