/*
 * Image helpers: they turn a photo file into a Base64 string that holds at most about 1 MB of
 * data, decode a file down-sampled to a requested size and rotated upright by its EXIF tag,
 * convert dip to pixels, and build shared xUtils image options. decodeSampledBitmap calls
 * calculateInSampleSize between its bounds-only pass and its real decode. The other methods stand
 * alone.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xutils.image.ImageOptions;

public class ImageUtils {


    /**
     * Encode to base64
     */
    public static String encodeImageToBase64(String path) {
        // An empty or null path gives an empty string, the same result as any read or decode
        // failure below.
        if (TextUtils.isEmpty(path))
            return "";
        FileInputStream in = null;
        try {
            File file = new File(path);
            in = new FileInputStream(file);
            byte[] bytes = null;
            int available = in.available();
            // Files over 1,048,576 bytes are decoded and re-encoded as JPEG. Smaller files are
            // encoded byte for byte in their own format.
            if (available > 1024 * 1024) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                int quality = 90;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (available > 1024 * 1024) {
                    baos.reset();
                    // Each pass lowers quality by six in total (this step plus the pre-decrement
                    // below), so the attempts run at 84, 78, 72 and so on until the compressed
                    // size is at most 1 MB. An exception thrown here, such as from a bitmap that
                    // failed to decode, lands in the catch and returns an empty string.
                    quality -= 5;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, --quality, baos);
                    available = baos.size();
                    Logger.e("try compress:" + quality);
                }
                bytes = baos.toByteArray();
                baos.close();
            } else {
                bytes = new byte[available];
                in.read(bytes);
            }
            if (bytes != null) {
                // NO_WRAP keeps the Base64 output on one line with no line breaks.
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            } else {
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.i("Exception:" + e.getLocalizedMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * calculate the InSampleSize of bitmap
     */

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Needs options filled by a bounds-only decode. The factor is the smaller of the rounded
        // height and width ratios, so the tighter side decides: for a 4000x3000 image and a
        // 1000x1000 request, ratios 4 and 3 give 3. An image already within the request keeps 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height;
            final int halfWidth = width;
            final int heightRatio = Math.round((float) halfHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) halfWidth / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * get sampled bitmap that fit specific width height of  ImageView
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) throws IOException {
        // The first pass reads only the image dimensions into options without allocating pixels.
        // The second pass decodes with the computed sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(path, options);
        if (scaledBitmap == null) {
            Logger.e("decodeSampledBitmapFromFile error, scaledBitmap is null.");
            return null;
        }
        // EXIF values 6, 3 and 8 are the standard 90, 180 and 270 degree rotations, and any other
        // value leaves the matrix as identity. An I/O error while reading EXIF reaches the caller
        // as IOException.
        ExifInterface ei = new ExifInterface(path);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        Matrix matrix = new Matrix();
        switch (orientation) {
            case 6:
                matrix.postRotate(90);
                break;
            case 3:
                matrix.postRotate(180);
                break;
            case 8:
                matrix.postRotate(270);
                break;
            case 0:
                break;
        }
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        return scaledBitmap;

    }

    public static int dipToPx(Context context, float dipValue) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density and the cast truncates, so 10 dip at
        // density 1.5 gives 15, and 3 dip at 1.5 gives 4 (4.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, displayMetrics);
    }


    /** Build common ImageOption */
    public static ImageOptions buildImageOptions(int loadingImage) {
        // The same drawable is shown while loading and when loading fails.
        ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(loadingImage)
                .setFailureDrawableId(loadingImage)
                .build();
        return options;
    }
}
