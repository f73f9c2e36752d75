/*
 * Shows a bitmap that can be pinch-zoomed between minZoom and maxZoom and dragged, by setting the
 * ImageView's matrix directly. onMeasure resets the matrix to fit the bitmap centred in the view,
 * using the size stored by setImageBitmap, and sets scale back to 1. The touch listener first
 * passes each event to a ScaleGestureDetector, whose ScaleListener multiplies scale and scales the
 * matrix; then it pans on move events, holding the translation between -overflow and 0 on each
 * axis. A release that moved less than 3 pixels from the press counts as a click.
 */
package com.sollevo.dailiesng.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomableImageView extends AppCompatImageView {


    /**
     * 0 means idle, 1 means one finger is down and may drag, and 2 means multi-touch or scaling.
     */
    int touchMode = 0;
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();
    ScaleGestureDetector scaleDetector;
    Matrix matrix = new Matrix();
    float[] matrixValues;
    Context context;
    float imageWidth;
    float imageHeight;
    /**
     * scale is the zoom relative to the fitted image, so 1 means fitted to the view.
     */
    float minZoom = 1.0f, maxZoom = 4.0f, scale = minZoom;
    float viewWidth, viewHeight;
    /**
     * offsetX and offsetY are the centring margins on each side at fit, contentWidth and
     * contentHeight are the fitted image's size on screen, and overflowX and overflowY are how far
     * the translation may go below 0 at the current scale.
     */
    float offsetY, offsetX;
    float overflowX, overflowY;
    float contentWidth, contentHeight;


    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        matrix.setTranslate(1, 1);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector sees each event first, so onScaleBegin can switch touchMode to 2
                // before the move handling below.
                scaleDetector.onTouchEvent(event);

                matrix.getValues(matrixValues);
                float curX = matrixValues[Matrix.MTRANS_X];
                float curY = matrixValues[Matrix.MTRANS_Y];
                PointF curTouch = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        startTouch.set(lastTouch);
                        touchMode = 1;
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xChange = (int) Math.abs(curTouch.x - startTouch.x);
                        int yChange = (int) Math.abs(curTouch.y - startTouch.y);
                        // The distance is measured from the press, and the int cast truncates, so
                        // a movement of 2.9 pixels still counts as a tap.
                        if (xChange < 3 && yChange < 3)
                            performClick();
                        break;


                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        startTouch.set(lastTouch);
                        touchMode = 2;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // After one finger of a pinch lifts, touchMode stays 0, so the remaining
                        // finger does not pan until a new press.
                        touchMode = 0;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A one-finger drag pans only when zoomed past minZoom, and event.getX
                        // reads the first pointer.
                        if (touchMode == 2 || (touchMode == 1 && scale > minZoom)) {
                            float dx = curTouch.x - lastTouch.x;
                            float dy = curTouch.y - lastTouch.y;
                            float scaledImageWidth = Math.round(contentWidth * scale);
                            float scaledImageHeight = Math.round(contentHeight * scale);
                            // When the scaled image is narrower than the view, horizontal movement
                            // is cancelled and only y is clamped, for example curY -100 with dy
                            // 150 gives dy 100 so the image stops at 0; a shorter image does the
                            // same on the other axis.
                            if (scaledImageWidth < viewWidth) {
                                dx = 0;
                                if (curY + dy > 0)
                                    dy = -curY;
                                else if (curY + dy < -overflowY)
                                    dy = -(curY + overflowY);
                            } else if (scaledImageHeight < viewHeight) {
                                dy = 0;
                                if (curX + dx > 0)
                                    dx = -curX;
                                else if (curX + dx < -overflowX)
                                    dx = -(curX + overflowX);
                            } else {
                                if (curX + dx > 0)
                                    dx = -curX;
                                else if (curX + dx < -overflowX)
                                    dx = -(curX + overflowX);

                                if (curY + dy > 0)
                                    dy = -curY;
                                else if (curY + dy < -overflowY)
                                    dy = -(curY + overflowY);
                            }

                            matrix.postTranslate(dx, dy);
                            lastTouch.set(curTouch.x, curTouch.y);
                        }
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    /**
     * onMeasure is called on  a view so that we can know what size the view is
     * and how we should scale the image to get it to fit nicely.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //Scale the image to fit the view and get the x and y offsets
        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        float fitScale = Math.min(scaleX, scaleY);
        matrix.setScale(fitScale, fitScale);
        setImageMatrix(matrix);
        // Each measure pass replaces the matrix and resets scale, so any zoom and pan are lost.
        scale = 1.0f;
        // The leftover space is split evenly between both sides, which centres the fitted image.
        offsetY = viewHeight - (fitScale * imageHeight);
        offsetX = viewWidth - (fitScale * imageWidth);
        offsetY /= 2.0;
        offsetX /= 2.0;
        matrix.postTranslate(offsetX, offsetY);
        contentWidth = viewWidth - (offsetX * 2);
        contentHeight = viewHeight - (offsetY * 2);
        overflowX = (viewWidth * scale) - viewWidth - (offsetX * 2 * scale);
        overflowY = (viewHeight * scale) - viewHeight - (offsetY * 2 * scale);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Only this setter records the bitmap size that onMeasure divides by.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    public void setMaxZoom(float max) {
        // The new limit is checked at the next scale step; the current zoom is not clamped.
        maxZoom = max;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float originalScale = scale;
            scale *= factor;

            // A clamped step recomputes factor so the matrix reaches the limit exactly, for
            // example scale 3.5 with factor 1.2 gives 4.2, so scale becomes 4 and factor becomes 4
            // / 3.5.
            if (scale > maxZoom) {
                scale = maxZoom;
                factor = maxZoom / originalScale;
            } else if (scale < minZoom) {
                scale = minZoom;
                factor = minZoom / originalScale;
            }

            // With a 1000x800 view and a 2000x1000 bitmap the fit scale is 0.5, offsetY is 150 and
            // offsetX is 0, so at scale 2 overflowX is 1000 and overflowY is 1600 - 800 - 600 =
            // 200.
            overflowX = (viewWidth * scale) - viewWidth - (offsetX * 2 * scale);
            overflowY = (viewHeight * scale) - viewHeight - (offsetY * 2 * scale);

            // While the image still fails to fill the view in some direction, zooming is centred
            // on the view; otherwise it follows the pinch focus, and after zooming out the
            // translation is pulled back into range so no gap opens at an edge.
            if (contentWidth * scale <= viewWidth || contentHeight * scale <= viewHeight) {
                matrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f);
                if (factor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];

                    if (factor < 1) {
                        // Only one axis is clamped here: y while the image is narrower than the
                        // view, and x otherwise.
                        if (Math.round(contentWidth * scale) < viewWidth) {
                            if (y < -overflowY)
                                matrix.postTranslate(0, -(y + overflowY));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -overflowX)
                                matrix.postTranslate(-(x + overflowX), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());

                matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                if (factor < 1) {
                    if (x < -overflowX)
                        matrix.postTranslate(-(x + overflowX), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);

                    if (y < -overflowY)
                        matrix.postTranslate(0, -(y + overflowY));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Setting mode 2 lets move events pan during the pinch, and returning true lets the
            // detector continue the gesture.
            touchMode = 2;
            return true;
        }
    }
}
