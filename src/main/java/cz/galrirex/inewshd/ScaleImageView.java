/*
 * Displays an image that can be pinch-zoomed, panned and flung, and turns a horizontal fling into
 * a swipe callback while the image is near its fitted size. On each layout, place() takes the
 * scale already in the image matrix as the base scale, and relocate() redraws the image at that
 * scale. The scale listener then rewrites the matrix and the scroll offset together. Zoom is shown
 * through the image matrix, while panning uses the view's own scroll offset, which the overridden
 * scrollTo keeps inside the scaled image bounds held in right and bottom.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;

public class ScaleImageView extends ImageView {

    OnSwypeListener swypeListener;
    /**
     * Minimum horizontal distance in pixels between the down and up points of a fling for it to
     * count as a swipe.
     */
    private int swypeMinDist = 10;
    private int imageWidth = 0;
    private int imageHeight = 0;
    public float scaleFactor = 1.0f;
    /**
     * Scale read from the image matrix at layout; zoom is clamped between it and six times it.
     */
    public float initScale = 1.0f;
    /**
     * Half the full view size, padding included; used with centerImageX/Y to center an image
     * smaller than the view.
     */
    private float centerX = 0.0f;
    private float centerY = 0.0f;
    private float centerImageX = 0.0f;
    private float centerImageY = 0.0f;
    /**
     * Scaled image extent (bottom, right) and view size minus padding (height, width); scrollTo
     * keeps the offset within right - width and bottom - height.
     */
    private float bottom;
    private float right;
    private float height;
    private float width;
    private boolean allowSwype = true;


    private ScaleGestureDetector scaleGestureDetector;

    private final ScaleGestureDetector.OnScaleGestureListener
            mScaleGestureListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            try {

                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();


                // The detector's factor is applied squared, so zoom grows faster than the finger
                // spread: 0.5 with a factor of 1.1 becomes 0.5 * 1.21 = 0.605, which is then
                // clamped to at most 0.5 * 6 = 3.0.
                scaleFactor *= detector.getScaleFactor() * detector.getScaleFactor();
                scaleFactor = Math.max(initScale, Math.min(scaleFactor, initScale * 6.0f));

                matrix.reset();

                bottom = (int) (imageHeight * scaleFactor);
                right = (int) (imageWidth * scaleFactor);

                centerImageX = (int) (imageWidth * scaleFactor / 2);
                centerImageY = (int) (imageHeight * scaleFactor / 2);

                // The pivot only sets the translation part of the matrix, which the postTranslate
                // below removes and replaces.
                float pivotX = focusX / scaleFactor;
                float pivotY = focusY / scaleFactor;

                matrix = getImageMatrix();

                matrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
                matrix.getValues(values);
                // The final translation is max(0, centerX - centerImageX). With a 1080 px wide
                // view and an 800 px image at scale 1 it is 540 - 400 = 140, which centers the
                // image. At scale 2 it is 0, so the image starts at the left edge.
                matrix.postTranslate(-values[Matrix.MTRANS_X] + Math.max(0, centerX - centerImageX), -values[Matrix.MTRANS_Y] + Math.max(0, centerY - centerImageY));

                setImageMatrix(matrix);


                // for detecting scroll position
                focusX += getScrollX();
                focusY += getScrollY();

                // Shifts the scroll so the focus point stays under the fingers. With scrollX 100,
                // focusX 200 and a factor of 1.1, the content focus is 300 and the new x is 100 -
                // 300 + 300 * 1.21 = 163. This is skipped once maximum zoom is reached, where the
                // image no longer grows.
                if (scaleFactor < initScale * 6.0f) {
                    scrollTo((int) (getScrollX() - focusX + (detector.getScaleFactor() * focusX * detector.getScaleFactor())), (int) (getScrollY() - focusY + (detector.getScaleFactor() * focusY * detector.getScaleFactor())));
                }

                postInvalidate();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            super.onScaleEnd(detector);
            // Swipes are allowed again only when zoom ends at or below four thirds of the base
            // scale, e.g. about 1.33 for a base of 1.
            allowSwype = scaleFactor - (initScale / 3) <= initScale;

        }
    };

    /**
     * Listener for down, double tap, scroll and fling gestures; a fling
     * becomes a swipe when the image is not zoomed in.
     */
    private final GestureDetector.SimpleOnGestureListener
            mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        /**
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any fling still running, so the content doesn't keep moving under the
            // finger.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap returns to the base scale and top-left scroll, and allows swipes again.
            relocate();
            allowSwype = true;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // scrollBy goes through the overridden scrollTo, so panning stays within the image.
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts as a swipe only when a listener is set, swiping is allowed, and the
            // finger moved more than swypeMinDist horizontally. A leftward fling (negative
            // velocity) reports a right swipe, and either swipe resets the zoom.
            if (swypeListener != null && allowSwype && Math.abs(e1.getX() - e2.getX()) > swypeMinDist) {

                if (velocityX < 0.0f) {
                    swypeListener.handleSwypeRight();
                    relocate();
                } else {
                    swypeListener.handleSwypeLeft();
                    relocate();
                }

            } else {
                // Velocity is negated because the scroll offset moves opposite to the finger.
                fling((int) -velocityX, (int) -velocityY);
            }


            return true;
        }
    };


    private float[] values = new float[9];
    private Matrix matrix = new Matrix();
    /**
     * The gesture detector used to detect pan (scroll) and fling gestures.
     */
    public GestureDetectorCompat mGestureDetector;
    /**
     * An over-scroller, for flinging this view.
     */
    private OverScroller mScroller;

    /**
     * Standard View constructor.
     */
    public ScaleImageView(Context context) {
        super(context);
        mScroller = new OverScroller(context);
        scaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
    }

    /**
     * Standard View constructor.
     */
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScroller = new OverScroller(context);
        scaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);


    }

    public void setSwypeMinDist(int minDist) {
        swypeMinDist = minDist;
    }

    public void setSwypeListener(OnSwypeListener listener) {
        swypeListener = listener;
    }

    /**
     * Redraws the image at the base scale, centered when smaller than the view, and resets the
     * zoom state. The scroll reset must test scaleFactor before it is overwritten.
     */
    public void relocate() {

        bottom = (int) (imageHeight * initScale);
        right = (int) (imageWidth * initScale);

        centerImageX = (int) (imageWidth * initScale / 2);
        centerImageY = (int) (imageHeight * initScale / 2);

        matrix = getImageMatrix();

        matrix.setScale(initScale, initScale, 0, 0);
        matrix.getValues(values);
        matrix.postTranslate(-values[Matrix.MTRANS_X] + Math.max(0, centerX - centerImageX), -values[Matrix.MTRANS_Y] + Math.max(0, centerY - centerImageY));

        setImageMatrix(matrix);

        if (scaleFactor > initScale)
            scrollTo(0, 0);
        scaleFactor = initScale;

    }

    private void place() {

        Matrix matrix = getImageMatrix();
        matrix.getValues(values);
        // The base scale is whatever horizontal scale the image matrix holds at layout; both zoom
        // values restart from it.
        initScale = scaleFactor = values[Matrix.MSCALE_X];

        if (getDrawable() != null) {
            imageWidth = getDrawable().getIntrinsicWidth();
            imageHeight = getDrawable().getIntrinsicHeight();
        }

        height = getHeight() - getPaddingBottom() - getPaddingTop();
        width = getWidth() - getPaddingLeft() - getPaddingRight();

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        relocate();

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        place();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the scale detector first; the base view handles the
        // event only when neither consumed it.
        boolean retVal = scaleGestureDetector.onTouchEvent(event);
        retVal = mGestureDetector.onTouchEvent(event) || retVal;

        return retVal || super.onTouchEvent(event);
    }


    @Override
    protected void onDetachedFromWindow() {

        // Drops the image references when the view leaves the window.
        setImageDrawable(null);
        setImageBitmap(null);

        super.onDetachedFromWindow();
    }


    @Override
    public void scrollTo(int x, int y) {


        // Clamps x to [0, right - width]: a 1500 px wide scaled image in a 1000 px view allows x
        // from 0 to 500. An image narrower than the view gives a negative bound, so x stays 0.
        super.scrollTo(
                (int) Math.max(0, Math.min(x, right - width)),
                (int) Math.max(0, Math.min(y, bottom - height))
        );
    }

    private void fling(int velocityX, int velocityY) {

        try {

            // Bounds are recomputed from the current zoom before they limit the fling, which may
            // overshoot each edge by 20 px.
            bottom = (int) (imageHeight * scaleFactor);
            right = (int) (imageWidth * scaleFactor);

            mScroller.fling(
                    getScrollX(),
                    getScrollY(),
                    velocityX,
                    velocityY,
                    0,
                    Math.max(0, (int) (right - width)),
                    0,
                    Math.max(0, (int) (bottom - height)),
                    20,
                    20
            );


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        try {
            // While the fling runs, each frame applies its position through the clamping scrollTo;
            // postInvalidate requests the next frame.
            if (mScroller.computeScrollOffset()) {

                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            }
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callbacks for swipe flings, one per direction.
     */
    interface OnSwypeListener {
        void handleSwypeRight();

        void handleSwypeLeft();
    }


}
