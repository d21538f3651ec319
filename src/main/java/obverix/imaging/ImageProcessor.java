/*
 * Reads a picture through the content resolver, shrinks it and optionally crops it to a centred
 * square, and writes the result as a JPEG temp file in the cache directory. resizeImage and
 * resizeImageSquare both go through resize. resize first decodes only the bounds, then picks a
 * power-of-two sample size, decodes, crops, scales to the exact size and saves. It then reads the
 * EXIF location from a third opening of the same URI. readBounds works on bytes already in memory.
 * Any I/O or runtime failure leaves the ImageInfo with a null file and is only logged.
 */
package obverix.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downsizes pictures for sending: each result is a JPEG in the cache directory, with its size and
 * the picture's EXIF location. A picture that can't be read gives an ImageInfo whose file is null.
 */
public class ImageProcessor {
    private static final String TAG = "ImageProcessor";

    /**
     * Width and height stay null when resize fails. Latitude and longitude stay null when the
     * picture has no readable EXIF location.
     */
    public static class ImageInfo {
        public File file;
        public Integer width;
        public Integer height;
        public Double latitude;
        public Double longitude;
    }

    /** Scales the picture so that its longer side is at most maxSize. */
    public static ImageInfo resizeImage(Context context, Uri uri, int maxSize) {
        return resize(context, uri, maxSize, false);
    }

    /** Crops the picture to a centred square, scaled down to at most size on a side when shrink is set. */
    public static ImageInfo resizeImageSquare(Context context, Uri uri, int size, boolean shrink) {
        // With shrink off, maxSize becomes Integer.MAX_VALUE, so the sample loop never doubles and
        // the scale stays 1: the square keeps the full shorter side.
        return resize(context, uri, shrink ? size : Integer.MAX_VALUE, true);
    }

    /** The size of an encoded picture, without decoding its pixels. */
    public static ImageInfo readBounds(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This call returns no bitmap; only the outWidth and outHeight fields of opts are filled
        // in.
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        ImageInfo info = new ImageInfo();
        info.width = opts.outWidth;
        info.height = opts.outHeight;
        return info;
    }

    private static ImageInfo resize(Context context, Uri uri, int maxSize, boolean square) {
        ImageInfo info = new ImageInfo();
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return info;
            }
            // For a square, the shorter side is what survives the crop, so it drives the sample
            // size; otherwise the longer side does.
            int side = square ? Math.min(opts.outWidth, opts.outHeight) : Math.max(opts.outWidth, opts.outHeight);
            int sample = 1;
            // Doubles the sample while one more halving would still leave at least maxSize pixels,
            // so the decode never drops below the target and the exact scale below finishes the
            // job. Example: side 4000, maxSize 1024: 4000/2 = 2000 ≥ 1024 gives 2, 4000/4 = 1000 <
            // 1024 stops, so about 2000 pixels are decoded and then scaled by 1024/2000 = 0.512.
            while (side / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap bitmap;
            // The bounds pass consumed the first stream, so the URI is opened again for the real
            // decode.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, decode);
            }
            if (bitmap == null) {
                return info;
            }
            if (square) {
                int s = Math.min(bitmap.getWidth(), bitmap.getHeight());
                // Centre crop: for 2000 by 1500, s is 1500 and the square starts at x 250, y 0.
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - s) / 2, (bitmap.getHeight() - s) / 2, s, s);
            }
            // Never upscales: the factor is capped at 1, so smaller pictures keep their size.
            float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            File out = File.createTempFile("resized", ".jpg", context.getCacheDir());
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            info.file = out;
            info.width = bitmap.getWidth();
            info.height = bitmap.getHeight();
            // Runs only after the JPEG is written, so a missing location never discards the
            // resized file.
            readLocation(context, uri, info);
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "Unable to resize " + uri, e);
        }
        return info;
    }

    /**
     * Reads the tags from the source URI, not from the written JPEG. Any failure is logged at
     * debug level only and leaves the coordinates null.
     */
    private static void readLocation(Context context, Uri uri, ImageInfo info) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            float[] latLong = new float[2];
            if (in != null && new ExifInterface(in).getLatLong(latLong)) {
                info.latitude = (double) latLong[0];
                info.longitude = (double) latLong[1];
            }
        } catch (IOException | RuntimeException e) {
            Logger.debug(TAG, "No location in " + uri);
        }
    }
}
