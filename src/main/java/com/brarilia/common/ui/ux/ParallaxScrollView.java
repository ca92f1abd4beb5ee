/*
 * ElasticScrollView whose content must be a container with exactly two ViewGroup sections. After
 * the normal measure pass, it enforces that the first section is at least half the display height.
 * If the first section is shorter, both sections and the container are measured again with exact
 * heights so the container equals half the screen plus the second section.
 */
package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

public class ParallaxScrollView extends ElasticScrollView {

	/**
	 * Reused on each measure pass to read the display height.
	 */
	public DisplayMetrics dm = new DisplayMetrics();

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void measureChild(ViewGroup childAt, int halfHeight, int heightMeasureSpec) {
		// The width spec is derived from the spec passed in and the child's layout width, with no
		// padding. The height is forced to exactly the given value.
		int childWidthSpec = getChildMeasureSpec(heightMeasureSpec, 0, childAt.getLayoutParams().width);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(halfHeight, MeasureSpec.EXACTLY);
		childAt.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		@SuppressWarnings("deprecation")
		final Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		// Requires an Activity context, because the cast throws otherwise.
		display.getMetrics(dm);

		final int halfDisplayHeight = dm.heightPixels / 2;

		final ViewGroup container = (ViewGroup) getChildAt(0);
		if (container.getChildCount() != 2) {
			throw new IllegalStateException("ParrallaxScrollView takes exactly 2 child views in the container.");
		}

		final ViewGroup child1 = (ViewGroup) container.getChildAt(0);
		final int height1 = child1.getMeasuredHeight();
		// Example: display 1920 gives 960. A 600px first section is stretched to 960, and with an
		// 1400px second section the container becomes 2360. Sections already 960 or taller keep
		// the first measure.
		if (height1 < halfDisplayHeight) {
			measureChild(child1, halfDisplayHeight, widthMeasureSpec);

			final ViewGroup child2 = (ViewGroup) container.getChildAt(1);
			final int height2 = child2.getMeasuredHeight();
			// The second section keeps its measured height but is measured again with an exact
			// spec.
			measureChild(child2, height2, widthMeasureSpec);

			final int totalHeight = halfDisplayHeight + height2;
			measureChild(container, totalHeight, widthMeasureSpec);
		}
	}
}
