package com.nornevik.wp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView that fits its bitmap to the view and zooms and pans it by a matrix. */
public class ImageViewTouchBase extends ImageView {

    /** Fits the bitmap into the view. */
    private final Matrix mBaseMatrix = new Matrix();
    /** Zoom and pan on top of the base matrix. */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    public final RotateBitmap mBitmapDisplayed = new RotateBitmap();
    public float mMaxZoom = 1f;

    /** Set when a bitmap arrives before the view has a size; run from onLayout. */
    private Runnable mOnLayoutRunnable;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        } else if (changed && mBitmapDisplayed.getBitmap() != null) {
            setBaseMatrix(mBitmapDisplayed.getBitmap());
            setImageMatrix(getImageViewMatrix());
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapResetBase(bitmap, true);
    }

    /** Shows the bitmap fitted to the view; resetSupp also drops the current zoom and pan. */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
        if (getWidth() <= 0) {
            mOnLayoutRunnable = new Runnable() {
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp);
                }
            };
        }
        super.setImageBitmap(bitmap);
        mBitmapDisplayed.setBitmap(bitmap);
        if (bitmap != null && getWidth() > 0) {
            setBaseMatrix(bitmap);
        } else {
            mBaseMatrix.reset();
        }
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    public void clear() {
        setImageBitmapResetBase(null, true);
    }

    private void setBaseMatrix(Bitmap bitmap) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale = Math.min(getWidth() / w, getHeight() / h);
        mBaseMatrix.reset();
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        // Up to 4 screen pixels per bitmap pixel.
        mMaxZoom = 4 / scale;
    }

    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** The zoom over the fitted size (1 = fitted). */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /** Centres the image where it is smaller than the view, and keeps its edges on the view edges where it is larger. */
    public void center(boolean horizontal, boolean vertical) {
        Bitmap bitmap = mBitmapDisplayed.getBitmap();
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float dx = 0, dy = 0;
        if (vertical) {
            dy = offset(rect.top, rect.bottom, getHeight());
        }
        if (horizontal) {
            dx = offset(rect.left, rect.right, getWidth());
        }
        panBy(dx, dy);
    }

    private static float offset(float start, float end, int viewSize) {
        float size = end - start;
        if (size < viewSize) {
            return (viewSize - size) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /** Zooms to scale about (centerX, centerY) step by step over durationMs. */
    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float oldScale = getScale();
        final float incrementPerMs = (scale - oldScale) / durationMs;
        final long startTime = SystemClock.uptimeMillis();
        post(new Runnable() {
            public void run() {
                float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
                if (currentMs < durationMs) {
                    post(this);
                }
            }
        });
    }

    /** The bitmap on show. */
    public static class RotateBitmap {
        private Bitmap mBitmap;

        public Bitmap getBitmap() {
            return mBitmap;
        }

        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public void recycle() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }
}
