// Stand-in for BlurKit (io.alterac.blurkit.BlurLayout), which Maven Central doesn't serve: a
// FrameLayout that, while started, shows a blurred copy of the window content behind it, redrawn
// every frame. The content is drawn at a small scale and stretched back with filtering.
package io.alterac.blurkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BlurLayout extends FrameLayout {
    private static final float DOWNSCALE = 0.12f;

    private final ImageView imageView;
    private boolean running;
    private boolean capturing;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (running) {
                updateBlur();
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void startBlur() {
        if (!running) {
            running = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    public void pauseBlur() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    private void updateBlur() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int[] location = new int[2];
        getLocationInWindow(location);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (getWidth() * DOWNSCALE)),
                Math.max(1, (int) (getHeight() * DOWNSCALE)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(DOWNSCALE, DOWNSCALE);
        canvas.translate(-location[0], -location[1]);
        capturing = true;
        try {
            getRootView().draw(canvas);
        } finally {
            capturing = false;
        }
        imageView.setImageBitmap(bitmap);
    }

    // leaves this layout out of the copy of what is behind it
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!capturing) {
            super.dispatchDraw(canvas);
        }
    }
}
