package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One button of a ContentsWebViewToolBar.
 */
public class ContentsWebViewToolBarButton implements Parcelable {
	/** What the button does. */
	public final ContentsWebViewOption.ToolBarButtonType type;
	/** Width in dp; 0 or less takes the image width. */
	public final float width;
	/** Height in dp; 0 or less takes the image height. */
	public final float height;
	/** Image path in the contents for the normal state, or null. */
	public final String image;
	/** Image path for the disabled state, or null. */
	public final String disabledImage;
	/** Image path for the pressed state, or null. */
	public final String pressedImage;
	/** URL patterns that enable the button, or null to enable it everywhere. */
	public final String[] urlPatterns;

	/**
	 * urlPatterns is kept by reference, not copied.
	 */
	public ContentsWebViewToolBarButton(ContentsWebViewOption.ToolBarButtonType type, float width, float height, String image, String disabledImage, String pressedImage, String[] urlPatterns) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.image = image;
		this.disabledImage = disabledImage;
		this.pressedImage = pressedImage;
		this.urlPatterns = urlPatterns;
	}

	/**
	 * Field order must match writeToParcel; the type comes back by its ToolBarButtonType ordinal.
	 */
	protected ContentsWebViewToolBarButton(Parcel in) {
		this.type = ContentsWebViewOption.ToolBarButtonType.values()[in.readInt()];
		this.width = in.readFloat();
		this.height = in.readFloat();
		this.image = in.readString();
		this.disabledImage = in.readString();
		this.pressedImage = in.readString();
		this.urlPatterns = in.createStringArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type.ordinal());
		dest.writeFloat(this.width);
		dest.writeFloat(this.height);
		// The three image paths may be null; writeString and readString carry null through.
		dest.writeString(this.image);
		dest.writeString(this.disabledImage);
		dest.writeString(this.pressedImage);
		// null and an empty array stay distinct through the parcel, and null enables the button
		// everywhere.
		dest.writeStringArray(this.urlPatterns);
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
