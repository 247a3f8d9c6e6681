package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One toolbar of a ContentsWebViewOption: page title and buttons.
 */
public class ContentsWebViewToolBar implements Parcelable {
	/** Where the buttons go. */
	public final ContentsWebViewOption.ToolBarButtonAlignment alignment;
	/** Title text size in sp; 0 or less shows no title. */
	public final float titleSize;
	/** Title text colour. */
	public final int titleColor;
	/** Title max lines; 0 or less leaves it unlimited. */
	public final int titleMaxLines;
	/** Where a long title is shortened. */
	public final ContentsWebViewOption.TitleEllipsize titleEllipsize;
	/** Background colours: none, one solid colour, or a top-to-bottom gradient. */
	public final int[] backgroundColors;
	/** Buttons, in order. */
	public final ContentsWebViewToolBarButton[] buttons;

	/**
	 * The arrays are kept by reference, not copied.
	 */
	public ContentsWebViewToolBar(ContentsWebViewOption.ToolBarButtonAlignment alignment, float titleSize, int titleColor, int titleMaxLines, ContentsWebViewOption.TitleEllipsize titleEllipsize, int[] backgroundColors, ContentsWebViewToolBarButton[] buttons) {
		this.alignment = alignment;
		this.titleSize = titleSize;
		this.titleColor = titleColor;
		this.titleMaxLines = titleMaxLines;
		this.titleEllipsize = titleEllipsize;
		this.backgroundColors = backgroundColors;
		this.buttons = buttons;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Enums come back by
	 * ordinal, so an out-of-range int throws ArrayIndexOutOfBoundsException.
	 */
	protected ContentsWebViewToolBar(Parcel in) {
		this.alignment = ContentsWebViewOption.ToolBarButtonAlignment.values()[in.readInt()];
		this.titleSize = in.readFloat();
		this.titleColor = in.readInt();
		this.titleMaxLines = in.readInt();
		this.titleEllipsize = ContentsWebViewOption.TitleEllipsize.values()[in.readInt()];
		this.backgroundColors = in.createIntArray();
		this.buttons = in.createTypedArray(ContentsWebViewToolBarButton.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Ordinals tie parcelled data to the declaration order of the enums in
		// ContentsWebViewOption.
		dest.writeInt(this.alignment.ordinal());
		dest.writeFloat(this.titleSize);
		dest.writeInt(this.titleColor);
		dest.writeInt(this.titleMaxLines);
		dest.writeInt(this.titleEllipsize.ordinal());
		dest.writeIntArray(this.backgroundColors);
		// Each button writes itself through its own writeToParcel; the reader rebuilds them with
		// ContentsWebViewToolBarButton.CREATOR.
		dest.writeTypedArray(this.buttons, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ContentsWebViewToolBar> CREATOR = new Creator<ContentsWebViewToolBar>() {
		@Override
		public ContentsWebViewToolBar createFromParcel(Parcel in) {
			return new ContentsWebViewToolBar(in);
		}

		@Override
		public ContentsWebViewToolBar[] newArray(int size) {
			return new ContentsWebViewToolBar[size];
		}
	};
}
