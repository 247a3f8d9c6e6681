/*
 * Resizes an image given as a local file path or as Base64 data, and writes it as JPEG or PNG
 * either to a file or back as Base64 text. It reads and checks the options, resolves paths through
 * ContentsManager, reads the image bounds and EXIF orientation, then decodes with a power-of-two
 * sample size and applies rotation and scaling with one Matrix. Failures call rejectWithCode: 1
 * for bad input, 1000 for a non-file or unsupported type, 1001 for a missing input file, and 1002
 * for write errors. On success the result holds format, width, height and either path or data.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageResizer implements ApiExecutor.ObjectArgsMethod {
   public final Image image;

   public ImageResizer(Image image) {
      this.image = image;
   }

   /**
    * Options: inputPath or data for the source (inputPath is used when both are given), outputPath
    * for the target, width and height in pixels with 0 meaning derived, quality from 1 to 100
    * (default 80), and format -1, 0 or 1.
    */
   @Override
   public final void invoke(String callbackId, JSONObject options) {

      int outWidth = 0;
      int outHeight = 0;
      int requestWidth = 0;
      int requestHeight = 0;
      String inputPath;
      String outputPath;
      String data;
      int quality;
      int format;
      Image.Format outputFormat;

      try {
         // Any JSONException or NoSuchElementException while reading the options rejects with code
         // 1 before any file is touched.
         inputPath = JSONUtilities.readOptionalString("inputPath", options).orNull();
         outputPath = JSONUtilities.readOptionalString("outputPath", options).orNull();
         data = JSONUtilities.readOptionalString("data", options).orNull();
         requestWidth = JSONUtilities.readIntOrDefault(options, "width", 0).get();
         requestHeight = JSONUtilities.readIntOrDefault(options, "height", 0).get();
         quality = JSONUtilities.readIntOrDefault(options, "quality", 80).get();
         format = JSONUtilities.readIntOrDefault(options, "format", -1).get();
      } catch (JSONException | NoSuchElementException e) {
         this.image.rejectWithCode(1, callbackId);
         return;
      }
      // Width and height may be 0 but not negative, and quality must lie in 1 to 100; failing this
      // skips to the rejection at the end of the method.
      if(requestWidth >= 0 && requestHeight >= 0 && quality > 0 && 100 >= quality) {

         switch(format) {
            case -1:
               outputFormat = Image.Format.UNSPECIFIED;
               break;
            case 0:
               outputFormat = Image.Format.JPEG;
               break;
            case 1:
               outputFormat = Image.Format.PNG;
               break;
            default:
               this.image.rejectWithCode(1, callbackId);
               return;
         }

         ContentsManager cManager = ContentsManager.getInstance();
         Context context = this.image.context;
         File inputFile = null;

         if(inputPath != null) {
            // A null from resolveLocalFile is treated as a bad path with code 1; a path that does
            // not exist gets 1001, and a directory or other non-file gets 1000.
            inputFile = cManager.resolveLocalFile(context, inputPath, null);
            if(inputFile == null) {
               this.image.rejectWithCode(1, callbackId);
               return;
            }

            if(!inputFile.exists()) {
               this.image.rejectWithCode(1001, callbackId);
               return;
            }

            if(!inputFile.isFile()) {
               this.image.rejectWithCode(1000, callbackId);
               return;
            }
         }

         File outputFile;
         // With no outputPath, outputFile stays null and the image is returned as Base64 further
         // down.
         if(outputPath != null) {
            outputFile = cManager.resolveLocalFile(context, outputPath, null);
            if(outputFile == null) {
               this.image.rejectWithCode(1, callbackId);
               return;
            }
         } else {
            outputFile = null;
         }

         // An output resolving to the same File as the input is rejected with code 1 and nothing
         // is decoded.
         if(outputFile != null && outputFile.equals(inputFile)) {
            this.image.rejectWithCode(1, callbackId);
         } else {
            byte[] decodedData = null;
            if(data != null) {

               try {
                  decodedData = Base64.decode(data, Base64.DEFAULT);
               } catch (IllegalArgumentException ex) {
                  // Invalid Base64 leaves decodedData null and is rejected below
               }

               if(decodedData == null) {
                  this.image.rejectWithCode(1, callbackId);
                  return;
               }
            }

            Bitmap bitmap;
            Image.Format resolvedReformat;
            try {
               BitmapFactory.Options opt = new BitmapFactory.Options();
               // First pass: inJustDecodeBounds makes BitmapFactory fill outWidth, outHeight and
               // outMimeType without allocating pixels, and the returned bitmap is null.
               opt.inJustDecodeBounds = true;
               Matrix matrix = new Matrix();
               ExifInterface exifInterface;
               if(inputFile != null) {
                  bitmap = BitmapFactory.decodeFile(inputFile.getPath(), opt);
                  // EXIF is read separately, only to learn the orientation tag.
                  exifInterface = new ExifInterface(inputFile);
               } else if(decodedData != null) {
                  bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length, opt);
                  // A separate stream over the same bytes feeds ExifInterface; it is closed
                  // whether or not reading succeeds, and a close error is attached to the original
                  // one.
                  ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedData);

                  try {
                     exifInterface = new ExifInterface(inputStream);
                  } catch (Throwable throwable) {
                     try {
                        inputStream.close();
                     } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                     }

                     throw throwable;
                  }

                  inputStream.close();
               } else {
                  // Neither inputPath nor data was given.
                  this.image.rejectWithCode(1, callbackId);
                  return;
               }

               outWidth = opt.outWidth;
               outHeight = opt.outHeight;
               // When the bytes cannot be decoded, BitmapFactory leaves outMimeType null, so with
               // no requested format such input is rejected with 1000 below.
               String outMimeType = opt.outMimeType;
               resolvedReformat = outputFormat;
               // With no requested format the output keeps the source type: JPEG stays JPEG, PNG
               // stays PNG, and any other type is rejected with 1000.
               if(outputFormat == Image.Format.UNSPECIFIED) {
                  if(Image.jpegMimeTypes.contains(outMimeType)) {
                     resolvedReformat = Image.Format.JPEG;
                  } else {
                     if(!Image.pngMimeTypes.contains(outMimeType)) {
                        this.image.rejectWithCode(1000, callbackId);
                        return;
                     }

                     resolvedReformat = Image.Format.PNG;
                  }
               }

               // Orientation is only read when the tag exists; an unparsable value counts as
               // undefined and leaves the image unrotated.
               String exifAttribute = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
               boolean swapWidthAndHeight;
               if(exifAttribute != null) {

                  int orientation;
                  try {
                     orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                  } catch (NumberFormatException e) {
                     orientation = ExifInterface.ORIENTATION_UNDEFINED;
                  }

                  // Each EXIF orientation maps to the rotation or mirror that shows the image
                  // upright; values 5 to 8 turn it a quarter turn, so the stored width and height
                  // swap on screen.
                  switch(orientation) {
                     case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1.0F, 1.0F);
                        swapWidthAndHeight = false;
                        break;
                     case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180.0F);
                        swapWidthAndHeight = false;
                        break;
                     case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1.0F, -1.0F);
                        swapWidthAndHeight = false;
                        break;
                     case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90.0F);
                        matrix.postScale(1.0F, -1.0F);
                        swapWidthAndHeight = true;
                        break;
                     case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90.0F);
                        swapWidthAndHeight = true;
                        break;
                     case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(-90.0F);
                        matrix.postScale(1.0F, -1.0F);
                        swapWidthAndHeight = true;
                        break;
                     case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90.0F);
                        swapWidthAndHeight = true;
                        break;
                     default:
                        swapWidthAndHeight = false;
                  }
               } else {
                  swapWidthAndHeight = false;
               }

               // Displayed dimensions after orientation, e.g. a 4000x3000 file tagged ROTATE_90
               // gives srcWidth 3000 and srcHeight 4000.
               int srcWidth = swapWidthAndHeight?outHeight:outWidth;
               int srcHeight = swapWidthAndHeight?outWidth:outHeight;
               // With only one side given, the other follows the displayed aspect ratio, e.g.
               // width 1500 for 3000x4000 gives height 1500*4000/3000 = 2000. When both are 0 the
               // source size is kept, and when both are set they are used as given, so the aspect
               // ratio may change.
               if(requestWidth > 0 && requestHeight == 0) {
                  requestHeight = (int)((float)requestWidth * (float)srcHeight / srcWidth);
               } else if(requestWidth == 0 && requestHeight > 0) {
                  requestWidth = (int)((float)requestHeight * (float)srcWidth / srcHeight);
               } else {
                  if(requestWidth <= 0) {
                     requestWidth = srcWidth;
                  }

                  if(requestHeight <= 0) {
                     requestHeight = srcHeight;
                  }
               }

               // Turned back to stored orientation so the sample size is compared against the
               // file's own width and height.
               int maxWidth = swapWidthAndHeight?requestHeight:requestWidth;
               int maxHeight = swapWidthAndHeight?requestWidth:requestHeight;
               // Largest power of two that still decodes at least the requested size
               int inSampleSize = 1;
               if(outHeight > maxHeight || outWidth > maxWidth) {
                  inSampleSize = 1;

                  // Example: stored 4000x3000 with max 1000x750; at 1, 1500>=750 and 2000>=1000 so
                  // it doubles, at 2, 750>=750 and 1000>=1000 so it doubles again, and at 4,
                  // 375<750 stops the loop, giving 4 and a 1000x750 decode.
                  for(int halfHeight = outHeight / 2; halfHeight / inSampleSize >= maxHeight && outWidth / 2 / inSampleSize >= maxWidth; inSampleSize *= 2) {
                     ;
                  }
               }

               // Second pass decodes the pixels at the reduced size, and opt.outWidth and
               // outHeight now hold that decoded size, which the scale below divides by.
               opt.inJustDecodeBounds = false;
               opt.inSampleSize = inSampleSize;
               if(inputFile != null) {
                  bitmap = BitmapFactory.decodeFile(inputFile.getPath(), opt);
               } else if(decodedData != null) {
                  bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length, opt);
               }

               // This scale is applied after the orientation step, so it maps the decoded
               // displayed size onto the requested displayed size; in the example above both
               // factors are 1000/1000 and 750/750, i.e. 1.0.
               matrix.postScale((float)requestWidth / (float)(swapWidthAndHeight?opt.outHeight:opt.outWidth), (float)requestHeight / (float)(swapWidthAndHeight?opt.outWidth:opt.outHeight));
               // createBitmap applies the whole matrix with filtering, giving roughly requestWidth
               // by requestHeight pixels.
               bitmap = Bitmap.createBitmap(bitmap, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
            } catch (IllegalArgumentException | IOException e) {
               this.image.rejectWithCode(1, callbackId);
               return;
            }

            Bitmap.CompressFormat format2;
            // UNSPECIFIED has been resolved by now, so every format other than JPEG is PNG.
            if(resolvedReformat != Image.Format.JPEG) {
               format2 = Bitmap.CompressFormat.PNG;
            } else {
               format2 = Bitmap.CompressFormat.JPEG;
            }

            HashMap<String, Object> result = new HashMap<>();
            // Without an output file the image is returned as Base64 text
            try (ByteArrayOutputStream byteStream = outputFile == null ? new ByteArrayOutputStream() : null;
                 Base64OutputStream base64Stream = byteStream != null ? new Base64OutputStream(byteStream, Base64.NO_WRAP) : null;
                 FileOutputStream fileStream = outputFile != null ? new FileOutputStream(outputFile) : null;
                 OutputStream outputStream = fileStream != null ? fileStream : base64Stream) {
               // Quality affects JPEG only; Android's PNG encoder is lossless and ignores it.
               bitmap.compress(format2, quality, outputStream);
               outputStream.flush();
               // format reports the resolved type, so a request with -1 comes back as 0 or 1.
               result.put("format", resolvedReformat.code);
               // Width and height are taken from the final bitmap, so they are the displayed size
               // after orientation.
               result.put("width", bitmap.getWidth());
               result.put("height", bitmap.getHeight());
               if(outputPath != null) {
                  result.put("path", outputPath);
               } else if(byteStream != null) {
                  // The encoder writes its last bytes and padding only when closed
                  base64Stream.close();
                  // NO_WRAP Base64 output is plain ASCII, so reading it as UTF-8 gives the encoded
                  // text unchanged.
                  result.put("data", new String(byteStream.toByteArray(), StandardCharsets.UTF_8));
               }
            } catch (IOException e) {
               // Write failures use code 1002; the bitmap is recycled on every exit from this
               // block, including rethrown runtime errors, so its pixel memory is released.
               this.image.rejectWithCode(1002, callbackId);
               bitmap.recycle();
               return;
            } catch (RuntimeException | Error e) {
               bitmap.recycle();
               throw e;
            }

            bitmap.recycle();
            // The result holds only numbers and strings, so the bitmap can be recycled before the
            // callback.
            this.image.invokeSuccessCallback(callbackId, result);
         }

         // Success and every rejection inside the range-checked block end here, so the last line
         // runs only when that check failed.
         return;
      }

      // Reached only when width or height is negative or quality is outside 1 to 100.
      this.image.rejectWithCode(1, callbackId);
   }
}
