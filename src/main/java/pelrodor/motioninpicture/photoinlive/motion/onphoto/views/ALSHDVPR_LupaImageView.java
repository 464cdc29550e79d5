/*
 * Shows a magnified part of a bitmap with its own image matrix. setFocus stores a point in the
 * bitmap's pixel coordinates, and setZoomedBitmap then installs the bitmap and builds a matrix
 * that scales it and moves that point to the view's centre. setFocus must come before
 * setZoomedBitmap, because the translation reads focusX and focusY when the matrix is built. The
 * view must also be laid out by then, since the centring uses getWidth and getHeight.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.R;

public class ALSHDVPR_LupaImageView extends AppCompatImageView {
    private Bitmap lupaBitmap;
    private Bitmap maskBitmap;
    private Bitmap offscreenBitmap;
    private PointF point;
    private Paint paint;
    private Canvas canvas;
    private float scale;
    private Paint maskPaint;
    private Bitmap bitmap;
    /**
     * Side length in pixels of the square bitmaps that init scales the two drawables to.
     */
    private static int lupaSize = 300;
    /**
     * Upper bound on the effective zoom computed in setZoomedBitmap.
     */
    private static float maxScale = 8f;
    /**
     * Serves both as the default zoom and as the multiplier applied to the caller's scale.
     */
    private static float minScale = 2f;
    private PointF center;
    private Matrix matrix;
    private float focusX;
    private float focusY;


    public ALSHDVPR_LupaImageView(Context context) {
        super(context);
        point = new PointF();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        scale = minScale;
        center = new PointF();
        init();
    }

    public ALSHDVPR_LupaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        point = new PointF();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        scale = minScale;
        center = new PointF();
        init();
    }

    public ALSHDVPR_LupaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        point = new PointF();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        scale = minScale;
        center = new PointF();
        init();
    }

    private void init() {
        // Layout editors skip resource decoding and bitmap allocation, so edit mode leaves these
        // fields null.
        if (!isInEditMode()) {
            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            lupaBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lupa), lupaSize, lupaSize, true);
            maskBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lupa_mask), lupaSize, lupaSize, true);
            offscreenBitmap = Bitmap.createBitmap(lupaSize, lupaSize, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(offscreenBitmap);
            scale = minScale;
            // With MATRIX scale type the view draws through whatever setImageMatrix supplies
            // instead of fitting the image itself.
            setScaleType(ScaleType.MATRIX);
        }
    }

    /**
     * The point is only stored; it takes effect on the next setZoomedBitmap call.
     */
    public void setFocus(float x, float y) {
        focusX = x;
        focusY = y;
    }

    public void setZoomedBitmap(Bitmap zoomedBitmap, float scale) {
        // The caller's scale is doubled and capped: scale 3 gives 6, while scale 5 gives 10, which
        // is capped to 8.
        this.scale = Math.min(scale * minScale, maxScale);
        // Clears the previous transform before the new bitmap is installed.
        setImageMatrix(new Matrix());
        setImageBitmap(zoomedBitmap);
        matrix = new Matrix();
        matrix.postScale(this.scale, this.scale);
        // Maps the focus point to the view centre. With focus (100, 50), effective scale 4 and a
        // 300x300 view, the translation is (-400+150, -200+150) = (-250, -50), so x=100 lands at
        // 400-250=150. Half the width and height use integer division.
        matrix.postTranslate((-1 * focusX) * this.scale + (getWidth() / 2), (-1 * focusY) * this.scale + (getHeight() / 2));
        setImageMatrix(matrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Fills with black first, so areas the translated image does not cover stay black.
        canvas.drawColor(Color.BLACK);
        super.onDraw(canvas);
        if (!isInEditMode()) {
            Bitmap.createScaledBitmap(lupaBitmap, getWidth(), getHeight(), true);
            Bitmap.createScaledBitmap(maskBitmap, getWidth(), getHeight(), true);
        }
    }

    /**
     * Keeps a reference to the shown bitmap in the bitmap field before passing it on.
     */
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bitmap);
    }

}
