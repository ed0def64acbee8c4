package com.lanberen.siga.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers: the shared Picasso instance, px/dp conversion, bitmaps and their bytes, and the
 * PNG files kept in the app's internal "images" folder.
 */
public class ImageUtil {

    /**
     * Internal folder (Context.getDir) of the stored images, such as profile.png.
     */
    private static final String IMAGES_DIR = "images";

    /**
     * JPEG quality of imageToBytesCompressed.
     */
    private static final int COMPRESS_QUALITY = 50;

    private static Picasso picasso;

    /**
     * One Picasso for the app, built on the application context.
     */
    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }

    public static float pxToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The largest centred circle of the bitmap, transparent outside it; null for a null bitmap.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * PNG bytes of the bitmap.
     */
    public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap toBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The image file at path, decoded and compressed again as JPEG.
     */
    public static byte[] imageToBytesCompressed(String path) {
        Bitmap bitmap = decodeFile(new File(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * Decodes the named PNG of the internal images folder.
     */
    public static Bitmap loadPngFromStorage(Context context, String imageName) throws FileNotFoundException {
        File file = new File(context.getDir(IMAGES_DIR, Context.MODE_PRIVATE), imageName);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return decodeFile(file);
    }

    /**
     * Null when the file is missing or is not an image.
     */
    private static Bitmap decodeFile(File file) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes the named file of the given internal folder (Context.getDir); true when it was
     * deleted.
     */
    public static boolean deleteImageFromInternalStorage(Context context, String directory, String imageName) {
        File file = new File(context.getDir(directory, Context.MODE_PRIVATE), imageName);
        return file.delete();
    }
}
