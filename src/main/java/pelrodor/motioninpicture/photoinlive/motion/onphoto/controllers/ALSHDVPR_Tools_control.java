/*
 * Drives the editor's tool bar as one shared instance: getInstance binds it to an activity, and
 * initViews looks up the tool buttons, sizes them from the screen and routes their clicks to
 * onClick. onClick stores the chosen tool as an integer mode, shows or hides the size slider and
 * the delete button, and reports the choice through ToolListener. The slider listener turns slider
 * progress into a brush radius or a sequence length. The inner BrushCache keeps a mask bitmap that
 * previewCut paints into and previewErase clears. drawOverlay composites that mask, the selection
 * rectangle and the brush circle onto a caller's bitmap, while selection flags live on the points
 * visited through ALSHDVPR_Anim_control.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.ALSHDVPR_JavaActivity;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.R;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_TriBitmap;

/**
 * The static getters read the single instance, so getBrushSize and the brush drawing that uses it
 * need getInstance to have run first.
 */
public class ALSHDVPR_Tools_control
        implements View.OnClickListener
{

    /**
     * Starting sequence length; it lies inside MIN_SEQUENCE_SIZE..MAX_SEQUENCE_SIZE (24..240),
     * which is slider progress 40.
     */
    private static final int DEFAULT_SEQUENCE_SIZE = 64;
    /**
     * Set in the static block; the sequence slider spans MAX minus MIN, which is 216 steps.
     */
    public static final int MAX_SEQUENCE_SIZE;
    public static final int MIN_SEQUENCE_SIZE;
    /**
     * Base outline width in pixels for the brush icon, the brush circle and the dashed rectangle;
     * drawOverlay rescales it per call.
     */
    private static float strokeWidth;
    /**
     * Kept across activities, while the activity field is replaced on every getInstance call.
     */
    private static ALSHDVPR_Tools_control instance = null;
    private static Activity activity = null;
    public static String vid_sec = "6";
    private ImageView detailsTop;
    private ImageView mask;
    private ImageButton mask_btn_hover;
    private ImageView motion;
    private ImageButton motion_btn_hover;
    private ImageView sequence;
    private ImageButton sequence_btn_hover;
    private SeekBar sizeSeekBar;
    private RelativeLayout sizeToolLayout;
    private ImageView eraser_btn;
    private ImageView zoom_btn;
    private ImageButton zoom_btn_hover;
    private ImageView select_btn;
    private ImageButton select_btn_hover;
    private ImageView stabilizer_btn;
    private ImageButton stabilizer_btn_hover;
    private ImageButton eraser_btn_hover;
    private BrushCache brushCache;
    public ToolListener toolListener;
    private Paint circlePaint;
    private Paint fillPaint;
    private Paint dashPaint;
    /**
     * Corners of the last selection drag, in any order; drawOverlay draws the rectangle only while
     * both are non-null and showRect is set.
     */
    private ALSHDVPR_Ponto endPoint;
    private ALSHDVPR_Ponto startPoint;
    /**
     * Last preview position from previewCut or previewErase, used by drawOverlay as the centre of
     * the brush circle.
     */
    private float touchX;
    private float touchY;
    public ImageView delete_btn;
    private boolean showCircle;
    private boolean showRect;

    /**
     * True between onPress and onRelease; tool clicks and re-enabling the controls also set it
     * back to false.
     */
    private boolean pressed;
    /**
     * Brush radius in pixels at scale 1; the slider sets it to progress + 3, so it ranges 3..100.
     */
    public int brushSize;
    /**
     * Length in pixels for the sequence tool, kept within 24..240 by the slider mapping.
     */
    public int sequenceSize;
    private int maxRadius;
    /**
     * Tool code set by onClick: 0 for any other view, 1 motion, 2 stabilize, 3 mask, 4 select, 5
     * sequence, 6 mask eraser, 7 zoom. The delete button leaves it unchanged.
     */
    public int mode;
    /**
     * Alpha applied to the mask paint in initViews; getDefaultAlpha returns the same 150 when no
     * instance exists.
     */
    private int defaultAlpha;
    private boolean controlsEnabled;
    private boolean eraserActive;

    static
    {
        MIN_SEQUENCE_SIZE = 24;
        MAX_SEQUENCE_SIZE = 240;
        strokeWidth = 4.0F;
    }

    /**
     * Only sets defaults; every view and paint field stays null until initViews runs.
     */
    private ALSHDVPR_Tools_control()
    {
        showCircle = false;
        showRect = false;
        pressed = false;
        brushSize = 20;
        sequenceSize = DEFAULT_SEQUENCE_SIZE;
        maxRadius = 10000;
        mode = 0;
        defaultAlpha = 150;
        controlsEnabled = true;
        eraserActive = false;
    }

    public static void reset()
    {
    }

    /**
     * Creates the instance on first use and then, on every call, rebinds the activity and runs
     * initViews. initViews builds a new BrushCache, so any painted mask is discarded, while
     * brushSize, sequenceSize and mode carry over.
     */
    public static ALSHDVPR_Tools_control getInstance(Activity act)
    {
        if (instance == null)
        {
            instance = new ALSHDVPR_Tools_control();
        }
        // initViews finds its views through this activity, so it must be assigned before that
        // call.
        activity = act;
        instance.initViews();
        if (instance.mode != 0)
        {
            reset();
        } else
        {
            reset();
        }
        return instance;
    }

    /**
     * Returns null when no instance exists and also when the cache holds no mask yet, which is the
     * case until paintDot or setBitmap creates one.
     */
    public static Bitmap getCacheBitmap()
    {
        if (instance != null)
        {
            return instance.brushCache.cacheBitmap;
        } else
        {
            return null;
        }
    }

    public static int getBrushSize()
    {
        return instance.brushSize;
    }

    public static int getDefaultAlpha()
    {
        if (instance == null)
        {
            return 150;
        } else
        {
            return instance.defaultAlpha;
        }
    }

    /**
     * The red fallback matches the colour BrushCache gives its mask paint.
     */
    public static int getMaskColor()
    {
        if (instance == null)
        {
            return Color.RED;
        } else
        {
            return instance.brushCache.getMaskColor();
        }
    }

    /**
     * Draws a bar whose length is sequenceSize, with a 5 pixel margin on each side. For example,
     * 64 gives a 74 by 10 bitmap with the line running from x=5 to x=69 at y=5.
     */
    public Bitmap createSequenceIcon()
    {
        Bitmap iconBitmap = Bitmap.createBitmap(5 + 5 + sequenceSize, 10, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconBitmap);
        ALSHDVPR_Ponto iconRect = new ALSHDVPR_Ponto(5F, 5F, 5F + sequenceSize, 5F);
        iconRect.drawLine(iconCanvas, 255, 1.0F);
        iconRect.drawEnds(iconCanvas, 255, 1.0F);
        return iconBitmap;
    }

    /**
     * The side is round(2 × strokeWidth + 2 × brushSize): a brush of 20 gives 48 by 48, with a
     * radius-20 circle centred at (24, 24) and 4 pixels left for the outline.
     */
    public Bitmap createBrushIcon()
    {
        Bitmap iconBitmap = Bitmap.createBitmap(
                Math.round(2F * strokeWidth + 2 * getBrushSize()),
                Math.round(2F * strokeWidth + 2 * getBrushSize()),
                Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconBitmap);
        // drawOverlay changes circlePaint's stroke width with the zoom scale, so the base width is
        // restored before the icon is drawn.
        circlePaint.setStrokeWidth(strokeWidth);
        // The fill is red only in mask mode 3; every other mode, including the eraser mode 6, gets
        // green.
        if (mode == 3)
        {
            fillPaint.setColor(Color.RED);
        } else
        {
            fillPaint.setColor(Color.GREEN);
        }
        iconCanvas.drawCircle(Math.round(iconBitmap.getWidth() / 2.0F), Math.round(iconBitmap
                .getHeight() / 2.0F), getBrushSize(), fillPaint);
        iconCanvas.drawCircle(Math.round(iconBitmap.getWidth() / 2.0F), Math.round(iconBitmap
                .getHeight() / 2.0F), getBrushSize(), circlePaint);
        return iconBitmap;
    }

    /**
     * Records the touch point so that the next drawOverlay centres the circle there, then removes
     * the dot from the cache. The result is null when no mask has been painted yet.
     */
    public Bitmap previewErase(float x, float y, float scale)
    {
        touchX = x;
        touchY = y;
        return brushCache.eraseDot(touchX, touchY, scale);
    }

    /**
     * Returns null before initViews has created the cache; each non-null call builds a new filter
     * sized to the current brush and scale.
     */
    public BlurMaskFilter getBlurFilter(float scale)
    {
        if (brushCache != null) return brushCache.createBlurFilter(scale);
        else return null;
    }

    public void setMaxRadius(int maxRadius)
    {
        this.maxRadius = maxRadius;
    }

    /**
     * A null mask drops the cache; any other mask is copied into a mutable bitmap, so later
     * painting does not change the caller's bitmap.
     */
    public void setCacheBitmap(Bitmap eraseMask)
    {
        if (eraseMask == null)
        {
            brushCache.clearBitmap();
        } else
        {
            brushCache.setBitmap(eraseMask);
        }
    }

    /**
     * The mask is drawn first so the rectangle and circle appear above it. The stroke is max(4 /
     * scale, 2): scale 1 gives 4, scale 4 gives 2 rather than 1, and scale 0.5 gives 8.
     */
    public void drawOverlay(Bitmap overlay, float scale)
    {
        brushCache.drawMaskOn(overlay);
        Canvas overlayCanvas = new Canvas(overlay);
        float strokeWidth = Math.max(ALSHDVPR_Tools_control.strokeWidth / scale, ALSHDVPR_Tools_control.strokeWidth / 2.0F);
        if (startPoint != null && endPoint != null && showRect)
        {
            // A new dash pattern is built on each call because it depends on scale: dashes of
            // dashSize / scale separated by gaps twice as long.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{ALSHDVPR_TriBitmap.dashSize / scale, (ALSHDVPR_TriBitmap.dashSize) * 2 / scale}, 0.0F));
            dashPaint.setStrokeWidth(strokeWidth);
            overlayCanvas.drawRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), dashPaint);
        }
        if (showCircle)
        {
            circlePaint.setStrokeWidth(strokeWidth);
            // The radius brushSize / scale is the same one paintDot and eraseDot use, so the
            // outline traces the dot they paint.
            overlayCanvas.drawCircle(touchX, touchY, getBrushSize() / scale, circlePaint);
        }
    }

    /**
     * Stores the corners for drawOverlay and builds a Rect ordered by min and max. For example,
     * start (50, 80) and end (10, 20) give Rect(10, 20, 50, 80).
     */
    public void setSelection(ALSHDVPR_Ponto start, ALSHDVPR_Ponto end, final float scale)
    {
        startPoint = start;
        endPoint = end;
        final Rect selectArea =
                new Rect(
                        Math.round(
                                end.getX() < start.getX() ? end.getX() : start.getX()),
                        Math.round(end.getY() < start.getY() ? end.getY() : start
                                .getY()), Math.round(
                        end.getX() > start.getX() ? end.getX() : start.getX()),
                        Math.round(end.getY() > start.getY() ? end.getY() : start.getY()));
        showRect = true;
        // Select every point inside the dragged rectangle
        ALSHDVPR_Anim_control.getInstance().forEachPonto(new ALSHDVPR_Anim_control.PontoVisitor()
        {
            @Override
            public void visit(ALSHDVPR_Ponto ponto)
            {
                // The selection is overwritten for every point, so points outside the rectangle
                // are deselected. Rect.contains includes the left and top edges but excludes the
                // right and bottom ones.
                ponto.setSelected(selectArea.contains(Math.round(ponto.getX()),
                        Math.round(ponto.getY())));
            }
        });
        // A short drag counts as a tap: also select points close to it
        if (start.distanceTo(end) <= 20.0 * scale)
        {
            // The tap radius grows with scale (40 at scale 2). This pass only adds selections, and
            // it is the only place here that shows the delete button when a point is picked.
            ALSHDVPR_Anim_control.getInstance().forEachPonto(new ALSHDVPR_Anim_control.PontoVisitor()
            {
                @Override
                public void visit(ALSHDVPR_Ponto ponto)
                {
                    if (ponto.isNear(end, 20D * scale))
                    {
                        ponto.setSelected(true);
                        delete_btn.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * onClick calls the listener without a null check, except inside onPress and onRelease, so it
     * must be set before any tool button can be clicked.
     */
    public void setToolListener(ToolListener listener)
    {
        toolListener = listener;
    }

    public void setShowRect(boolean showRect)
    {
        this.showRect = showRect;
    }

    /**
     * Records the touch point for the brush circle and paints the dot into the cache, creating the
     * cache on first use.
     */
    public Bitmap previewCut(float x, float y, float scale)
    {
        touchX = x;
        touchY = y;
        return brushCache.paintDot(touchX, touchY, scale);
    }

    /**
     * Deselects every point and hides the delete button, since nothing is left to delete.
     */
    public void clearSelection()
    {
        ALSHDVPR_Anim_control.getInstance().forEachPonto(new DeselectAction(this));
        delete_btn.setVisibility(View.GONE);
    }

    public void setShowCircle(boolean showCircle)
    {
        this.showCircle = showCircle;
    }

    public void setDeleteVisible(boolean isVisible)
    {
        delete_btn.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }

    public int getSequenceSize()
    {
        return sequenceSize;
    }

    public void setSizeToolVisible(boolean isVisible)
    {
        sizeToolLayout.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Panels are hidden and pressed is cleared only when the controls go from disabled to enabled.
     * Only the seven main buttons are toggled; initViews leaves them disabled until this is called
     * with true.
     */
    public void setControlsEnabled(boolean enabled)
    {
        if (enabled && !controlsEnabled)
        {
            pressed = false;
            sizeToolLayout.setVisibility(View.GONE);
            delete_btn.setVisibility(View.GONE);
        }
        controlsEnabled = enabled;
        stabilizer_btn.setEnabled(enabled);
        motion.setEnabled(enabled);
        sequence.setEnabled(enabled);
        mask.setEnabled(enabled);
        eraser_btn.setEnabled(enabled);
        select_btn.setEnabled(enabled);
        zoom_btn.setEnabled(enabled);
    }

    public boolean isPressed()
    {
        return pressed;
    }

    /**
     * Resets the state that belongs to one project: the mask cache is dropped, no selection
     * rectangle or brush circle is shown, and the tool is not pressed.
     */
    public void resetState()
    {
        // Mode, brushSize and sequenceSize are left untouched; the next previewCut allocates a new
        // cache.
        setCacheBitmap(null);
        startPoint = null;
        endPoint = null;
        showRect = false;
        showCircle = false;
        pressed = false;
    }

    public void onAlphaChanged(boolean increased)
    {
    }

    public void unpress()
    {
    }

    /**
     * Clears the pressed state first, so it holds even without a listener.
     */
    public void onRelease()
    {
        pressed = false;
        if (toolListener != null)
        {
            toolListener.onStop();
        }
    }

    public void onPress()
    {
        pressed = true;
        if (toolListener != null)
        {
            toolListener.onStart();
        }
    }

    /**
     * Builds a fresh BrushCache and paints, then wires every tool button and its hover twin to
     * onClick with each one disabled. All listed view ids must exist in the bound activity's
     * layout.
     */
    public void initViews()
    {
        brushCache = new BrushCache(this);
        detailsTop = activity.findViewById(R.id.detalhesTopo);
        detailsTop.setVisibility(View.GONE);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(strokeWidth);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(strokeWidth);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(brushCache.getAlpha());
        fillPaint.setColor(brushCache.getMaskColor());
        motion = activity.findViewById(R.id.btMovimento);
        motion.setEnabled(false);
        motion.setOnClickListener(this);
        motion_btn_hover = activity.findViewById(R.id.btMovimento_hover);
        motion_btn_hover.setEnabled(false);
        motion_btn_hover.setOnClickListener(this);
        sequence = activity.findViewById(R.id.btMovSequence);
        sequence.setEnabled(false);
        sequence.setOnClickListener(this);
        sequence_btn_hover = activity.findViewById(R.id.btMovSequence_hover);
        sequence_btn_hover.setEnabled(false);
        sequence_btn_hover.setOnClickListener(this);
        select_btn = activity.findViewById(R.id.btSelect);
        select_btn.setEnabled(false);
        select_btn.setOnClickListener(this);
        select_btn_hover = activity.findViewById(R.id.btSelect_hover);
        select_btn_hover.setEnabled(false);
        select_btn_hover.setOnClickListener(this);
        zoom_btn = activity.findViewById(R.id.btZoom);
        zoom_btn.setEnabled(false);
        zoom_btn.setOnClickListener(this);
        zoom_btn_hover = activity.findViewById(R.id.btZoom_hover);
        zoom_btn_hover.setEnabled(false);
        zoom_btn_hover.setOnClickListener(this);
        stabilizer_btn = activity.findViewById(R.id.btEstabilizar);
        stabilizer_btn.setEnabled(false);
        stabilizer_btn.setOnClickListener(this);
        stabilizer_btn_hover = activity.findViewById(R.id.btEstabilizar_hover);
        stabilizer_btn_hover.setEnabled(false);
        stabilizer_btn_hover.setOnClickListener(this);
        mask = activity.findViewById(R.id.btMask);
        mask.setEnabled(false);
        mask.setOnClickListener(this);
        mask_btn_hover = activity.findViewById(R.id.btMask_hover);
        mask_btn_hover.setEnabled(false);
        mask_btn_hover.setOnClickListener(this);
        eraser_btn = activity.findViewById(R.id.btApagarMascara);
        eraser_btn.setEnabled(false);
        eraser_btn.setOnClickListener(this);
        eraser_btn_hover = activity.findViewById(R.id.btApagarMascara_hover);
        eraser_btn_hover.setEnabled(false);
        eraser_btn_hover.setOnClickListener(this);

        // Button size scales with the screen from a 1080 by 1920 base: a 720 by 1280 screen gives
        // 110 by 88 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 166 / 1080, (
                activity.getResources().getDisplayMetrics().heightPixels * 132) / 1920);
        params.setMargins(5, 5, 5, 5);

        mask.setLayoutParams(params);
        zoom_btn.setLayoutParams(params);
        eraser_btn.setLayoutParams(params);
        motion.setLayoutParams(params);

        LinearLayout.LayoutParams indentedParams = new LinearLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 166 / 1080, (
                activity.getResources().getDisplayMetrics().heightPixels * 132) / 1920);
        // The same size, but a 15 pixel left margin sets the sequence, stabilizer and select
        // buttons apart from the others.
        indentedParams.setMargins(15, 5, 5, 5);

        sequence.setLayoutParams(indentedParams);
        stabilizer_btn.setLayoutParams(indentedParams);
        select_btn.setLayoutParams(indentedParams);

        delete_btn = activity.findViewById(R.id.btDelete);
        delete_btn.setVisibility(View.GONE);
        delete_btn.setOnClickListener(this);
        // On a 1080 by 1920 screen this is an 84 by 84 button, pinned to the bottom-right corner
        // 30 pixels in from each edge.
        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 84 / 1080, (
                activity.getResources().getDisplayMetrics().heightPixels * 84) / 1920);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteParams.rightMargin = 30;
        deleteParams.bottomMargin = 30;

        delete_btn.setLayoutParams(deleteParams);

        sizeSeekBar = activity.findViewById(R.id.seekTamanhoPincel);
        sizeSeekBar.setOnSeekBarChangeListener(new BrushSeekListener(this));
        sizeToolLayout = activity.findViewById(R.id.subToolTamMascara);
        sizeToolLayout.setVisibility(View.GONE);
        // Starts with no mask and with the mask drawn at the default alpha of 150.
        brushCache.clearBitmap();
        brushCache.setAlpha(defaultAlpha);
        pressed = false;
    }

    /**
     * The size panel and delete button are hidden and eraserActive is cleared before the switch,
     * so each case only re-shows what it needs. Ids that no case names, such as the hover twins,
     * fall to the default and set mode 0.
     */
    @Override
    public void onClick(View view)
    {
        int what = view.getId();
        sizeToolLayout.setVisibility(View.GONE);
        delete_btn.setVisibility(View.GONE);
        eraserActive = false;

        switch (what)
        {
            default:
                mode = 0;
                break;

            // Clears the selection and hides the details image before switching to stabilize mode
            // 2.
            case R.id.btEstabilizar:
                clearSelection();
                ALSHDVPR_JavaActivity.detailsImage.setVisibility(View.GONE);
                onRelease();
                mode = 2;
                toolListener.onStabilizeClicked();
                break;

            // The slider runs 0..97, mapped to radius 3..100: a brushSize of 20 is shown as
            // progress 17. setProgress does not trigger the callbacks, because the listener only
            // reacts to changes made by the user.
            case R.id.btMask:
                ALSHDVPR_JavaActivity.detailsImage.setVisibility(View.VISIBLE);
                clearSelection();
                onRelease();
                mode = 3;
                sizeToolLayout.setVisibility(View.VISIBLE);
                sizeSeekBar.setMax(97);
                sizeSeekBar.setProgress(brushSize - 3);
                toolListener.onMaskClicked();
                toolListener.onBrushChanged(getBrushSize(), createBrushIcon());
                break;

            case R.id.btApagarMascara:
            {
                ALSHDVPR_JavaActivity.detailsImage.setVisibility(View.VISIBLE);
                clearSelection();
                onRelease();
                // eraserActive is true only while the mask eraser is the active tool.
                eraserActive = true;
                mode = 6;
                sizeToolLayout.setVisibility(View.VISIBLE);
                sizeSeekBar.setMax(97);
                sizeSeekBar.setProgress(brushSize - 3);
                toolListener.onEraseClicked();
                toolListener.onBrushChanged(getBrushSize(), createBrushIcon());
            }
            break;

            // Keeps the current mode and selection; the listener decides what to delete.
            case R.id.btDelete:
                onRelease();
                toolListener.onDeleteClicked();
                break;

            case R.id.btMovimento:
                clearSelection();
                ALSHDVPR_JavaActivity.detailsImage.setVisibility(View.GONE);
                onRelease();
                mode = 1;
                toolListener.onMotionClicked();
                break;

            // The slider spans 0..216, offset by MIN_SEQUENCE_SIZE: the default of 64 is shown as
            // progress 40.
            case R.id.btMovSequence:
                clearSelection();
                onRelease();
                mode = 5;
                sizeToolLayout.setVisibility(View.VISIBLE);
                sizeSeekBar.setMax(MAX_SEQUENCE_SIZE - MIN_SEQUENCE_SIZE);
                sizeSeekBar.setProgress(sequenceSize - MIN_SEQUENCE_SIZE);
                toolListener.onSequenceClicked();
                toolListener.onSizeChanged(sequenceSize, createSequenceIcon());
                break;

            case R.id.btSelect:
                ALSHDVPR_JavaActivity.detailsImage.setVisibility(View.GONE);
                clearSelection();
                onRelease();
                mode = 4;
                toolListener.onSelectClicked();
                break;

            // Unlike the other tools, zoom keeps the current point selection.
            case R.id.btZoom:
                ALSHDVPR_JavaActivity.detailsImage.setVisibility(View.GONE);
                onRelease();
                mode = 7;
                toolListener.onZoomClicked();

        }
    }

    public interface ToolListener
    {

        public void onDeleteClicked();

        public void onEraseClicked();

        public void onMaskClicked();

        public void onMotionClicked();

        public void onSelectClicked();

        public void onSequenceClicked();

        /**
         * onStart and onStop are fired from onPress and onRelease.
         */
        public void onStart();

        public void onStop();

        public void onStabilizeClicked();

        public void onZoomClicked();

        /**
         * Receives a bitmap from the sequence button and the slider, but null when a slider drag
         * ends.
         */
        public void onSizeChanged(int size, Bitmap toolBitmap);

        public void onBrushChanged(int brushSize, Bitmap bitmap);

        public void onSizeStart(int newBrushSize);

        public void onSizeStop(int newBrushSize);

    }

    /**
     * Ignores programmatic changes (fromUser is false), so the setProgress calls in onClick send
     * no callbacks. Any mode other than 3, 5 or 6 ignores the slider.
     */
    class BrushSeekListener
            implements SeekBar.OnSeekBarChangeListener
    {

        final ALSHDVPR_Tools_control owner;

        BrushSeekListener(ALSHDVPR_Tools_control owner)
        {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            if (fromUser)
                switch (owner.mode) {
                    case 3:
                        // Progress 17 gives a radius of 20, which is sent together with a freshly
                        // drawn brush icon.
                        owner.brushSize = progress + 3;
                        owner.toolListener.onBrushChanged(owner.brushSize, owner.createBrushIcon());
                        return;

                    case 5:
                        // Progress 40 gives 24 + 40 = 64.
                        owner.sequenceSize = ALSHDVPR_Tools_control.MIN_SEQUENCE_SIZE + progress;
                        owner.toolListener.onSizeChanged(owner.sequenceSize, owner.createSequenceIcon());
                        return;

                    case 6:
                        owner.brushSize = progress + 3;
                        owner.toolListener.onBrushChanged(owner.brushSize, owner.createBrushIcon());
                }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar){
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar){
            // Sends sequenceSize with a null bitmap in every mode, including the brush modes.
            owner.toolListener.onSizeChanged(owner.sequenceSize, null);
        }
    }

    /**
     * Visitor passed to forEachPonto that clears the selected flag on every point it visits.
     */
    class DeselectAction
            implements ALSHDVPR_Anim_control.PontoVisitor
    {

        final ALSHDVPR_Tools_control owner;

        @Override
        public void visit(ALSHDVPR_Ponto ponto)
        {
            ponto.setSelected(false);
        }

        DeselectAction(ALSHDVPR_Tools_control owner)
        {
            this.owner = owner;
        }
    }

    /**
     * Holds the mask as a bitmap the size of the scaled image, with a canvas for drawing into it;
     * a null cacheBitmap means no mask exists.
     */
    private class BrushCache
    {

        public Bitmap cacheBitmap;
        /**
         * Blur radius as a fraction of the on-screen brush radius: a brush of 20 at scale 1 gets a
         * blur of 2 pixels.
         */
        private float blurRadius = 0.1F;
        private BlurMaskFilter blurFilter;
        private Canvas cacheCanvas;
        private Paint brushPaint;
        /**
         * Draws the cached mask onto overlays: red, alpha 150, blurred, and composited over what
         * is already there.
         */
        private Paint maskPaint;

        final ALSHDVPR_Tools_control owner;

        public int getMaskColor()
        {
            return maskPaint.getColor();
        }

        // Paints a brush dot into the cache and returns the part of it not already covered
        public Bitmap paintDot(float x, float y, float scale)
        {
            if (cacheBitmap == null)
            {
                cacheBitmap = Bitmap.createBitmap(ALSHDVPR_Anim_control.getScaledWidth(),
                        ALSHDVPR_Anim_control.getScaledHeight(), Bitmap.Config.ARGB_8888);
                cacheCanvas = new Canvas(cacheBitmap);
            }
            brushPaint.setMaskFilter(createBlurFilter(scale));
            Bitmap result = Bitmap.createBitmap(cacheBitmap.getWidth(),
                    cacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(result);
            // eraseDot leaves CLEAR on the shared brushPaint. Clearing the xfermode here lets the
            // first circle paint normally into the new result.
            brushPaint.setXfermode(null);
            resultCanvas.drawCircle(x, y, ALSHDVPR_Tools_control.getBrushSize() * (1.0F / scale), brushPaint);
            // DST_OUT removes the dot wherever the cache already holds mask, so the result keeps
            // only the pixels this dot newly covers.
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            resultCanvas.drawBitmap(cacheBitmap, 0.0F, 0.0F, brushPaint);
            brushPaint.setXfermode(null);
            // The cache is updated only after the result is built; drawing the dot into the cache
            // first would remove the whole dot from the result.
            cacheCanvas.drawCircle(x, y, ALSHDVPR_Tools_control.getBrushSize() * (1.0F / scale), brushPaint);
            return result;
        }

        public BlurMaskFilter createBlurFilter(float scale)
        {
            return new BlurMaskFilter(ALSHDVPR_Tools_control.getBrushSize() * (1.0F / scale) * blurRadius,
                    BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha)
        {
            maskPaint.setAlpha(alpha);
        }

        /**
         * A mutable ARGB_8888 copy is needed because cacheCanvas draws into it.
         */
        public void setBitmap(Bitmap bitmap)
        {
            cacheBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            cacheCanvas = new Canvas(cacheBitmap);
        }

        /**
         * This is the alpha used when drawMaskOn composites the cache; the stored mask pixels are
         * unaffected.
         */
        public int getAlpha()
        {
            return maskPaint.getAlpha();
        }

        // Returns the cached mask under the brush dot and clears that area from the cache
        public Bitmap eraseDot(float x, float y, float scale)
        {
            if (cacheBitmap == null)
            {
                return null;
            } else
            {
                Bitmap result = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas resultCanvas = new Canvas(result);
                brushPaint.setMaskFilter(createBlurFilter(scale));
                // An earlier eraseDot leaves CLEAR on the shared brushPaint; the dot paints plainly.
                brushPaint.setXfermode(null);
                resultCanvas.drawCircle(x, y, ALSHDVPR_Tools_control.getBrushSize() * (1.0F / scale), brushPaint);
                // DST_IN keeps only the cached mask that lies under the soft dot, which is the
                // part about to be removed.
                brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                resultCanvas.drawBitmap(cacheBitmap, 0.0F, 0.0F, brushPaint);
                // CLEAR makes the covered pixels transparent in the cache, with edges softened by
                // the blur filter.
                brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                cacheCanvas.drawCircle(x, y, ALSHDVPR_Tools_control.getBrushSize() * (1.0F / scale), brushPaint);
                return result;
            }
        }

        /**
         * baseBitmap must be mutable for the Canvas and use the same coordinates as the cache,
         * which is drawn at the origin. Nothing is drawn while no mask exists.
         */
        public void drawMaskOn(Bitmap baseBitmap)
        {
            if (cacheBitmap != null)
            {
                Canvas baseCanvas = new Canvas(baseBitmap);
                baseCanvas.drawBitmap(cacheBitmap, 0.0F, 0.0F, maskPaint);
            }
        }

        public void clearBitmap()
        {
            if (cacheBitmap != null)
            {
                cacheBitmap = null;
            }
        }

        /**
         * Both paints start with the same small blur; paintDot and eraseDot later give brushPaint
         * a filter sized to the brush.
         */
        protected BrushCache(ALSHDVPR_Tools_control owner)
        {
            brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.owner = owner;
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            maskPaint.setAntiAlias(true);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setAlpha(150);
            maskPaint.setColor(Color.RED);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            maskPaint.setMaskFilter(blurFilter);
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setFilterBitmap(true);
            brushPaint.setColor(Color.RED);
            brushPaint.setMaskFilter(blurFilter);
        }

    }
}
