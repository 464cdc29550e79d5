/*
 * Loads a 1600 x 1200 two-colour PNG into the editor, then drives each tool through the editor's
 * own click, touch and seek-bar listeners. Each test checks the points the editor holds, the
 * points and mask stored in the database, and pixels of the shown bitmaps. The editor works on the
 * photo scaled to 800 x 600, and stored values are twice the editor's coordinates.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Tools_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;

/** Each editor tool through the activity's own listeners, on a loaded 800 x 600 photo. */
public class EditorToolsTest extends AppTestSupport {
    private ALSHDVPR_JavaActivity editor;
    private ALSHDVPR_DataBaseHelper db;

    @Before
    public void openEditor() throws Exception {
        grantStorage();
        // The longer side is 1600, and 1600 / 800 gives a scale of 2 between editor and photo
        // coordinates.
        editor = shareImage(writePng("photo", 1600, 1200)).get();
        // resetApp clears the helper's static instance before each test, so this is a new helper
        // for this test's application.
        db = ALSHDVPR_DataBaseHelper.getInstance(app);
    }

    private List<ALSHDVPR_Ponto> pontos() {
        // The points at editor scale, as the mesh holds them.
        return editor.animControl.delaunay.getPontos();
    }

    private ALSHDVPR_Projecto stored() {
        // Reads the project back by id, so asserts see what was written to the database, at photo
        // scale.
        return db.getProjecto(editor.project.getId());
    }

    private void slide(int seekBarId, int progress) {
        SeekBar seekBar = editor.findViewById(seekBarId);
        // Calls the listener directly with fromUser true. The bar's own progress is not set here.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        idle();
    }

    @Test
    public void motionDragAddsPointWithItsArrow() {
        click(editor.findViewById(R.id.btMovimento));
        drag(editor, 300, 200, 360, 240);
        assertEquals(1, pontos().size());
        ALSHDVPR_Ponto p = pontos().get(0);
        assertFalse(p.isFixed());
        assertEquals(300, p.getX(), 0.5);
        assertEquals(360, p.getTargetX(), 0.5);
        ALSHDVPR_Ponto row = stored().getPontos().get(0);
        // 300 x 2 = 600 on the photo; the target's y, 240 x 2 = 480.
        assertEquals(600, row.getX(), 1);
        assertEquals(480, row.getTargetY(), 1);
        // The arrow is drawn over the photo (blue on the right half, red on the left).
        assertNotEquals(Color.RED, editor.previewBitmap.getPixel(330, 220));
    }

    @Test
    public void sequenceDragLaysChainSpacedBySequenceSize() {
        click(editor.findViewById(R.id.btMovSequence));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.subToolTamMascara).getVisibility());
        // The test expects progress 76 to give a spacing of 100 px between chained points.
        slide(R.id.seekTamanhoPincel, 76);
        assertEquals(100, editor.toolsControl.getSequenceSize());
        // Moving the slider must put a bitmap in the static details image.
        assertNotNull(((BitmapDrawable) ALSHDVPR_JavaActivity.detailsImage.getDrawable()).getBitmap());

        touch(editor, MotionEvent.ACTION_DOWN, 100, 300);
        // Moves in 20 px steps from 120 to 480 along y = 300.
        for (int x = 120; x <= 480; x += 20) {
            touch(editor, MotionEvent.ACTION_MOVE, x, 300);
        }
        touch(editor, MotionEvent.ACTION_UP, 480, 300);
        // A new point each time the finger is 100 px from the last one: at 100, 200, 300 and 400.
        assertEquals(4, pontos().size());
        for (int i = 0; i < 4; i++) {
            ALSHDVPR_Ponto p = pontos().get(i);
            assertEquals(100 + 100 * i, p.getX(), 0.5);
            // Each point's target is the next point's position (200, 300, 400), and the last one's
            // target is the release at 480.
            assertEquals(i < 3 ? 200 + 100 * i : 480, p.getTargetX(), 0.5);
        }
        assertEquals(4, stored().getPontos().size());
    }

    @Test
    public void stabilizeTapAddsFixedPointWhileMagnifierFollows() {
        click(editor.findViewById(R.id.btEstabilizar));
        View lupa = editor.findViewById(R.id.imageZoom);
        // The magnifier shows on press and stays while moving. The fixed point is added only on
        // release, once.
        touch(editor, MotionEvent.ACTION_DOWN, 250, 250);
        assertEquals(View.VISIBLE, lupa.getVisibility());
        touch(editor, MotionEvent.ACTION_MOVE, 260, 255);
        assertEquals(View.VISIBLE, lupa.getVisibility());
        touch(editor, MotionEvent.ACTION_UP, 260, 255);
        assertEquals(View.GONE, lupa.getVisibility());
        assertEquals(1, pontos().size());
        assertTrue(pontos().get(0).isFixed());
        // The fixed flag must survive the round trip through the fixo column.
        assertTrue(stored().getPontos().get(0).isFixed());
    }

    @Test
    public void maskBrushPaintsAndEraserClearsTheStillArea() {
        click(editor.findViewById(R.id.btMask));
        // Progress 27 is expected to give a brush size of 30.
        slide(R.id.seekTamanhoPincel, 27);
        assertEquals(30, ALSHDVPR_Tools_control.getBrushSize());
        drag(editor, 500, 100, 600, 100);
        Bitmap mask = ALSHDVPR_Tools_control.getCacheBitmap();
        // The cache bitmap is the mask at editor scale. The stroke runs along y = 100, and y =
        // 160, 60 px below, is outside it.
        assertEquals(255, Color.alpha(mask.getPixel(550, 100)));
        assertEquals(0, Color.alpha(mask.getPixel(550, 160)));
        // The mask shows red over the photo's blue half, and is saved at the photo's size.
        assertEquals(Color.BLUE, editor.previewBitmap.getPixel(550, 160));
        assertNotEquals(Color.BLUE, editor.previewBitmap.getPixel(550, 100));
        // The mask is saved by background work, so it must run before the stored copy is read.
        // Editor (550, 100) becomes photo (1100, 200).
        runBackground();
        Bitmap saved = stored().getMask();
        assertEquals(1600, saved.getWidth());
        assertEquals(255, Color.alpha(saved.getPixel(1100, 200)));

        click(editor.findViewById(R.id.btApagarMascara));
        // Each eraser dab hands back the part of the mask it lifts, the second one too.
        editor.toolsControl.previewErase(520, 100, 1f);
        // The dab at 580 overlaps the painted stroke that the dab at 520 left in place, so it must
        // hand back opaque pixels.
        assertEquals(255, Color.alpha(editor.toolsControl.previewErase(580, 100, 1f).getPixel(580, 100)));
        drag(editor, 500, 100, 600, 100);
        // Dragging the eraser over the same stroke clears it, and after the background save the
        // stored mask is clear too.
        assertEquals(0, Color.alpha(ALSHDVPR_Tools_control.getCacheBitmap().getPixel(550, 100)));
        runBackground();
        assertEquals(0, Color.alpha(stored().getMask().getPixel(1100, 200)));
    }

    @Test
    public void selectRectangleOrTapThenDeleteRemovesPoints() {
        click(editor.findViewById(R.id.btEstabilizar));
        // Three fixed points at x = 200, 300 and 400 on y = 300.
        for (int x = 200; x <= 400; x += 100) {
            touch(editor, MotionEvent.ACTION_DOWN, x, 300);
            touch(editor, MotionEvent.ACTION_UP, x, 300);
        }
        click(editor.findViewById(R.id.btSelect));
        // The rectangle spans x 150 to 320 and y 250 to 350: it holds the first two points, not
        // the one at 400.
        drag(editor, 150, 250, 320, 350);
        assertTrue(pontos().get(0).isSelected() && pontos().get(1).isSelected());
        assertFalse(pontos().get(2).isSelected());
        View delete = editor.findViewById(R.id.btDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // A tap selects only the point near it.
        touch(editor, MotionEvent.ACTION_DOWN, 405, 302);
        // The tap is about 5.4 px from (400, 300) (hypot of 5 and 2). It replaces the rectangle's
        // selection with that point alone.
        touch(editor, MotionEvent.ACTION_UP, 405, 302);
        assertFalse(pontos().get(0).isSelected());
        assertTrue(pontos().get(2).isSelected());

        // Delete removes the selected point from the mesh and the database, and hides the button
        // once nothing is selected.
        click(delete);
        assertEquals(2, pontos().size());
        assertEquals(200, pontos().get(0).getX(), 0.5);
        assertEquals(2, stored().getPontos().size());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void zoomPinchScalesAndPanMovesTheImage() {
        click(editor.findViewById(R.id.btZoom));
        View.OnTouchListener zoom = shadowOf(editor.zoomImageView).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        float cx = editor.zoomImageView.getWidth() / 2f, cy = editor.zoomImageView.getHeight() / 2f;
        // One finger down at the centre, then a second one 180 px apart. The moves widen the
        // spread in 20 px steps to 280 px, about 1.56 times, and the check only needs more than
        // 1.2.
        pinch(zoom, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0);
        // The action carries the pointer index 1 in its index bits, so the second finger is the
        // one going down.
        pinch(zoom, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 180);
        for (int i = 1; i <= 5; i++) {
            pinch(zoom, t + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, 180 + 20 * i);
        }
        pinch(zoom, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 280);
        pinch(zoom, t + 140, MotionEvent.ACTION_UP, 1, cx, cy, 0);
        assertTrue(editor.zoomImageView.getZoomScale() > 1.2f);

        // Index 2 of the matrix values is the x translation.
        float[] before = new float[9];
        editor.zoomImageView.getImageMatrix().getValues(before);
        pinch(zoom, t + 200, MotionEvent.ACTION_DOWN, 1, cx, cy, 0);
        // A single finger moving 30 px left must pan the image by exactly -30 on x.
        pinch(zoom, t + 220, MotionEvent.ACTION_MOVE, 1, cx - 30, cy, 0);
        float[] after = new float[9];
        editor.zoomImageView.getImageMatrix().getValues(after);
        assertEquals(before[2] - 30, after[2], 0.5);
    }

    /** One or two fingers, the second spread from the first by spread px on x. */
    private void pinch(View.OnTouchListener zoom, long time, int action, int fingers, float x, float y, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits spread / 2 left of (x, y) and finger 1 spread / 2 right of it. With
            // one finger and a spread of 0 it is at x.
            coords[i].x = x + (i == 0 ? -spread / 2 : spread / 2);
            coords[i].y = y;
        }
        MotionEvent event = MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        zoom.onTouch(editor.zoomImageView, event);
        event.recycle();
    }

    private int shownPixel(int x, int y) {
        // The zoom view's current drawable, which play swaps for each new frame.
        return ((BitmapDrawable) editor.zoomImageView.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void playLoopsTheAnimationWhereArrowsPointAndNotUnderTheMask() {
        // Arrow along y = 340 from 380 to 460, with a mask dot at (420, 320).
        addArrowAndMask(editor);

        click(editor.findViewById(R.id.play));
        assertTrue(editor.toolsControl.isPressed());
        Set<Integer> moving = new HashSet<>();
        // Six 500 ms steps give 3 s of looper time. (420, 360) is in the arrow's area and must
        // change. (420, 320) is under the mask on the photo's blue half and must stay blue.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            moving.add(shownPixel(420, 360));
            assertEquals(Color.BLUE, shownPixel(420, 320));
        }
        assertTrue("frames change where the arrow points", moving.size() > 1);

        click(editor.findViewById(R.id.play));
        assertFalse(editor.toolsControl.isPressed());
        // After stopping, the same bitmap object must still be shown a second later, so no more
        // frames are posted.
        Bitmap still = ((BitmapDrawable) editor.zoomImageView.getDrawable()).getBitmap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(still == ((BitmapDrawable) editor.zoomImageView.getDrawable()).getBitmap());

        // The menu's preview item toggles the same way.
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        assertTrue(editor.toolsControl.isPressed());
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        assertFalse(editor.toolsControl.isPressed());
    }
}
