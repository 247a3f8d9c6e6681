/*
 * Holds the parsed toolbar settings of a WebView page and carries them as a Parcelable. Builder
 * turns the options JSON into at most two ContentsWebViewToolBar objects, each holding
 * ContentsWebViewToolBarButton entries. The parcel methods write and read the top toolbar, then
 * the bottom one, so both sides must keep that order. A null toolbar comes back from the parcel as
 * null.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Toolbars of a WebViewActivity opened for a target="_blank" link (config openTargetBlank, type
 * "internal", "options").
 * <p>Options JSON: {"topToolBar": toolbar, "bottomToolBar": toolbar}. A toolbar:
 * {"buttonAlignment": "left"|"center"|"right"|"spreadInside"|"spread", "titleSize": sp (no title
 * when missing or 0), "titleColor": "#rrggbb", "titleMaxLines": n, "titleEllipsize":
 * "start"|"end"|"middle", "background": "#rrggbb" or an array of colours (top to bottom),
 * "buttons": [button]}. A button: {"type": "close"|"back"|"forward"|"reload"|"share", "width": dp,
 * "height": dp, "image", "disabledImage", "pressedImage": paths in the contents, "urls": [regex]
 * (the button is enabled only on URLs that one of them finds)}.
 */
public class ContentsWebViewOption implements Parcelable {

	/**
	 * The toolbar classes parcel these enums by ordinal, so reordering or inserting constants
	 * changes how a parcel that was already written is read back.
	 */
	public enum ToolBarButtonAlignment {
		LEFT,
		CENTER,
		RIGHT,
		SPREAD_INSIDE,
		SPREAD,
	}

	/**
	 * NONE is the default when titleEllipsize is missing or not recognised.
	 */
	public enum TitleEllipsize {
		NONE,
		START,
		END,
		MIDDLE,
	}

	/**
	 * There is no default type: Builder drops a button whose type string matches none of these.
	 */
	public enum ToolBarButtonType {
		CLOSE,
		BACK,
		FORWARD,
		RELOAD,
		SHARE,
	}

	/** Top toolbar, or null. */
	public final ContentsWebViewToolBar topToolBar;
	/** Bottom toolbar, or null. */
	public final ContentsWebViewToolBar bottomToolBar;

	public ContentsWebViewOption(ContentsWebViewToolBar top, ContentsWebViewToolBar bottom) {
		this.topToolBar = top;
		this.bottomToolBar = bottom;
	}

	protected ContentsWebViewOption(Parcel in) {
		this.topToolBar = in.readParcelable(ContentsWebViewToolBar.class.getClassLoader());
		this.bottomToolBar = in.readParcelable(ContentsWebViewToolBar.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.topToolBar, flags);
		dest.writeParcelable(this.bottomToolBar, flags);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	public static final Creator<ContentsWebViewOption> CREATOR = new Creator<ContentsWebViewOption>() {
		@Override
		public ContentsWebViewOption createFromParcel(Parcel in) {
			return new ContentsWebViewOption(in);
		}

		@Override
		public ContentsWebViewOption[] newArray(int size) {
			return new ContentsWebViewOption[size];
		}
	};

	/**
	 * Reads the options JSON. A value of the wrong type or an unknown name is ignored and the
	 * default kept; a button of unknown type is dropped.
	 */
	public static class Builder {

		/**
		 * context is not used; a topToolBar or bottomToolBar that is missing or is not an object
		 * gives a null toolbar.
		 */
		public final ContentsWebViewOption build(Context context, JSONObject options) {
			return new ContentsWebViewOption(buildToolBar(options.optJSONObject("topToolBar")),
					buildToolBar(options.optJSONObject("bottomToolBar")));
		}

		private ContentsWebViewToolBar buildToolBar(JSONObject target) {
			if (target == null) {
				return null;
			}

			// RIGHT is the default. "right" reaches it through the missing case, and a missing key
			// also lands here, because optString gives an empty string for it.
			ToolBarButtonAlignment alignment = ToolBarButtonAlignment.RIGHT;
			switch (target.optString("buttonAlignment")) {
				case "left":
					alignment = ToolBarButtonAlignment.LEFT;
					break;
				case "center":
					alignment = ToolBarButtonAlignment.CENTER;
					break;
				case "spreadInside":
					alignment = ToolBarButtonAlignment.SPREAD_INSIDE;
					break;
				case "spread":
					alignment = ToolBarButtonAlignment.SPREAD;
					break;
			}

			TitleEllipsize ellipsize = TitleEllipsize.NONE;
			switch (target.optString("titleEllipsize")) {
				case "start":
					ellipsize = TitleEllipsize.START;
					break;
				case "end":
					ellipsize = TitleEllipsize.END;
					break;
				case "middle":
					ellipsize = TitleEllipsize.MIDDLE;
					break;
			}

			ArrayList<Integer> colors = new ArrayList<>();
			// background may be one colour string or an array. Any other type leaves the list
			// empty. Array entries that are not strings, or that parseColor rejects, are skipped,
			// so ["#ff0000", 5, "bad", "#0000ff"] yields two colours.
			Object rawBackgroundOrNull = target.opt("background");
			if (rawBackgroundOrNull instanceof String) {
				addColor(colors, rawBackgroundOrNull);
			} else if (rawBackgroundOrNull instanceof JSONArray) {
				JSONArray array = (JSONArray) rawBackgroundOrNull;
				for (int i = 0; i < array.length(); i++) {
					addColor(colors, array.opt(i));
				}
			}
			// The list is unboxed into an int[] because the toolbar parcels it with writeIntArray.
			int[] backgroundColors = new int[colors.size()];
			for (int i = 0; i < backgroundColors.length; i++) {
				backgroundColors[i] = colors.get(i);
			}

			// titleColor is collected through addColor, so an invalid value falls back to black
			// just as a missing one does.
			ArrayList<Integer> titleColor = new ArrayList<>();
			addColor(titleColor, target.opt("titleColor"));

			ArrayList<ContentsWebViewToolBarButton> buttons = new ArrayList<>();
			JSONArray rawButtons = target.optJSONArray("buttons");
			if (rawButtons != null) {
				for (int i = 0; i < rawButtons.length(); i++) {
					// optJSONObject gives null for an entry that is not an object, and buildButton
					// returns null for it, so such entries are skipped.
					ContentsWebViewToolBarButton button = buildButton(rawButtons.optJSONObject(i));
					if (button != null) {
						buttons.add(button);
					}
				}
			}

			// titleSize and titleMaxLines default to 0. optDouble reads a numeric string such as
			// "14" as 14.0 and gives the default for other types.
			return new ContentsWebViewToolBar(alignment,
					(float) target.optDouble("titleSize", 0),
					titleColor.isEmpty() ? Color.BLACK : titleColor.get(0),
					target.optInt("titleMaxLines", 0),
					ellipsize,
					backgroundColors,
					buttons.toArray(new ContentsWebViewToolBarButton[0]));
		}

		private ContentsWebViewToolBarButton buildButton(JSONObject target) {
			if (target == null) {
				return null;
			}

			ToolBarButtonType type;
			switch (target.optString("type")) {
				case "close":
					type = ToolBarButtonType.CLOSE;
					break;
				case "back":
					type = ToolBarButtonType.BACK;
					break;
				case "forward":
					type = ToolBarButtonType.FORWARD;
					break;
				case "reload":
					type = ToolBarButtonType.RELOAD;
					break;
				case "share":
					type = ToolBarButtonType.SHARE;
					break;
				default:
					return null;
			}

			// urlPatterns stays null when urls is missing or is not an array. An array holding no
			// strings yields an empty array instead, which is not the same as null.
			String[] urlPatterns = null;
			JSONArray rawUrls = target.optJSONArray("urls");
			if (rawUrls != null) {
				ArrayList<String> patterns = new ArrayList<>();
				for (int i = 0; i < rawUrls.length(); i++) {
					Object pattern = rawUrls.opt(i);
					if (pattern instanceof String) {
						patterns.add((String) pattern);
					}
				}
				urlPatterns = patterns.toArray(new String[0]);
			}

			return new ContentsWebViewToolBarButton(type,
					(float) target.optDouble("width", 0),
					(float) target.optDouble("height", 0),
					optionalString(target, "image"),
					optionalString(target, "disabledImage"),
					optionalString(target, "pressedImage"),
					urlPatterns);
		}

		/**
		 * optString turns a number or a boolean into text; this keeps only real strings and gives
		 * null for anything else.
		 */
		private static String optionalString(JSONObject target, String key) {
			Object value = target.opt(key);
			return value instanceof String ? (String) value : null;
		}

		/**
		 * parseColor accepts "#rrggbb", "#aarrggbb" and some colour names; a value it rejects with
		 * IllegalArgumentException is dropped silently, so colors only grows by valid values.
		 */
		private static void addColor(ArrayList<Integer> colors, Object rawColorOrNull) {
			if (rawColorOrNull instanceof String) {
				try {
					colors.add(Color.parseColor((String) rawColorOrNull));
				} catch (IllegalArgumentException ignore) {
				}
			}
		}
	}
}
