/*
 * Drives the app under Robolectric to check that an image from the picker, a share intent or the
 * media gallery becomes a stored project. It also checks that the project's motion points and mask
 * stroke come back when it is reopened from home. The inherited helpers grant storage, write PNGs,
 * send touches and run queued work. GalleryStandIn replaces the media provider so that one image
 * reports an orientation and every cursor can be checked for closing. The last two tests work on
 * the database helper directly, covering how points are scaled between the photo and the 800 px
 * editor and how point identity and equality behave.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Anim_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Tools_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;

/** A picked, shared or gallery image becomes a project, which reopens with its points and mask. */
public class ProjectTest extends AppTestSupport {

    /**
     * Used only once a project exists: the start button is then expected to open the editor
     * straight away, with no picker. Idling lets the editor finish loading before it is inspected.
     */
    private ALSHDVPR_JavaActivity startEditorFromHome(MainActivity main) {
        click(main.findViewById(R.id.startBtn));
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(ALSHDVPR_JavaActivity.class.getName(), editor.getComponent().getClassName());
        ALSHDVPR_JavaActivity activity = Robolectric.buildActivity(ALSHDVPR_JavaActivity.class, editor).setup().get();
        idle();
        return activity;
    }

    @Test
    public void pickedImageBecomesProjectThatReopensWithItsPointsAndMask() throws Exception {
        grantStorage();
        installPicker();
        Uri photo = writePng("photo", 1600, 1200);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.startBtn));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // Feeds the 1600 x 1200 image back as the picker's result, after which home starts the
        // editor with it.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent started = shadowOf(main).getNextStartedActivity();
        ALSHDVPR_JavaActivity editor = Robolectric.buildActivity(ALSHDVPR_JavaActivity.class, started).setup().get();
        idle();

        ALSHDVPR_Projecto project = editor.project;
        assertTrue(editor.projectLoaded);
        // The project keeps the photo's full width, and the stored row carries the defaults of
        // 6000 ms and resolution 1080.
        assertEquals(1600, project.getWidth());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.toolBar).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.sp_ext).getVisibility());
        ALSHDVPR_DataBaseHelper db = ALSHDVPR_DataBaseHelper.getInstance(app);
        ALSHDVPR_Projecto row = db.getProjecto(project.getId());
        assertNotNull(row);
        assertEquals(6000, row.getDurationMs());
        assertEquals(1080, row.getResolution());
        // loadImage reloads the photo for a row read back from the database, after which its
        // height of 1200 is known.
        assertTrue(row.loadImage(app, db));
        assertEquals(1200, row.getHeight());

        // A motion point and a mask stroke, then back to home.
        click(editor.findViewById(R.id.btMovimento));
        // In motion mode a drag from (200, 200) to (260, 230) places one point with its arrow; in
        // mask mode a tap at (500, 300) paints a stroke.
        drag(editor, 200, 200, 260, 230);
        click(editor.findViewById(R.id.btMask));
        touch(editor, android.view.MotionEvent.ACTION_DOWN, 500, 300);
        touch(editor, android.view.MotionEvent.ACTION_UP, 500, 300);
        // Runs the queued background work so the point and stroke are stored before the editor is
        // left.
        runBackground();
        editor.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // Start now skips the picker and reopens the same project.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ALSHDVPR_JavaActivity reopened = startEditorFromHome(home);
        assertEquals(project.getId(), reopened.project.getId());
        // The reopened mesh holds exactly the one dragged point, not fixed, with its start x and
        // target y in editor coordinates, matching the drag's 200 and 230.
        List<ALSHDVPR_Ponto> pontos = reopened.animControl.delaunay.getPontos();
        assertEquals(1, pontos.size());
        ALSHDVPR_Ponto p = pontos.get(0);
        assertFalse(p.isFixed());
        assertEquals(200, p.getX(), 0.5);
        assertEquals(230, p.getTargetY(), 0.5);
        Bitmap mask = ALSHDVPR_Tools_control.getCacheBitmap();
        // The mask is 800 px wide, the editor's size for a 1600 px photo; the tapped pixel is
        // opaque and an untouched one stays transparent.
        assertEquals(800, mask.getWidth());
        assertEquals(255, Color.alpha(mask.getPixel(500, 300)));
        assertEquals(0, Color.alpha(mask.getPixel(100, 100)));
    }

    @Test
    public void sharedImageOpensEditorOnNewProject() throws Exception {
        grantStorage();
        ALSHDVPR_JavaActivity editor = shareImage(writePng("shared", 600, 900)).get();
        assertTrue(editor.projectLoaded);
        assertEquals(900, editor.project.getHeight());
        ALSHDVPR_DataBaseHelper db = ALSHDVPR_DataBaseHelper.getInstance(app);
        ALSHDVPR_Projecto row = db.getLastProjecto();
        assertEquals(editor.project.getId(), row.getId());
        assertTrue(row.loadImage(app, db));
        assertEquals(600, row.getWidth());
        Bitmap shown = editor.previewBitmap;
        // The 900 px height of the 600 x 900 image is shown at 800 px in the preview, with the
        // written image's red intact.
        assertEquals(800, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(100, 400));
    }

    /** The media provider as a gallery with image 7, turned 90 degrees; it keeps every cursor it hands out. */
    public static class GalleryStandIn extends SaveVideoTest.MediaStoreStandIn {
        File image;
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{90});
            }
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void galleryImageIsTurnedByItsOrientationAndItsQueriesAreClosed() throws Exception {
        grantStorage();
        GalleryStandIn gallery = Robolectric.buildContentProvider(GalleryStandIn.class).create(MediaStore.AUTHORITY).get();
        gallery.image = new File(writePng("turned", 160, 120).getPath());
        ALSHDVPR_JavaActivity editor = shareImage(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)).get();
        // Turned by 90 degrees, the 160 x 120 file becomes a 120 x 160 project.
        assertEquals(120, editor.project.getWidth());
        assertEquals(160, editor.project.getHeight());
        // A gallery with no images has no latest one.
        assertNull(ALSHDVPR_Utils.getLatestImagePath(app, null));
        // Two queries are counted in all, across opening image 7 and the latest-image lookup, and
        // every cursor handed out must have been closed.
        assertEquals(2, gallery.cursors.size());
        for (Cursor cursor : gallery.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void galleryButtonOpensAnotherImageAsNewProject() throws Exception {
        grantStorage();
        installPicker();
        ALSHDVPR_JavaActivity editor = shareImage(writePng("first", 800, 600)).get();
        long first = editor.project.getId();
        click(editor.findViewById(R.id.chooseimg));
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        // The gallery button starts the picker with request code 1, and its result replaces the
        // open project with a new one of the 400 px wide image.
        assertEquals(1, picker.requestCode);
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(writePng("second", 400, 800)));
        idle();
        assertNotEquals(first, editor.project.getId());
        assertEquals(400, editor.project.getWidth());
        // The cached mask of the first project is reset to null for the new one.
        assertNull(ALSHDVPR_Tools_control.getCacheBitmap());
    }

    /**
     * Inserts a project with a blank bitmap of the given size so that it has an id under which
     * point rows can be stored.
     */
    private static ALSHDVPR_Projecto storedProject(ALSHDVPR_DataBaseHelper db, int width, int height) {
        ALSHDVPR_Projecto project = new ALSHDVPR_Projecto("p",
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), Uri.parse("/none.png"));
        project.insert(db);
        return project;
    }

    @Test
    public void pointsAreStoredAtThePhotoScaleAndReadBackAtTheEditorScale() {
        ALSHDVPR_DataBaseHelper db = ALSHDVPR_DataBaseHelper.getInstance(app);
        // A 1600 px wide photo against the editor's 800 px gives a storage factor of 2.
        ALSHDVPR_Projecto project = storedProject(db, 1600, 1000);
        ALSHDVPR_Ponto moving = new ALSHDVPR_Ponto(100, 50, false);
        moving.moveTo(150, 70);
        project.addPonto(db, moving);
        project.addPonto(db, new ALSHDVPR_Ponto(300, 200, true));
        // The second move is made after the point is added, so only updatePonto carries the target
        // (160, 80) into the row.
        moving.moveTo(160, 80);
        project.updatePonto(db, moving);

        ALSHDVPR_Projecto stored = db.getProjecto(project.getId());
        assertEquals(2, stored.getPontos().size());
        ALSHDVPR_Ponto row = stored.getPontos().get(0);
        // Stored at photo scale: x 100 becomes 200 and target x 160 becomes 320.
        assertEquals(200, row.getX(), 0);
        assertEquals(320, row.getTargetX(), 0);
        assertTrue(stored.getPontos().get(1).isFixed());

        // The animation reads them back at the editor's 800 px.
        ALSHDVPR_Anim_control anim = ALSHDVPR_Anim_control.getOrCreate(project);
        // The first point read back equals the in-memory one, and its target x is back at the
        // editor's 160.
        assertEquals(moving, anim.delaunay.getPontos().get(0));
        assertEquals(160, anim.delaunay.getPontos().get(0).getTargetX(), 0.001);

        // Deleting the moving point removes it both from the database and from the project's own
        // list, leaving the anchor in each.
        project.deletePontos(db, java.util.Collections.singletonList(moving));
        assertEquals(1, db.getProjecto(project.getId()).getPontos().size());
        assertEquals(1, project.getPontos().size());
    }

    @Test
    public void scaledCopyKeepsIdAndFlagsAndEqualityIsOnPosition() {
        ALSHDVPR_DataBaseHelper db = ALSHDVPR_DataBaseHelper.getInstance(app);
        // An 800 x 800 photo makes the storage factor 1.
        ALSHDVPR_Projecto project = storedProject(db, 800, 800);
        ALSHDVPR_Ponto anchor = new ALSHDVPR_Ponto(10, 20, true);
        anchor.setSelected(true);
        project.addPonto(db, anchor);

        // scaled(2) doubles the position, so x 10 becomes 20, and it keeps the fixed and selected
        // flags.
        ALSHDVPR_Ponto copy = anchor.scaled(2);
        assertTrue(copy.isFixed());
        assertTrue(copy.isSelected());
        assertEquals(20, copy.getX(), 0);
        // The copy still names the same row: deleting it deletes the anchor.
        project.deletePontos(db, java.util.Collections.singletonList(copy));
        assertTrue(db.getProjecto(project.getId()).getPontos().isEmpty());

        ALSHDVPR_Ponto moved = new ALSHDVPR_Ponto(10, 20, false);
        moved.moveTo(90, 90);
        // The two points are equal despite differing in their fixed flag and their target, because
        // equality and hashCode depend only on the start position; a start y of 21 instead of 20
        // already breaks equality.
        assertEquals(anchor, moved);
        assertEquals(anchor.hashCode(), moved.hashCode());
        assertNotEquals(anchor, new ALSHDVPR_Ponto(10, 21, true));
    }
}
