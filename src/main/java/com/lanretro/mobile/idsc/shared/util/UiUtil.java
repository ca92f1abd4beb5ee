/*
 * Static helpers for Android views: dp-to-pixel conversion, typeface loading through a shared
 * soft-reference cache, reordering children inside a parent ViewGroup, on-screen checks against a
 * cached screen size, delayed keyboard show and hide, and background or status bar colouring.
 * getFont fills fontCache, and applyFont and setCustomFont read fonts through it. onScreen
 * measures screenWidth and screenHeight once and reuses them. The keyboard helpers post through a
 * Handler bound to the calling thread's Looper, so they must run on a thread that has one,
 * normally the main thread.
 */
package com.lanretro.mobile.idsc.shared.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;

public class UiUtil {
      
    public static final String TAG = "UiUtil";
    /**
     * Keyed by asset file name. A soft reference lets the garbage collector drop a Typeface under
     * memory pressure, after which getFont loads it again; getFont reads and writes this table
     * only while synchronized on it.
     */
    public static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();
    /**
     * Zero means not yet measured. onScreen fills both on first use and does not refresh them
     * afterwards.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int openKeyboardDelay = 800;
    public static int closeKeyboardDelay = 500;

    /**
     * Converts using the display density and truncates the result: at density 1.5, a size of 15
     * gives 22.5, which is returned as 22.
     */
    public static int DPtoPixelUnits(Context context, int size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Returns false for a null or empty name, or when anything throws, such as a missing font
     * asset. A view that is not a TextView reaches the Button cast, which fails because Button is
     * itself a TextView, so such views also give false.
     */
    public static boolean applyFont(View view, Context context, String fontName) {
        if (TextUtils.isEmpty(fontName)) return false;
        final Typeface typeface;
        try {
            typeface = getFont(context, fontName);

            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            } else {
                ((Button) view).setTypeface(typeface);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getResId(String name, Class<?> type) {
        try {
            Field idField = type.getDeclaredField(name);
            // The Field itself is passed as the receiver, which is ignored for a static field. A
            // missing or non-int field gives -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Lower-cases with the US locale, then upper-cases the first character, so "hELLO" becomes
     * "Hello". The input must be non-empty, because charAt(0) throws on an empty string.
     */
    public static String capitalizeFirstLetter(String original) {
        final String lowerCaseString = original.toLowerCase(Locale.US);

        return Character.toString(lowerCaseString.charAt(0)).toUpperCase()
                + lowerCaseString.substring(1);
    }

    public static void setTopMargin(View child, int topMargin) {
        try {
            // Only LinearLayout parameters work here; any other type, or null parameters, throws,
            // the exception is swallowed and the margin stays unchanged.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.topMargin = topMargin;
            child.setLayoutParams(params);
        } catch (Exception e) {
        }
    }

    /**
     * @param size  in DP(Density-independent pixels) unit
     */
    public static int inDPUnits(Context context, int size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics());
    }

    public static int getCurrentHeight(Activity activity) {
        if (activity == null) return 0;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * newIndex counts positions after the view has been removed: with children A, B, C, moving A
     * to 2 gives B, C, A.
     */
    public static void changePositionInParent(View view, int newIndex) {
        try {
            ViewGroup parent = (ViewGroup) view.getParent();

            parent.removeViewAt(parent.indexOfChild(view));
            parent.addView(view, newIndex);
        } catch (Exception e) {
        }
    }

    /**
     * Moves usedAsStartPoint, not view. With view at 3 and the start point at 5, moveUp puts the
     * start point at 3, just before view. Otherwise it goes to 3 plus positionShift, which is just
     * after view when the shift is 1. When moving up, positionShift is multiplied by zero.
     */
    public static void changePositionAroundGivenElement(View view,
            View usedAsStartPoint, int positionShift, boolean moveUp) {
        try {
            ViewGroup parent = (ViewGroup) view.getParent();
            int indexOfView = parent.indexOfChild(view);
            int indexOfStartPoint = parent.indexOfChild(usedAsStartPoint);
    
            if ((moveUp && indexOfView - 1 == indexOfStartPoint)
                    || (!moveUp && indexOfView == indexOfStartPoint - 1))
                return;
    
            parent.removeViewAt(indexOfStartPoint);
            parent.addView(usedAsStartPoint, indexOfView
                    + (moveUp ? 0 : 1) * positionShift);
        } catch (Exception e) {
        }
    }

    /**
     * Counts a view as off screen only when its right or bottom edge is below zero, or its
     * top-left corner lies past the cached screen size, so a partly visible view counts as on
     * screen. Any exception returns false, as does a null context while the size is still unknown.
     */
    @SuppressLint("NewApi")
    public static boolean onScreen(View view, Context context) {
        try {
            int[] locationArray = new int[]{-1, -1};
            view.getLocationOnScreen(locationArray);
            if (locationArray[0] + view.getWidth() < 0 ||
                    locationArray[1] + view.getHeight() < 0) return false;
    
            // screen size is looked up once and cached
            if (screenWidth == 0 || screenHeight == 0) {
                if (context == null) return false;
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                screenWidth = point.x;
                screenHeight = point.y;
            }
    
            if (locationArray[0] > screenWidth || locationArray[1] > screenHeight) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openDelayedKeyboard(final EditText editText) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.openSoftInputFromWindow(editText);
            }
        }, openKeyboardDelay);
    }

    public static void openDelayedKeyboard(final EditText editText, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.openSoftInputFromWindow(editText);
            }
        }, delay);
    }
    
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if(activity == null) return;
        Window window = activity.getWindow();
        // colorRes names a string resource whose text Color.parseColor reads. It is not a colour
        // resource, and text that parseColor cannot read throws IllegalArgumentException to the
        // caller.
        window.setStatusBarColor(Color.parseColor(activity.getString(colorRes)));
    }

    public static void closeDelayedKeyboard(final Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.closeSoftInputFromWindow(activity);
            }
        }, closeKeyboardDelay);
    }

    /**
     * A resource id of -1 clears the background by passing a null Drawable. A null context makes
     * both overloads return without doing anything.
     */
    public static void setBackground(Context context, View view, int backgroundResId) {
        if (context == null) return;
        Drawable drawable = null;
        if (backgroundResId != -1)
            drawable = context.getResources().getDrawable(backgroundResId);
        setBackground(context, view, drawable);
    }

    @SuppressLint("NewApi")
    public static void setBackground(Context context, View view, Drawable d) {
        if (context == null) return;
        view.setBackground(d);
    }

    /**
     * Both a missing entry and a cleared soft reference lead to a fresh load from "fonts/" plus
     * the name, and the result is cached. The lock covers the whole lookup, so concurrent requests
     * for the same font do not load it twice while its reference lives.
     */
    public static Typeface getFont(Context context, String typefaceFileName) {
        synchronized (fontCache) {
            if (fontCache.get(typefaceFileName) != null) {
                SoftReference<Typeface> reference = fontCache.get(typefaceFileName);
                if (reference.get() != null) {
                    return reference.get();
                }
            }
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceFileName);
            fontCache.put(typefaceFileName, new SoftReference<Typeface>(font));
            return font;
        }
    }

    public static void setCustomFont(View view, Context context, AttributeSet attrs,
                                          int[] attrsArray, int attr) {
        // Reads the font name at index attr of attrsArray. recycle is reached after applyFont,
        // because applyFont catches its own failures.
        TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);

        String customFont = array.getString(attr);

        applyFont(view, context, customFont);
        array.recycle();
    }
}
