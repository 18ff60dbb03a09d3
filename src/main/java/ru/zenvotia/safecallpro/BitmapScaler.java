/*
 * Scales bitmaps to a target size in two modes. In CROP the target is filled and the overflow is
 * cut off around the centre, and in FIT the whole image is shrunk to fit inside the target.
 * decodeScaled picks a coarse decode sample size from the file's bounds. scaleBitmap draws a
 * source rectangle onto a destination rectangle, both computed from the same aspect-ratio
 * comparison.
 */
package ru.zenvotia.safecallpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class BitmapScaler {
    public enum ScaleMode {
        CROP,
        FIT
    }

    /**
     * Integer division of the limiting side. For a 4000x3000 source and a 400x400 target, FIT
     * compares the aspects 1.33 > 1 and returns 4000/400 = 10, while CROP returns 3000/400 = 7. A
     * zero target width or height reaches an int division by zero and throws ArithmeticException.
     */
    public static int computeSampleSize(int srcWidth, int srcHeight, int width, int height, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) width / (float) height;

            if (srcAspect > dstAspect) {
                return srcWidth / width;
            } else {
                return srcHeight / height;
            }
        } else {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) width / (float) height;

            if (srcAspect > dstAspect) {
                return srcHeight / height;
            } else {
                return srcWidth / width;
            }
        }
    }

    /**
     * The output bitmap takes the destination rectangle's size, so a FIT result can be smaller
     * than requested on one side rather than padded.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, ScaleMode scaleMode) {
        final Rect srcRect = computeSrcRect(src.getWidth(), src.getHeight(), width, height, scaleMode);
        final Rect dstRect = computeDestRect(src.getWidth(), src.getHeight(), width, height, scaleMode);
        final Bitmap res = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(res);
        c.drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return res;
    }

    /**
     * The first decode only fills outWidth and outHeight without allocating pixels. The second
     * decode uses the computed sample size, and a result of 0 (source smaller than target) acts as
     * no subsampling.
     */
    public static Bitmap decodeScaled(String path, int width, int height, ScaleMode scaleMode) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height, scaleMode);
        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * For CROP it keeps the centred region with the target's aspect. With a 4000x3000 source and a
     * 400x400 target, adjSrcWidth is 3000, xOffset is 500, and the rectangle is (500,0,3500,3000).
     * For FIT it returns the whole source.
     */
    public static Rect computeSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.CROP) {
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            if (srcAspect > dstAspect) {
                final int adjSrcWidth = (int) (srcHeight * dstAspect);
                final int xOffset = (srcWidth - adjSrcWidth) / 2;
                return new Rect(xOffset, 0, xOffset + adjSrcWidth, srcHeight);
            } else {
                final int adjSrcHeight = (int) (srcWidth / dstAspect);
                final int yOffset = (srcHeight - adjSrcHeight) / 2;
                return new Rect(0, yOffset, srcWidth, yOffset + adjSrcHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    /**
     * For FIT the longer relative side fills the target. A 4000x3000 source into 400x400 gives
     * (0,0,400,300). CROP always fills the full target.
     */
    public static Rect computeDestRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int) ((float) dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) ((float) dstHeight * srcAspect), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }
}
