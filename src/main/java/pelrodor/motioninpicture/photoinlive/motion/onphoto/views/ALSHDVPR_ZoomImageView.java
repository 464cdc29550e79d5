/*
 * Image view with pinch zoom and one-finger panning, both applied through its own matrix.
 * onMeasure fits the drawable centred and records the fitted size as contentWidth/contentHeight.
 * zoomScale is the cumulative zoom, kept within minZoom..maxZoom, and content times zoomScale is
 * the displayed size. The touch listener sends every event to a ScaleGestureDetector, then handles
 * drags and taps, and after each change clampTranslation keeps the content within the view bounds.
 * A scale listener must be set before the first pinch, because GestureListener forwards each scale
 * callback to it without checking.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ALSHDVPR_ZoomImageView extends AppCompatImageView {
    private int prevWidth;
    private int prevHeight;
    /**
     * Scratch array for reading the nine matrix values in clampTranslation.
     */
    private float[] matrixValues;
    private Context context;
    /**
     * Caller's listener, stored by the setOnTouchListener override and installed only when zoom is
     * turned off.
     */
    private OnTouchListener originalTouchListener;
    public int viewWidth;
    public int viewHeight;
    public PointF lastTouch = new PointF();
    public ScaleGestureDetector scaleDetector;
    public ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    /**
     * Fitted image size at zoom 1, set in onMeasure; multiplied by zoomScale it gives the
     * displayed size used for clamping and drag limits.
     */
    public float contentWidth;
    public float contentHeight;
    public Matrix matrix;
    private Matrix baseMatrix;
    public float maxZoom = 5f;
    public float minZoom = 1f;
    /**
     * 0 means no gesture, 1 means a one-finger drag and 2 means a pinch; only mode 1 moves the
     * image on ACTION_MOVE.
     */
    public int mode = 0;
    private OnTouchListener touchListener = new TouchListener(this);
    public float zoomScale = 1f;
    public PointF startTouch = new PointF();
    private boolean zoomEnabled = false;

    public ALSHDVPR_ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ALSHDVPR_ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        this.context = context;
        this.zoomScale = 1.0f;
        this.scaleDetector = new ScaleGestureDetector(context, new GestureListener(this));
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        setImageMatrix(this.matrix);
        setScaleType(ScaleType.MATRIX);
        // Calls super directly, because this class's own setOnTouchListener only stores the
        // listener.
        super.setOnTouchListener(this.touchListener);
    }


    /**
     * Restores zoom 1 and an identity matrix, leaving contentWidth/contentHeight unchanged.
     * onMeasure refits only when the view size changes, so the identity matrix stays until then.
     */
    public void reset() {
        this.zoomScale = 1.0f;
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        setScaleType(ScaleType.FIT_CENTER);
        setImageMatrix(this.matrix);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Reads the current translation and shifts it back into the allowed range on each axis. Skips
     * the post-translate when both corrections are zero.
     */
    public void clampTranslation() {
        this.matrix.getValues(this.matrixValues);
        float transX = this.matrixValues[Matrix.MTRANS_X];
        float transY = this.matrixValues[Matrix.MTRANS_Y];
        float fixTransX = this.getTranslationCorrection(transX, this.viewWidth, this.contentWidth * this.zoomScale);
        float fixTransY = this.getTranslationCorrection(transY, this.viewHeight, this.contentHeight * this.zoomScale);
        if (fixTransX != 0.0F || fixTransY != 0.0F) {
            this.matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    public float getZoomScale() {
        return this.zoomScale;
    }

    @Override
    public void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        this.viewWidth = MeasureSpec.getSize(width);
        this.viewHeight = MeasureSpec.getSize(height);
        // Refits only when the measured size differs from the last one and both sides are
        // non-zero; prevWidth and prevHeight record the last fitted size.
        if ((this.prevWidth != this.viewWidth || this.prevHeight != this.viewHeight) && this.viewWidth != 0 && this.viewHeight != 0) {
            this.prevHeight = this.viewHeight;
            this.prevWidth = this.viewWidth;
            // The fit runs only at zoom 1, so a zoomed image keeps its matrix across size changes
            // and is only clamped.
            if (this.zoomScale == 1.0F) {
                Drawable drawable = this.getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }
                float bmWidth = drawable.getIntrinsicWidth();
                float bmHeight = drawable.getIntrinsicHeight();
                float scaleX = this.viewWidth / bmWidth;
                float scaleY = this.viewHeight / bmHeight;
                // Uniform fit on the tighter axis. For example, a 1080x1920 view and a 2000x1000
                // image give scaleX 0.54 and scaleY 1.92, so the scale is 0.54. The content
                // becomes 1080x540, centred with (1920-540)/2 = 690 px above and below.
                float scale = Math.min(scaleX, scaleY);
                this.matrix.setScale(scale, scale);
                float redundantYSpace = this.viewHeight - scale * bmHeight;
                float redundantXSpace = this.viewWidth - scale * bmWidth;
                redundantYSpace /= 2.0F;
                redundantXSpace /= 2.0F;
                this.matrix.postTranslate(redundantXSpace, redundantYSpace);
                this.contentWidth = this.viewWidth - 2.0F * redundantXSpace;
                this.contentHeight = this.viewHeight - 2.0F * redundantYSpace;
                this.setImageMatrix(this.matrix);
            }

            this.clampTranslation();
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.baseMatrix = new Matrix(this.getImageMatrix());
    }

    public void setMaxZoom(float max) {
        this.maxZoom = max;
    }

    /**
     * Overridden so outside code cannot replace the zoom handler; the listener is only kept for
     * setZoomAtivado(false).
     */
    public void setOnTouchListener(OnTouchListener listener) {
        this.originalTouchListener = listener;
    }

    public void setScaleListener(ScaleGestureDetector.SimpleOnScaleGestureListener listener) {
        this.scaleListener = listener;
    }

    /**
     * True installs the internal zoom listener; false installs the stored caller listener instead.
     */
    public void setZoomAtivado(boolean enabled) {
        this.zoomEnabled = enabled;
        if (this.zoomEnabled) {
            super.setOnTouchListener(this.touchListener);
        } else {
            super.setOnTouchListener(this.originalTouchListener);
        }

    }

    /**
     * Returns the shift that brings tran into [min, max]. When content overflows, the range is
     * [view-content, 0]: with view 1080 and content 2160, tran 50 gives -50 and tran -1200 gives
     * 120. When content fits, the range is [0, view-content], which keeps it fully inside.
     */
    public float getTranslationCorrection(float tran, float view, float content) {
        float min;
        float max;
        if (content <= view) {
            min = 0.0F;
            max = view - content;
        } else {
            max = 0.0F;
            min = view - content;
        }

        if (tran < min) {
            return -tran + min;
        } else {
            return tran > max ? -tran + max : 0.0F;
        }
    }

    /**
     * Panning along an axis is disabled while the displayed content fits within the view on that
     * axis.
     */
    public float getDragDelta(float delta, float view, float content) {
        return content <= view ? 0.0F : delta;
    }

    class TouchListener implements OnTouchListener {
        final ALSHDVPR_ZoomImageView zoomView;

        TouchListener(ALSHDVPR_ZoomImageView zoomView) {
            this.zoomView = zoomView;
        }

        public boolean onTouch(View v, MotionEvent rawEvent) {
            // The detector sees every event first, so onScaleBegin can set mode 2 before this
            // switch runs and stop drag movement during a pinch.
            this.zoomView.scaleDetector.onTouchEvent(rawEvent);
            PointF touch = new PointF(rawEvent.getX(), rawEvent.getY());
            switch (rawEvent.getAction()) {
                // Lifting one of several fingers ends the drag; moves are ignored until the next
                // ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    this.zoomView.mode = 0;
                    break;
                case MotionEvent.ACTION_DOWN:
                    this.zoomView.lastTouch.set(touch);
                    this.zoomView.startTouch.set(this.zoomView.lastTouch);
                    this.zoomView.mode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    this.zoomView.mode = 0;
                    // Movement under 3 px on both axes between down and up counts as a tap.
                    int xDiff = (int) Math.abs(touch.x - this.zoomView.startTouch.x);
                    int yDiff = (int) Math.abs(touch.y - this.zoomView.startTouch.y);
                    if (xDiff < 3 && yDiff < 3) {
                        this.zoomView.performClick();
                    }
                // ACTION_UP continues into this case, but mode is already 0 at that point, so no
                // translation happens.
                case MotionEvent.ACTION_MOVE:
                    if (this.zoomView.mode == 1) {
                        // The delta is taken from the previous event, not the start point, so each
                        // move adds only the new offset.
                        this.zoomView.matrix.postTranslate(this.zoomView.getDragDelta(touch.x - this.zoomView.lastTouch.x, this.zoomView.viewWidth, this.zoomView.contentWidth * this.zoomView.zoomScale), this.zoomView.getDragDelta(touch.y - this.zoomView.lastTouch.y, this.zoomView.viewHeight, this.zoomView.contentHeight * this.zoomView.zoomScale));
                        this.zoomView.clampTranslation();
                        this.zoomView.lastTouch.set(touch.x, touch.y);
                    }
            }
            // The matrix is applied and the view redrawn after every event, whatever its action.
            this.zoomView.setImageMatrix(this.zoomView.matrix);
            this.zoomView.invalidate();
            // Consuming every event keeps the following moves and the up event coming to this
            // listener.
            return true;
        }
    }

    private class GestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final ALSHDVPR_ZoomImageView zoomView;

        private GestureListener(ALSHDVPR_ZoomImageView zoomView) {
            this.zoomView = zoomView;
        }

        /**
         * When clamping happens, the factor is recomputed so the matrix lands exactly on the
         * limit. For example, zoom 4 times factor 1.5 gives 6, which exceeds max 5, so zoom
         * becomes 5 and the factor 5/4 = 1.25.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float prevScale = this.zoomView.zoomScale;
            this.zoomView.zoomScale *= scaleFactor;
            if (this.zoomView.zoomScale > this.zoomView.maxZoom) {
                this.zoomView.zoomScale = this.zoomView.maxZoom;
                scaleFactor = this.zoomView.maxZoom / prevScale;
            } else if (this.zoomView.zoomScale < this.zoomView.minZoom) {
                this.zoomView.zoomScale = this.zoomView.minZoom;
                scaleFactor = this.zoomView.minZoom / prevScale;
            }

            // While either axis still fits inside the view, zooming is centred on the view; once
            // both overflow, it follows the pinch focus.
            if (this.zoomView.contentWidth * this.zoomView.zoomScale <= this.zoomView.viewWidth || this.zoomView.contentHeight * this.zoomView.zoomScale <= this.zoomView.viewHeight) {
                this.zoomView.matrix.postScale(scaleFactor, scaleFactor, this.zoomView.viewWidth / 2, this.zoomView.viewHeight / 2);
                this.zoomView.clampTranslation();
                this.zoomView.scaleListener.onScale(detector);
                return true;
            } else {
                this.zoomView.matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                this.zoomView.clampTranslation();
                this.zoomView.scaleListener.onScale(detector);
                return true;
            }
        }

        /**
         * Switching to mode 2 makes ACTION_MOVE skip dragging for the rest of the pinch.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.zoomView.mode = 2;
            this.zoomView.scaleListener.onScaleBegin(detector);
            return true;
        }
    }
}
