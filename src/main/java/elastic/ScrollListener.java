package elastic;

import android.view.View;

/**
 * Receives the scroll and overscroll events of an ElasticView.
 */
public interface ScrollListener {
    void onScrolled(View view, int l, int t, int oldl, int oldt);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
