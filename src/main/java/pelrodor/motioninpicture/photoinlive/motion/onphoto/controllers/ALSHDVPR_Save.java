/*
 * Renders a video from the still project on an AsyncTask's background thread: it scales the
 * project photo, mask and points to an output size bounded by maxSize, feeds the cut-out photo and
 * points to an ALSHDVPR_Delaunay, and draws durationMs of 30 fps frames into ALSHDVPR_VideoEncoder
 * before registering the file with MediaStore. onPreExecute fixes the frame count and shows a
 * progress dialog, and updateProgress turns each published frame index into a percentage and a
 * listener call. The setters take effect only when called before execute. Success dismisses the
 * dialog and reports the file, while a failure after the encoder exists deletes the output.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Delaunay.ALSHDVPR_Delaunay;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;

public class ALSHDVPR_Save extends AsyncTask<Object, Integer, Object> {

    private Context context;
    private ProgressDialog progressDialog;
    private ALSHDVPR_Projecto project;
    private File outputFile;
    private String outputPath;
    private int frameCount;
    /**
     * Length of one animation cycle and of the whole video in milliseconds; the default 2000 gives
     * 60 frames at 30 fps.
     */
    private int durationMs = 2000;
    /**
     * Set true by onPreExecute and by onCancelled and cleared only by onPostExecute, so
     * wasCancelled answers true while a render is running as well as after a cancel.
     */
    private boolean cancelFlag = false;
    private boolean drawOverlay = true;
    private SaveListener listener;
    private int maxSize;

    public ALSHDVPR_Save(Context context, ALSHDVPR_Projecto project) {
        this.context = context;
        this.project = project;
        // Defaults to the project's longer side, e.g. 1080 x 1920 gives 1920, so the output keeps
        // about the project's own size unless setMaxSize changes it.
        this.maxSize = project.getWidth() > project.getHeight() ? project.getWidth() : project.getHeight();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    public void setDrawOverlay(boolean drawOverlay) {
        this.drawOverlay = drawOverlay;
    }

    public void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null) {
            // The frame index is zero-based, so i + 1 frames are done: with 60 frames, i = 29
            // shows round(30 / 60 * 100) = 50 percent and i = 59 shows 100.
            progressDialog.setProgress(Math.round(((float)(values[0] + 1) / frameCount) * 100.0f));
        }
        if (listener != null) {
            listener.onFrameSaved(values[0] + 1);
        }
    }

    public boolean wasCancelled() {
        return cancelFlag;
    }

    public void showProgressDialog() {
        // The dialog is built once and reused; onPostExecute drops the reference, so the next call
        // builds a fresh one.
        if (progressDialog == null) {
            this.progressDialog = new ProgressDialog(context);
            // The horizontal bar is needed for setMax and setProgress to show a percentage.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setTitle("Please Wait....");

            progressDialog.setCanceledOnTouchOutside(false);
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the window behind it, and
            // FLAG_KEEP_SCREEN_ON keeps the display awake while the dialog is up.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressDialog.show();
    }

    private Bitmap frame0;
    private Bitmap frame1;
    private Bitmap logo;
    private float logoHeight;
    private float logoWidth;
    private Bitmap frameBitmap;
    private Canvas canvasFrame;
    private int height, width;
    private Bitmap meshBitmap;
    private ALSHDVPR_Delaunay delaunay;
    private Paint paintMesh;
    private ALSHDVPR_VideoEncoder videoEncoder;

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Object doInBackground(Object... args) {
        // args[0] must be the output path String; an optional args[1] is the logo Bitmap drawn in
        // the top band.
        outputPath = (String) args[0];
        Bitmap logoSource = null;
        if (args.length > 1) {
            logoSource = (Bitmap) args[1];
        }
        outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            width = 0;
            // The longer project side maps to maxSize and the shorter scales by the aspect ratio:
            // a 1080 x 1920 project with maxSize 1280 gives width round(1280 * 0.5625) = 720 and
            // height 1280.
            if (project.getWidth() <= project.getHeight()) {
                width = Math.round(maxSize * ((float) project.getWidth() / project.getHeight()));
            } else {
                width = maxSize;
            }
            // Both sides are bumped up to even numbers, e.g. 667 becomes 668, so the encoder
            // always receives even dimensions.
            if (width % 2 != 0) {
                ++width;
            }
            if (project.getWidth() < project.getHeight()) {
                height = maxSize;
            } else {
                height = Math.round(maxSize * ((float) project.getHeight() / project.getWidth()));
            }
            if (height % 2 != 0) {
                ++height;
            }
            videoEncoder = new ALSHDVPR_VideoEncoder(outputFile, width, height, 30.0f, durationMs);// 30 fps
            if (logoSource != null) {
                float ratioLogo = ((float)logoSource.getHeight()) / logoSource.getWidth();
                // The logo is 15 percent of the longer output side, at least 80 pixels, with its
                // height from its own aspect ratio: a 1280-pixel side gives 192, so a 200 x 100
                // source becomes 192 x 96.
                logoWidth = (Math.max(width, height) * 0.15f);
                if (logoWidth < 80.0f) {
                    logoWidth = 80.0f;
                }
                logoHeight = ratioLogo * logoWidth;
                logo = Bitmap.createScaledBitmap(logoSource, Math.round(logoWidth), Math.round(logoHeight), true);
            }
            Paint stillPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            stillPaint.setFilterBitmap(true);

            Paint paintText = new Paint(Paint.FILTER_BITMAP_FLAG);
            paintText.setFilterBitmap(true);
            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(Color.WHITE);
            // Both gradient points share one y, so the fade is purely horizontal, from opaque
            // white at x = 0 to transparent at half the width, and CLAMP keeps the right half
            // transparent.
            paintText.setShader(new LinearGradient(0f, logoHeight, width / 2f, logoHeight, Color.WHITE, Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));

            frame0 = Bitmap.createScaledBitmap(project.getBitmap(), width, height, true);
            // Scale from project size to output size
            float bitmapScale = width / ((float) project.getWidth());
            // The mask and the points are scaled by the same factor, taken from the output width
            // alone.
            Bitmap meshMask = null;
            if (project.getMask() != null) {
                meshMask = Bitmap.createScaledBitmap(project.getMask(),
                        Math.round(project.getMask().getWidth() * bitmapScale),
                        Math.round(project.getMask().getHeight() * bitmapScale), true);
            }
            // cutOutBitmap erases the masked area, so this object only sees the unmasked part of
            // the photo.
            delaunay =
                    new ALSHDVPR_Delaunay(ALSHDVPR_Utils.cutOutBitmap(frame0, meshMask, Bitmap.Config.ARGB_8888));
            for (ALSHDVPR_Ponto point : project.getPontos()) {
                delaunay.insertPonto(point.scaled(bitmapScale));
            }
            delaunay.setBitmap(
                    ALSHDVPR_Utils.cutOutBitmap(frame0, meshMask, Bitmap.Config.ARGB_8888));
            meshBitmap = Bitmap.createBitmap(delaunay.render(Bitmap.Config.ARGB_8888));
            Canvas meshCanvas = new Canvas(meshBitmap);
            // applyMask keeps only the photo pixels under the mask; with no mask it returns a
            // blank bitmap, so nothing is added to the still layer.
            meshCanvas.drawBitmap(ALSHDVPR_Utils.applyMask(frame0, meshMask, Bitmap.Config.ARGB_8888), 0, 0, stillPaint);

            paintMesh = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            frameBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            canvasFrame = new Canvas(frameBitmap);
            // frameBitmap is never cleared, so each frame is painted over the previous one,
            // starting from the full photo.
            canvasFrame.drawBitmap(frame0, 0, 0, paintMesh);
            for (int i = 0; i < frameCount; i++) {
                //Ainda está no AsyncTask
                float animProgress = i * 1000f / 30f;
                // animProgress is the frame's time in milliseconds, so frame 15 is at 500 ms.
                frame0 = ALSHDVPR_Frame_control.getInstance().renderFrame(delaunay, durationMs, 30.0f, animProgress, Bitmap.Config.ARGB_8888);
                // The second frame sits half a cycle later and wraps at durationMs: with 2000 ms,
                // 500 pairs with 1500 and 1500 pairs with 500.
                float halfProgress = (animProgress + (durationMs / 2f)) % durationMs;
                frame1 = ALSHDVPR_Frame_control.getInstance().renderFrame(delaunay, durationMs, 30.0f, halfProgress, Bitmap.Config.ARGB_8888);

                // Each of the two frames gets an alpha that computeAlpha derives from its own time
                // in the cycle.
                paintMesh.setAlpha(ALSHDVPR_Frame_control.getInstance().computeAlpha(durationMs, animProgress));
                canvasFrame.drawBitmap(frame0, 0, 0, paintMesh);
                paintMesh.setAlpha(ALSHDVPR_Frame_control.getInstance().computeAlpha(durationMs, halfProgress));
                canvasFrame.drawBitmap(frame1, 0, 0, paintMesh);
                // The still layer and the logo are drawn opaque, so the masked part stays still; the
                // band behind the logo takes its gradient paint.
                paintMesh.setAlpha(255);
                canvasFrame.drawBitmap(meshBitmap, 0, 0, paintMesh);

                if (drawOverlay && logo != null) {
                    // The margin is a tenth of the logo width: a 192 x 96 logo sits at (19.2,
                    // 19.2) over a band from y 14.2 to 120.2.
                    float margin = logoWidth * 0.1f;
                    canvasFrame.drawRect(0f, margin - 5f, width,
                            margin + logo.getHeight() + 5f, paintText);
                    canvasFrame.drawBitmap(logo, margin, margin, paintMesh);
                }
                videoEncoder.addFrame(frameBitmap);
                //Envia progresso para UI
                this.publishProgress(i, frameCount);
            }
            videoEncoder.finish();
            // With the reference cleared, a failure in the MediaStore insert below neither
            // finishes the encoder again nor deletes the finished file.
            videoEncoder = null;
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, project.getTitle());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            // A render that stops midway releases its encoder and leaves no partial file.
            if (videoEncoder != null) {
                try {
                    videoEncoder.finish();
                } catch (Exception ignored) {
                }
                outputFile.delete();
            }
            // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so the
            // listener also gets onCancelled's error and no onSuccess; with no listener,
            // onPostExecute still runs.
            if (listener != null) {
                listener.onError(e.getMessage());
                cancel(true);
            }
        }
        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        this.cancelFlag = true;
        if (listener != null) {
            listener.onError("Cancelado");
        }
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        cancelFlag = false;
        if (listener != null) {
            listener.onSuccess(outputFile);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Computed on the UI thread before doInBackground starts, so setDurationMs must come
        // before execute: 2000 ms gives 60 frames and 3500 ms gives 105.
        this.frameCount = Math.round((durationMs * 30.0f) / 1000f); // frames for durationMs at 30 fps
        if (listener != null) {
            listener.onStart(frameCount);
        }
        showProgressDialog();
        cancelFlag = true;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Runs on the UI thread for each publishProgress call, which lets updateProgress touch the
        // dialog.
        updateProgress(values);
    }

    /**
     * On success the calls come as onStart with the total frame count, onFrameSaved with a
     * one-based count for each frame, then onSuccess.
     */
    public interface SaveListener {
        void onStart(int frameCount);

        void onFrameSaved(int currentFrame);

        void onSuccess(File outputFile);

        void onError(String message);
    }
}
