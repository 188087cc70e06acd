package com.renmetro.looklookapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.renmetro.looklookapp.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCompression extends ReactContextBaseJavaModule {

  public ImageCompression(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ImageCompression";
  }

  /**
   * The callback gets two arguments: a path or error message, then a flag that is false on success
   * and true on failure.
   */
  @ReactMethod
  public void compressImage(String imageUrl, Callback callback) {

      Log.d("compressImage", imageUrl);
      try {
          File actualImage = FileUtils.getFile(this.getReactApplicationContext(), Uri.parse(imageUrl));
          Log.d("beforeCompression", actualImage.length() + "");
          File compressedImage = readAndCompressFile(actualImage);
          Log.d("outFilePath", compressedImage.getAbsolutePath());
          Log.d("afterCompression", compressedImage.length() + "");
          if (!compressedImage.getAbsolutePath().startsWith("file:"))
              callback.invoke("file://" + compressedImage.getAbsolutePath(), false);
          else
              callback.invoke(compressedImage.getAbsolutePath(), false);
      } catch (Exception e) {
          // Reached by failures in resolving the URI and by the IOException that
          // readAndCompressFile rethrows; getMessage may be null.
          callback.invoke(e.getMessage(), true);

      }
  }

  /**
   * Overwrites dst with the bytes of src through a 1024-byte buffer. Both streams close even on
   * failure, the output first because it is opened inside.
   */
  public static void copy(File src, File dst) throws IOException {
      try (InputStream in = new FileInputStream(src)) {
          try (OutputStream out = new FileOutputStream(dst)) {
              // Transfer bytes from in to out
              byte[] buf = new byte[1024];
              int len;
              while ((len = in.read(buf)) > 0) {
                  out.write(buf, 0, len);
              }
          }
      }
  }

  /**
   * Only the copy is modified. A failure to copy the image or open the copy is thrown. Every later
   * failure is logged rather than thrown, so the copy is returned, possibly unscaled or unrotated.
   */
  public File readAndCompressFile(File actualImage) throws IOException {
      Log.d("readAndCompressFile", "readAndCompressFile start");
      File copyFile = FileUtils.getOutputImageFile("jpg");
      BitmapFactory.Options options = new BitmapFactory.Options();
      // ARGB_8888 takes 4 bytes per pixel and the whole image is decoded at full size, so a
      // 4000x3000 photo needs 48,000,000 bytes before scaling.
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inScaled = false;
      options.inDither = false;
      try {
          Log.d("readAndCompressFile", "try start");
          copy(actualImage, copyFile);
          FileInputStream inputStream = new FileInputStream(copyFile);
          Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
          inputStream.close();
          // The orientation tag is read here, while the copy still holds the original bytes,
          // before the compress step overwrites it.
          ExifInterface ei = new ExifInterface(copyFile.toString());
          JSONObject newD = getNewDimension(bitmap);
          int rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          Log.d("rotation", rotation + "");
          int angle = exifToDegrees(rotation);
          Log.d("angle", angle + "");

          Log.d("readAndCompressFile", "newD " + newD.toString());
          try {
              float newWidth = newD.getInt("newW");
              float newHeight = newD.getInt("newH");
              // Zero means getNewDimension found the image within its limits. The copy then stays
              // the unmodified byte copy, and its EXIF rotation is not applied to the pixels.
              if (newWidth != 0) {
                  int bw = bitmap.getWidth();
                  int bh = bitmap.getHeight();
                  Matrix matrix = new Matrix();
                  if(rotation != ExifInterface.ORIENTATION_UNDEFINED){
                      matrix.preRotate(angle);
                  }
                  // The two factors are nearly equal because getNewDimension keeps the aspect
                  // ratio, so a 90 or 270 degree rotation just swaps the output size: 4000x3000
                  // scaled to 800x600 and rotated 90 comes out about 600x800.
                  matrix.postScale(newWidth / bw, newHeight / bh);

                  Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
                  try {
                      FileOutputStream out = new FileOutputStream(copyFile);
                      // Quality 100 keeps the JPEG at maximum quality, so any size reduction comes
                      // from the downscaling alone.
                      rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                      out.close();
                  } catch (FileNotFoundException e) {
                      e.printStackTrace();
                      Log.d("readAndCompressFile", "FileNotFoundException " + e.getMessage());
                  } catch (IOException e) {
                      e.printStackTrace();
                      Log.d("readAndCompressFile", "IOException " + e.getMessage());
                  }
              }
          } catch (JSONException e) {
              e.printStackTrace();
              Log.d("readAndCompressFile", "JSONException " + e.getMessage());
          }
      } catch (IOException e) {
          e.printStackTrace();
          Log.d("readAndCompressFile", "IOException " + e.getMessage());
          // Any IOException from copying, opening the copy or reading its EXIF is rethrown, so
          // compressImage reports it as an error.
          throw e;
      } catch (Exception e) {
          e.printStackTrace();
          Log.d("readAndCompressFilegen", "Exception " + e.getMessage());
      }

      return copyFile;
  }

  /**
   * Caps the long side. Portrait images over 600 tall become 600 tall, and others over 800 wide
   * become 800 wide, with the other side scaled to match. For 3000x4000 (width x height) divider
   * is 0.75, giving 450x600; 4000x3000 gives 800x600. Within the limits both values are 0.
   */
  private JSONObject getNewDimension(Bitmap bitmap) {
      float divider = 0;
      float dw = 0;
      float dh = 0;
      float bw = bitmap.getWidth();
      float bh = bitmap.getHeight();
      Log.d("readAndCompressFile", "readAndCompressFile d current - " + bh + " , " + bw);
      if (bh > bw) {
          if (bh > 600) {
              divider = bw / bh;
              Log.d("readAndCompressFile", "readAndCompressFile d division " + divider);
              dw = 600 * divider;
              dh = 600;
          } else {
              dw = 0;
              dh = 0;
          }
      } else {
          // Square images land here, so 1000x1000 becomes 800x800 while 500x500 gets 0x0.
          if (bw > 800) {
              divider = bh / bw;
              Log.d("readAndCompressFile", "readAndCompressFile d division else " + divider);
              dw = 800;
              dh = 800 * divider;
          } else {
              dw = 0;
              dh = 0;
          }
      }
      JSONObject newD = new JSONObject();
      try {
          newD.put("newW", Math.round(dw));
          newD.put("newH", Math.round(dh));
      } catch (JSONException e) {
          e.printStackTrace();
      }
      Log.d("readAndCompressFile", "readAndCompressFile d" + dw + " , " + dh);
      return newD;
  }

  /**
   * Only the three pure rotation codes map to degrees; normal, undefined, mirrored and transposed
   * orientations all give 0.
   */
  public static int exifToDegrees(int exifOrientation) {
      if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
          return 90;
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
          return 180;
      } else return exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
  }
}
