package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Save;

/** The save screen, the video it writes, and the player. */
public class SaveVideoTest extends AppTestSupport {

    /**
     * Set by openSaveScreen or directly by a test; saveScreen needs it to reach the save button.
     */
    private ALSHDVPR_JavaActivity editor;

    /**
     * Stands in for a device's media provider with legacy storage, which registers a file by its
     * path; Robolectric's own refuses any _data value.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Holds the values of the most recent insert, and stays null until an insert arrives.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 1 whatever its values, so registering a video always looks
            // successful.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ALSHDVPR_SaveActivity openSaveScreen(int width, int height) throws Exception {
        grantStorage();
        // The width goes into the file name, so two screens opened in one test write distinct
        // images.
        editor = shareImage(writePng("photo" + width, width, height)).get();
        return saveScreen();
    }

    private ALSHDVPR_SaveActivity saveScreen() {
        click(editor.findViewById(R.id.save));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ALSHDVPR_SaveActivity save = Robolectric.buildActivity(ALSHDVPR_SaveActivity.class, intent).setup().get();
        idle();
        return save;
    }

    private static String label(ALSHDVPR_SaveActivity save) {
        return ((TextView) save.findViewById(R.id.txResolucaoSave)).getText().toString();
    }

    private static int luma(Picture picture, int x, int y) {
        // Reads plane 0, the luma plane, row by row at the picture's full width; JCodec keeps
        // 8-bit samples shifted down by 128, so adding 128 restores 0 to 255.
        return picture.getPlaneData(0)[y * picture.getWidth() + x] + 128;
    }

    @Test
    public void saveRendersTheLoopToMp4AndOpensThePlayer() throws Exception {
        ALSHDVPR_SaveActivity save = openSaveScreen(800, 600);
        // The first screen is closed and the arrow and mask are added before a new save screen is
        // opened, so the save sees them.
        save.finish();
        addArrowAndMask(editor);
        save = saveScreen();

        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        save.resolutionSeekBar.setProgress(0);
        // Progress 0 gives 600 on the longer side, so the 800 x 600 photo is saved at 600 x 450,
        // three quarters of the editor size.
        assertEquals("600x450", label(save));
        click(save.findViewById(R.id.btSalvar));
        runBackground();

        Intent player = shadowOf(save).getNextStartedActivity();
        assertEquals(ALSHDVPR_PreviewPlayerActivity.class.getName(), player.getComponent().getClassName());
        // After a save the screen finishes itself and hands the file's path to the player as the
        // videourl extra.
        assertTrue(save.isFinishing());
        File video = new File(player.getStringExtra("videourl"));
        assertTrue(video.getName().matches("Motion_\\d{8}_\\d{9}\\.mp4"));
        assertEquals(video.getAbsolutePath(), mediaStore.inserted.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", mediaStore.inserted.getAsString(MediaStore.Video.Media.MIME_TYPE));

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        assertEquals(180, grab.getVideoTrack().getMeta().getTotalFrames());
        int minMoving = 255, maxMoving = 0, minStill = 255, maxStill = 0;
        // Samples every 15th of the 180 frames, 12 in all, recording the range of luma at the
        // moving spot and at the masked spot.
        for (int i = 0; i < 180; i += 15) {
            grab.seekToFramePrecise(i);
            Picture frame = grab.getNativeFrame();
            assertEquals(600, frame.getCroppedWidth());
            assertEquals(450, frame.getCroppedHeight());
            // Video pixels are 3/4 of the editor's: the moving spot (420, 360), the masked (420, 320).
            int moving = luma(frame, 315, 270), still = luma(frame, 315, 240);
            minMoving = Math.min(minMoving, moving);
            maxMoving = Math.max(maxMoving, moving);
            minStill = Math.min(minStill, still);
            maxStill = Math.max(maxStill, still);
        }
        // A spread above 20 luma levels counts as motion, while under the mask the spread must
        // stay below 8.
        assertTrue("the picture moves where the arrow points", maxMoving - minMoving > 20);
        assertTrue("and stays still under the mask", maxStill - minStill < 8);

        VideoView view = Robolectric.buildActivity(ALSHDVPR_PreviewPlayerActivity.class, player).setup().get()
                .findViewById(R.id.videoView);
        assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());

        // Saving again at once writes a second video beside the first.
        save = saveScreen();
        click(save.findViewById(R.id.btSalvar));
        runBackground();
        File second = new File(shadowOf(save).getNextStartedActivity().getStringExtra("videourl"));
        assertNotEquals(video, second);
        assertTrue(video.exists() && second.exists());
    }

    @Test
    public void saveTaskDrawsTheLogoBandAndRendersWithoutALogo() throws Exception {
        grantStorage();
        editor = shareImage(writePng("photo", 800, 600)).get();
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        File withLogo = new File(app.getCacheDir(), "logo.mp4"), plain = new File(app.getCacheDir(), "plain.mp4");
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The first run passes a path and a 40 x 40 logo bitmap, the second only a path; a 100 ms
        // duration and a 200 px maximum size keep each render small.
        for (Object[] args : new Object[][]{{withLogo.getPath(), logo}, {plain.getPath()}}) {
            ALSHDVPR_Save task = new ALSHDVPR_Save(editor, editor.project);
            task.setDurationMs(100);
            task.setMaxSize(200);
            task.execute(args);
            runBackground();
        }
        // Left of the 80 px logo the band is its gradient's white end, over the photo's red.
        Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(withLogo)).getNativeFrame();
        // Luma above 150 is far brighter than the red photo underneath, so the band is drawn over
        // it.
        assertTrue(luma(frame, 2, 50) > 150);
        // With no logo image the video is written and registered all the same.
        assertEquals(plain.getAbsolutePath(), mediaStore.inserted.getAsString(MediaStore.Video.Media.DATA));
    }

    @Test
    public void resolutionLabelPutsTheChosenSizeOnTheLongerSide() throws Exception {
        ALSHDVPR_SaveActivity landscape = openSaveScreen(800, 600);
        assertEquals("800x600", label(landscape));
        // Progress 120 gives 720 on the longer side, so 800 x 600 becomes 720 x 540; the reset
        // button restores the photo's own 800 x 600.
        landscape.resolutionSeekBar.setProgress(120);
        assertEquals("720x540", label(landscape));
        click(landscape.findViewById(R.id.btResetResolucao));
        assertEquals("800x600", label(landscape));

        ALSHDVPR_SaveActivity portrait = openSaveScreen(600, 800);
        portrait.resolutionSeekBar.setProgress(120);
        // For a portrait photo the 720 goes on the height, the label is written with spaces, and
        // the project stores 720 as its resolution.
        assertEquals("540 x 720", label(portrait));
        assertEquals(720, portrait.project.getResolution());
    }

    @Test
    public void durationPastItsLimitShowsTheProfessionalDialogAndKeepsTheDuration() throws Exception {
        ALSHDVPR_SaveActivity save = openSaveScreen(800, 600);
        SeekBar duration = save.findViewById(R.id.seekTempoSave);
        // The freshly opened screen shows progress 4000; moving it to 3000 and releasing shows 7
        // seconds and stores 7000 ms in the database.
        assertEquals(4000, duration.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(duration).getOnSeekBarChangeListener();
        listener.onProgressChanged(duration, 3000, true);
        listener.onStopTrackingTouch(duration);
        assertEquals("7 Seconds", ((TextView) save.findViewById(R.id.txTempoSave)).getText().toString());
        assertEquals(7000, ALSHDVPR_DataBaseHelper.getInstance(app).getProjecto(save.project.getId()).getDurationMs());

        // Progress 5000 lies past the limit: the professional dialog opens and the project keeps
        // its 7000 ms.
        listener.onProgressChanged(duration, 5000, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(save.getString(R.string.msg_professional_titulo), shadowOf(dialog).getTitle().toString());
        assertEquals(7000, save.project.getDurationMs());

        // The remove-logo button opens its own titled dialog.
        click(save.findViewById(R.id.btRetirarLogo));
        assertEquals(save.getString(R.string.save_msg_retirar_logo_titulo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
