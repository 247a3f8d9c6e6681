package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One toolbar of a ContentsWebViewOption: page title and buttons.
 */
public class ContentsWebViewToolBar implements Parcelable {
	/** Where the buttons go. */
	public final ContentsWebViewOption.ToolBarButtonAlignment a;
	/** Title text size in sp; 0 or less shows no title. */
	public final float b;
	/** Title text colour. */
	public final int c;
	/** Title max lines; 0 or less leaves it unlimited. */
	public final int d;
	/** Where a long title is shortened. */
	public final ContentsWebViewOption.TitleEllipsize e;
	/** Background colours: none, one solid colour, or a top-to-bottom gradient. */
	public final int[] f;
	/** Buttons, in order. */
	public final ContentsWebViewToolBarButton[] g;

	public ContentsWebViewToolBar(ContentsWebViewOption.ToolBarButtonAlignment alignment, float titleSize, int titleColor, int titleMaxLines, ContentsWebViewOption.TitleEllipsize titleEllipsize, int[] backgroundColors, ContentsWebViewToolBarButton[] buttons) {
		this.a = alignment;
		this.b = titleSize;
		this.c = titleColor;
		this.d = titleMaxLines;
		this.e = titleEllipsize;
		this.f = backgroundColors;
		this.g = buttons;
	}

	protected ContentsWebViewToolBar(Parcel in) {
		this.a = ContentsWebViewOption.ToolBarButtonAlignment.values()[in.readInt()];
		this.b = in.readFloat();
		this.c = in.readInt();
		this.d = in.readInt();
		this.e = ContentsWebViewOption.TitleEllipsize.values()[in.readInt()];
		this.f = in.createIntArray();
		this.g = in.createTypedArray(ContentsWebViewToolBarButton.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.a.ordinal());
		dest.writeFloat(this.b);
		dest.writeInt(this.c);
		dest.writeInt(this.d);
		dest.writeInt(this.e.ordinal());
		dest.writeIntArray(this.f);
		dest.writeTypedArray(this.g, flags);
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
