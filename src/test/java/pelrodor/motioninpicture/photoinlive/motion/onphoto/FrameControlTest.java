/*
 * Checks two rules of the shared frame controller. renderFrame warps a Delaunay mesh of a
 * two-colour photo so that a motion point's triangles follow its arrow while an anchor's stay put.
 * computeAlpha raises a blending weight to full at mid-loop and lowers it again by the loop's end.
 * meshWith builds a fresh photo and mesh on each call, so every case starts from an unmoved point.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Delaunay.ALSHDVPR_Delaunay;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Frame_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;

/** The frame rules the preview and the video rest on. */
public class FrameControlTest extends AppTestSupport {
    /**
     * getInstance hands both tests the same controller object.
     */
    private final ALSHDVPR_Frame_control frames = ALSHDVPR_Frame_control.getInstance();

    /** A 200 x 150 mesh, red left of x = 100 and blue right of it, with one point at (100, 70). */
    private ALSHDVPR_Delaunay meshWith(ALSHDVPR_Ponto point) {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The rectangle covers x 100 to 200, so the red from drawColor is left only on the left
        // half, and the colour boundary sits exactly at the point's x.
        canvas.drawRect(100, 0, 200, 150, blue);
        ALSHDVPR_Delaunay delaunay = new ALSHDVPR_Delaunay(photo);
        delaunay.insertPonto(point);
        return delaunay;
    }

    @Test
    public void renderFrameMovesTrianglesOfMotionPointsAndNotOfAnchors() {
        // The point starts at (100, 70) and targets (140, 70); at 500 of 1000 ms it is asserted to
        // sit halfway, at x 120.
        ALSHDVPR_Ponto motion = new ALSHDVPR_Ponto(100, 70, 140, 70);
        ALSHDVPR_Delaunay moving = meshWith(motion);
        Bitmap start = frames.renderFrame(moving, 1000, 30, 0, Bitmap.Config.ARGB_8888);
        // At time 0 nothing has moved, so x 120 is still on the blue side of the boundary at 100.
        assertEquals(Color.BLUE, start.getPixel(120, 70));
        Bitmap half = frames.renderFrame(moving, 1000, 30, 500, Bitmap.Config.ARGB_8888);
        assertEquals(120, motion.getScaledX(), 0.001);
        assertEquals(200, half.getWidth());
        // The red half has been pulled right along the arrow.
        assertEquals(Color.RED, half.getPixel(110, 70));
        assertEquals(Color.BLUE, half.getPixel(160, 70));

        // With true the point is a fixed anchor, and at the same 500 ms its scaled x stays 100, so
        // the colours on either side of x 100 are unchanged.
        ALSHDVPR_Ponto anchor = new ALSHDVPR_Ponto(100, 70, true);
        ALSHDVPR_Delaunay still = meshWith(anchor);
        Bitmap frame = frames.renderFrame(still, 1000, 30, 500, Bitmap.Config.ARGB_8888);
        assertEquals(100, anchor.getScaledX(), 0);
        assertEquals(Color.BLUE, frame.getPixel(110, 70));
        assertEquals(Color.RED, frame.getPixel(90, 70));
    }

    @Test
    public void alphaFadesInToTheMiddleOfTheLoopAndOutToItsEnd() {
        // Over a 6000 ms loop the weight is 0 at 0 and at 6000, 255 at 3000 and about 128 at 1500
        // and 4500, with the quarter points allowed a rounding error of 1.
        assertEquals(0, frames.computeAlpha(6000, 0));
        assertEquals(128, frames.computeAlpha(6000, 1500), 1);
        assertEquals(255, frames.computeAlpha(6000, 3000));
        assertEquals(128, frames.computeAlpha(6000, 4500), 1);
        assertEquals(0, frames.computeAlpha(6000, 6000));
        // Two phases half a loop apart always add up to a full weight.
        for (int t = 0; t <= 3000; t += 250) {
            int sum = frames.computeAlpha(6000, t) + frames.computeAlpha(6000, t + 3000);
            // For example, t = 1500 pairs with t = 4500, about 128 each, and the tolerance of 1
            // absorbs the rounding of the two halves.
            assertTrue(Math.abs(sum - 255) <= 1);
        }
    }
}
