/*
 * Drives the animated preview of one project through a single shared instance. That instance holds
 * an image scaled to 800 pixels, a triangulation of the project's points over it, and a
 * CountDownTimer that renders frames. getOrCreate must run first, since render and startAnimation
 * read scaledBitmap and delaunay. Editing calls add, remove and query points through the mesh,
 * render draws the editing view, and startAnimation loops, restarting itself on finish and pushing
 * each frame to the FrameListener.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;

import java.util.LinkedList;
import java.util.List;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Delaunay.ALSHDVPR_Delaunay;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_TriBitmap;

public class ALSHDVPR_Anim_control {

    public interface PontoVisitor {
        void visit(ALSHDVPR_Ponto vertice);
    }

    public static ALSHDVPR_Anim_control getInstance() {
        return instance;
    }

    /**
     * The first call builds the instance; later calls reuse it and load the new project, so
     * frameControl, the listener and duration carry over.
     */
    public static ALSHDVPR_Anim_control getOrCreate(ALSHDVPR_Projecto projecto) {
        if(instance  == null) {
            instance = new ALSHDVPR_Anim_control(projecto);
        }else{
            instance.setProjecto(projecto);
        }
        return instance;
    }

    private void setProjecto(ALSHDVPR_Projecto projecto) {
        this.project = projecto;

        // Scales so the longer side becomes 800 pixels with the aspect ratio kept: a 1600x1200
        // image gives f = 0.5 and an 800x600 bitmap. Smaller images are enlarged the same way.
        float width = projecto.getBitmap().getWidth();
        float height = projecto.getBitmap().getHeight();
        float f;
        if (width > height) {
            f = 800.0f / width;
        } else {
            f = 800.0f / height;
        }
        scaledBitmap = Bitmap.createScaledBitmap(projecto.getBitmap(), Math.round(width * f), Math.round(f * height), true);

        // The old mesh's caches are released before a new mesh replaces it.
        if (this.delaunay != null) {
            this.delaunay.recycle();
        }

        this.delaunay = new ALSHDVPR_Delaunay(scaledBitmap);

        // Each point is inserted after scaling by 1 / getScale().
        for (ALSHDVPR_Ponto vertice : projecto.getPontos()) {
            delaunay.insertPonto(vertice.scaled(1.0f / projecto.getScale()));
        }
    }

    private ALSHDVPR_Anim_control(ALSHDVPR_Projecto projecto) {
        setProjecto(projecto);
        frameControl = ALSHDVPR_Frame_control.getInstance();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Both static size getters read the current instance, so getOrCreate must have run.
     */
    public static int getScaledWidth() {
        return getInstance().scaledBitmap.getWidth();
    }

    public static int getScaledHeight() {
        return getInstance().scaledBitmap.getHeight();
    }

    /**
     * Draws on a fresh copy so scaledBitmap stays unmarked. Positions advance first, then optional
     * outlines, movement marks for non-fixed points and each point, with the highlighted point
     * drawn last so it sits on top.
     */
    public Bitmap render(boolean showVertices, float scale) {
        Bitmap renderedBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);

        delaunay.updatePontos();
        canvas = new Canvas(renderedBitmap);

        if (showVertices) {
            for (ALSHDVPR_TriBitmap t : delaunay.getTriangles()) {
                t.drawOutline(canvas, scale);
            }
        }

        for (ALSHDVPR_Ponto p : delaunay.getPontos()) {
            if (!p.isFixed()) {
                p.drawMovement(canvas, 255, scale);
            }
            p.draw(canvas, 255, scale);
        }

        if (highlightPonto != null) {
            highlightPonto.draw(canvas, 255, scale);
        }
        return renderedBitmap;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void stop(Context context) {
        if (timer != null) {
            timer.cancel();
        }
        delaunay.recycle();
    }

    public void removePontos(List<ALSHDVPR_Ponto> vertices) {
        delaunay.removePontos(vertices);
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void forEachPonto(PontoVisitor visitor) {
        for (ALSHDVPR_Ponto p : delaunay.getPontos()) {
            visitor.visit(p);
        }
    }

    public boolean containsPonto(ALSHDVPR_Ponto vertice) {
        for (ALSHDVPR_Ponto p : delaunay.getPontos()) {
            if (p.equals(vertice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any running timer is cancelled first so only one loop runs. Two bitmaps are then built. One
     * is the texture, cut out with the cached tool bitmap, rendered through the mesh with the mask
     * drawn over it; it becomes overlayBitmap. The other is a copy of the plain scaled image that
     * every tick draws onto.
     */
    public void startAnimation() {
        if (timer != null) {
            timer.cancel();
        }

        Bitmap textura = ALSHDVPR_Utils.cutOutBitmap(scaledBitmap, ALSHDVPR_Tools_control.getCacheBitmap(), Bitmap.Config.ARGB_8888);

        delaunay.setBitmap(textura);

        final Bitmap.Config type = Bitmap.Config.ARGB_8888;

        Bitmap fase1 = delaunay.render(Bitmap.Config.ARGB_8888);

        Bitmap mask = ALSHDVPR_Utils.applyMask(scaledBitmap, ALSHDVPR_Tools_control.getCacheBitmap(), Bitmap.Config.ARGB_4444);

        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        fase1 = Bitmap.createBitmap(fase1);
        Canvas canvas = new Canvas(fase1);
        canvas.drawBitmap(mask, 0, 0, paint);

        overlayBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), type);
        canvas = new Canvas(overlayBitmap);
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);

        Paint fadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        fadePaint.setFilterBitmap(true);
        fadePaint.setAntiAlias(true);
        fadePaint.setDither(true);

        final Canvas frameCanvas = canvas;
        // frameBitmap is the bitmap every tick draws into and hands to the listener. The
        // overlayBitmap field then switches to the static composite.
        final Bitmap frameBitmap = overlayBitmap;
        overlayBitmap = fase1;

        // Two frames half a cycle apart are cross-faded, then the static overlay is drawn on top
        this.timer = new CountDownTimer(duration, 33L) {
            // Restarting from the top makes the animation loop until stop cancels the timer.
            public void onFinish() {
                startAnimation();
            }

            public void onTick(long millisUntilFinished) {
                float t1 = duration - millisUntilFinished;

                Bitmap fase1 = frameControl.renderFrame(delaunay, duration, 30.0F, t1, type);

                float deltaTempo;
                // The second phase runs half a cycle ahead, wrapping at duration: with duration
                // 10000 and t1 = 7000, deltaTempo is 12000 % 10000 = 2000.
                deltaTempo = t1 + (duration / 2.0F);
                deltaTempo %= duration;

                Bitmap fase2 = frameControl.renderFrame(delaunay, duration, 30.0F,  deltaTempo, type);

                int alpha = frameControl.computeAlpha(duration, t1);
                fadePaint.setAlpha(alpha);
                frameCanvas.drawBitmap(fase1, 0, 0, fadePaint);

                alpha = frameControl.computeAlpha(duration, deltaTempo);
                fadePaint.setAlpha(alpha);
                frameCanvas.drawBitmap(fase2, 0, 0, fadePaint);

                frameCanvas.drawBitmap(overlayBitmap, 0, 0, paint);
                // The same frameBitmap object is passed on every tick and redrawn in place.
                if (frameListener != null) {
                    frameListener.onFrame(frameBitmap);
                }
            }
        };
        timer.start();
    }

    public void setHighlightPonto(ALSHDVPR_Ponto highlightVertice) {
        this.highlightPonto = highlightVertice;
    }

    public void addPonto(ALSHDVPR_Ponto p) {
        delaunay.insertPonto(p);
    }

    public List<ALSHDVPR_Ponto> getSelectedPontos() {
        List<ALSHDVPR_Ponto> modifiedVertices = new LinkedList<ALSHDVPR_Ponto>();
        for (ALSHDVPR_Ponto p : delaunay.getPontos()) {
            if (p.isSelected()) {
                modifiedVertices.add(p);
            }
        }
        return modifiedVertices;
    }

    public boolean hasSelectedPonto() {
        for (ALSHDVPR_Ponto p : delaunay.getPontos()) {
            if (p.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void removeSelectedPontos() {
        removePontos(getSelectedPontos());
    }

    public ALSHDVPR_Frame_control frameControl;
    private static ALSHDVPR_Anim_control instance;
    private Bitmap scaledBitmap;
    public ALSHDVPR_Projecto project;
    public FrameListener frameListener = null;
    public ALSHDVPR_Delaunay delaunay;
    private Paint paint;
    private Canvas canvas;
    private CountDownTimer timer;
    /**
     * Length of one cycle in milliseconds; each timer takes its count-down length from it when
     * created.
     */
    public int duration = 10000;
    Bitmap overlayBitmap;
    private ALSHDVPR_Ponto highlightPonto;

    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }

}
