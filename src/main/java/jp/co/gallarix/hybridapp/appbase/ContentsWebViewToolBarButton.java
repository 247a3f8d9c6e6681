package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One button of a ContentsWebViewToolBar.
 */
public class ContentsWebViewToolBarButton implements Parcelable {
	/** What the button does. */
	public final ContentsWebViewOption.ToolBarButtonType a;
	/** Width in dp; 0 or less takes the image width. */
	public final float b;
	/** Height in dp; 0 or less takes the image height. */
	public final float c;
	/** Image path in the contents for the normal state, or null. */
	public final String d;
	/** Image path for the disabled state, or null. */
	public final String e;
	/** Image path for the pressed state, or null. */
	public final String f;
	/** URL patterns that enable the button, or null to enable it everywhere. */
	public final String[] g;

	public ContentsWebViewToolBarButton(ContentsWebViewOption.ToolBarButtonType type, float width, float height, String image, String disabledImage, String pressedImage, String[] urlPatterns) {
		this.a = type;
		this.b = width;
		this.c = height;
		this.d = image;
		this.e = disabledImage;
		this.f = pressedImage;
		this.g = urlPatterns;
	}

	protected ContentsWebViewToolBarButton(Parcel in) {
		this.a = ContentsWebViewOption.ToolBarButtonType.values()[in.readInt()];
		this.b = in.readFloat();
		this.c = in.readFloat();
		this.d = in.readString();
		this.e = in.readString();
		this.f = in.readString();
		this.g = in.createStringArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.a.ordinal());
		dest.writeFloat(this.b);
		dest.writeFloat(this.c);
		dest.writeString(this.d);
		dest.writeString(this.e);
		dest.writeString(this.f);
		dest.writeStringArray(this.g);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ContentsWebViewToolBarButton> CREATOR = new Creator<ContentsWebViewToolBarButton>() {
		@Override
		public ContentsWebViewToolBarButton createFromParcel(Parcel in) {
			return new ContentsWebViewToolBarButton(in);
		}

		@Override
		public ContentsWebViewToolBarButton[] newArray(int size) {
			return new ContentsWebViewToolBarButton[size];
		}
	};
}
