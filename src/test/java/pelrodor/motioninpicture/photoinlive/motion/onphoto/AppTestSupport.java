package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Appdata.Activity.Second_Main_Activity;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Anim_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Tools_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;

/**
 * Shared set-up: the app keeps singletons in static fields, which outlive one test's application,
 * so they are cleared before each test. Helpers drive the editor as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected Application app;
    /** Runs the AsyncTasks' background work when a test asks for it. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field db = ALSHDVPR_DataBaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((ALSHDVPR_DataBaseHelper) db.get(null)).close();
            db.set(null, null);
        }
        setStatic(ALSHDVPR_Anim_control.class, "instance", null);
        setStatic(ALSHDVPR_Tools_control.class, "instance", null);
        setStatic(ALSHDVPR_Utils.class, "dialog", null);
        Second_Main_Activity.firstfb = true;
        MainActivity.lastResultData = null;
        MainActivity.lastRequestCode = 0;
        MainActivity.lastResultCode = 0;
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the pending background work, then what it posted back to the main looper. */
    protected void runBackground() {
        background.runAll();
        idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Lets an image picker answer ACTION_PICK of image/*. */
    protected void installPicker() {
        ComponentName picker = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** A width x height PNG: left half red, right half blue; returns its file Uri. */
    protected Uri writePng(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Starts the editor on an image shared to the app, as ACTION_SEND image/png. */
    protected ActivityController<ALSHDVPR_JavaActivity> shareImage(Uri uri) {
        Intent intent = new Intent(app, ALSHDVPR_JavaActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        ActivityController<ALSHDVPR_JavaActivity> controller =
                Robolectric.buildActivity(ALSHDVPR_JavaActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        ShadowView.clickOn(view);
        idle();
    }

    /**
     * Sends one touch to the editor's canvas listener, at bitmap coordinates (x, y) of the 800 px
     * editor image mapped through the zoom view's current matrix.
     */
    protected static void touch(ALSHDVPR_JavaActivity editor, int action, float x, float y) {
        float[] point = {x, y};
        editor.zoomImageView.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        shadowOf(editor.zoomImageView).getOnTouchListener().onTouch(editor.zoomImageView, event);
        event.recycle();
        idle();
    }

    /**
     * A motion arrow from (380, 340) to (460, 340), across the photo's red/blue border, and a mask
     * dot just above it at (420, 320), saved.
     */
    protected void addArrowAndMask(ALSHDVPR_JavaActivity editor) {
        click(editor.findViewById(R.id.btMovimento));
        drag(editor, 380, 340, 460, 340);
        click(editor.findViewById(R.id.btMask));
        touch(editor, MotionEvent.ACTION_DOWN, 420, 320);
        touch(editor, MotionEvent.ACTION_UP, 420, 320);
        runBackground();
    }

    /** A press at (x1, y1), a move to the middle and to (x2, y2), and a release there. */
    protected static void drag(ALSHDVPR_JavaActivity editor, float x1, float y1, float x2, float y2) {
        touch(editor, MotionEvent.ACTION_DOWN, x1, y1);
        touch(editor, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(editor, MotionEvent.ACTION_MOVE, x2, y2);
        touch(editor, MotionEvent.ACTION_UP, x2, y2);
    }
}
