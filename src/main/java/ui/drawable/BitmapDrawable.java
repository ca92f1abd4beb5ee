/*
 * Draws one Bitmap as an Android Drawable. Its size is read once at construction and reported as
 * both the intrinsic and the minimum size. draw stretches the bitmap to the bounds when they are
 * set, and alpha and color filter changes go through the shared Paint.
 */
package ui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BitmapDrawable extends Drawable {

    public Bitmap bitmap;
    public Paint paint;

    /**
     * These are captured once, so assigning a new bitmap later leaves the reported size unchanged.
     */
    public int width;
    public int height;

    public BitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        } else {
            this.width = 0;
            this.height = 0;
        }

        this.paint = new Paint();
        // Dithering and bitmap filtering smooth the output when the bitmap is scaled to the
        // bounds.
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing a recycled bitmap makes Canvas throw, so null or recycled bitmaps draw nothing.
        if (this.bitmap == null || this.bitmap.isRecycled()) return;

        // Stretch to the bounds when set, otherwise draw at the origin
        Rect dst = this.getBounds();
        if (!dst.isEmpty()) {
            // A null source rectangle means the whole bitmap, scaled to fill dst without keeping
            // its aspect ratio.
            canvas.drawBitmap(this.bitmap, null, dst, this.paint);
        } else {
            canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getMinimumHeight() {
        return this.height;
    }

    @Override
    public int getMinimumWidth() {
        return this.width;
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT whatever the bitmap's actual pixels are.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }
}
