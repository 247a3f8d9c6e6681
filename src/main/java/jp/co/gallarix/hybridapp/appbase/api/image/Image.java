/*
 * Registers the image API, whose single resize method is handled by ImageResizer, and holds the
 * MIME type lists and output format codes that the resizer checks against.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Image extends ApiExecutor {
   public static final List jpegMimeTypes;
   public static final List pngMimeTypes;

   static {
      // MIME types as BitmapFactory reports them; when no output format is requested the source
      // type must be in one of these lists.
      jpegMimeTypes = Arrays.asList("image/jpeg", "image/jpg");
      pngMimeTypes = Collections.singletonList("image/png");
   }

   public Image(Context context) {
      super(context);
      this.registerObjectArgsMethod("resize", new ImageResizer(this));
   }

   /**
    * code is the number accepted as the format option and returned in the resize result.
    */
   public static enum Format {
      UNSPECIFIED(-1),
      JPEG(0),
      PNG(1);

      public final int code;

      Format(int code) {
         this.code = code;
      }
   }
}
