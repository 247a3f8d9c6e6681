/*
 * Tests image resize with a 40x20 JPEG written to the cache dir and tagged with EXIF rotate-90.
 * The image is resized from a file path or from base64 data, either to an output file or back as
 * data. The outputs are measured by decoding their bounds only. The results show that the rotation
 * is applied before scaling, so the source is treated as 20x40.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	@Rule public final Page page = new Page();

	/** The answer after the transaction id; an error starts with E. */
	private String call(String args) {
		String answer = page.call("image", "resize", args);
		return (answer.contains("'error'") ? "E" : "") + answer.replaceFirst("^.*?[\"']t\\d+[\"'],? ?", "").replaceFirst("\\);$", "");
	}

	/**
	 * inJustDecodeBounds reads the width and height without building pixels, which are returned as
	 * {outWidth, outHeight}.
	 */
	private static int[] size(byte[] image) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, options);
		return new int[] {options.outWidth, options.outHeight};
	}

	// Robolectric's legacy graphics decode sizes but no MIME type, so the format is always given
	@Test
	public void resizeTurnsByExifOrientation() throws Exception {
		page.launch(Page.launcher());
		File file = new File(page.activity.getCacheDir(), "a.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// Width 10 on the upright 20x40 image keeps the 1:2 ratio, so the height is 20; the
		// slashes appear escaped in the JSON.
		assertEquals("{\"path\":\"file:\\/\\/\\/cache\\/b.png\",\"format\":1,\"width\":10,\"height\":20}",
				call("{\"inputPath\":\"file:///cache/a.jpg\",\"outputPath\":\"file:///cache/b.png\",\"width\":10,\"format\":1}"));
		assertEquals("[10, 20]", java.util.Arrays.toString(size(Files.readAllBytes(new File(page.activity.getCacheDir(), "b.png").toPath()))));
		String data = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
		// Height 8 gives a width of 4 by the same ratio, and without an outputPath the result
		// carries base64 data.
		JSONObject result = new JSONObject(call("{\"data\":\"" + data + "\",\"height\":8,\"format\":0,\"quality\":50}"));
		assertEquals(0, result.getInt("format"));
		assertEquals(4, result.getInt("width"));
		assertEquals(8, result.getInt("height"));
		assertEquals("[4, 8]", java.util.Arrays.toString(size(Base64.decode(result.getString("data"), 0))));
		// With no size given, the rotated 20x40 dimensions are kept.
		result = new JSONObject(call("{\"inputPath\":\"file:///cache/a.jpg\",\"format\":0}"));
		assertEquals(20, result.getInt("width"));
		assertEquals(40, result.getInt("height"));

		// A path outside the roots gives 1, a missing file 1001, a directory 1000, and an output
		// path equal to the input gives 1.
		assertEquals("E{\"code\":1}", call("{\"inputPath\":\"file:///etc/a.jpg\",\"format\":0}"));
		assertEquals("E{\"code\":1001}", call("{\"inputPath\":\"file:///cache/none.jpg\",\"format\":0}"));
		assertEquals("E{\"code\":1000}", call("{\"inputPath\":\"file:///cache\",\"format\":0}"));
		assertEquals("E{\"code\":1}", call("{\"inputPath\":\"file:///cache/a.jpg\",\"outputPath\":\"file:///cache/a.jpg\",\"format\":0}"));
		// Data that does not decode, no input at all, format 2, quality 0 with no format, and a
		// negative width each give code 1.
		assertEquals("E{\"code\":1}", call("{\"data\":\"a\",\"format\":0}"));
		assertEquals("E{\"code\":1}", call("{\"format\":0}"));
		assertEquals("E{\"code\":1}", call("{\"data\":\"" + data + "\",\"format\":2}"));
		assertEquals("E{\"code\":1}", call("{\"data\":\"" + data + "\",\"quality\":0}"));
		assertEquals("E{\"code\":1}", call("{\"data\":\"" + data + "\",\"width\":-1}"));
	}
}
