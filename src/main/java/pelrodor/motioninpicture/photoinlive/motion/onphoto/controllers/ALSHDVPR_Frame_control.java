package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Delaunay.ALSHDVPR_Delaunay;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_TriBitmap;

/**
 * Process-wide single instance. Draws one frame of the loop for the editor's preview and for the
 * video.
 */
public class ALSHDVPR_Frame_control {
    private static ALSHDVPR_Frame_control instance;

    public static synchronized ALSHDVPR_Frame_control getInstance() {
        if (instance == null) {
            instance = new ALSHDVPR_Frame_control();
        }
        return instance;
    }

    /**
     * Moves every point that is not fixed along its arrow, from its own position toward its target
     * by timeMs / durationMs, and draws the texture of every triangle on a new bitmap of the mesh's
     * bitmap size. Fixed points stay where they are.
     */
    public Bitmap renderFrame(ALSHDVPR_Delaunay delaunay, int durationMs, float fps, float timeMs, Bitmap.Config config) {
        float progress = timeMs / durationMs;
        for (ALSHDVPR_Ponto p : delaunay.getPontos()) {
            if (p.isFixed()) {
                p.setPosition(p.getX(), p.getY());
            } else {
                p.setPosition(p.getX() + (p.getTargetX() - p.getX()) * progress,
                        p.getY() + (p.getTargetY() - p.getY()) * progress);
            }
        }
        Bitmap frame = Bitmap.createBitmap(delaunay.getBitmap().getWidth(), delaunay.getBitmap().getHeight(), config);
        Canvas canvas = new Canvas(frame);
        for (ALSHDVPR_TriBitmap triangle : delaunay.getTriangles()) {
            triangle.drawTexture(canvas, config);
        }
        return frame;
    }

    /**
     * The cross-fade weight: 0 at the loop's start and end, 255 at its middle.
     */
    public int computeAlpha(int durationMs, float timeMs) {
        float half = durationMs / 2.0f;
        return Math.round(255 * (1 - Math.abs(timeMs - half) / half));
    }
}
