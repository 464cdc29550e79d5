/*
 * Static helpers used across the app: masking and PNG encoding of bitmaps, sample-size math for
 * decoding, MediaStore lookups, storage folders, drawable tint and colour lookups with branches
 * for older API levels, Play Store and browser intents, runtime permission requests and a
 * rate-the-app dialog. applyMask and cutOutBitmap share two PorterDuff paints set up once in the
 * static block. They split a photo into complementary parts: applyMask keeps what lies under the
 * mask and cutOutBitmap keeps the rest. A static dialog field keeps showProfessionalDialog from
 * opening a second copy while one is on screen.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.ALSHDVPR_JavaActivity;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.R;

public class ALSHDVPR_Utils {

    private static AlertDialog dialog;

    /**
     * clearPaint uses DST_OUT, erasing the destination wherever the drawn mask is opaque;
     * maskPaint uses DST_IN, keeping the destination only where the mask is opaque. Both are
     * shared by every caller.
     */
    private static final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        clearPaint.setFilterBitmap(true);
    }

    public static int resolveColor(Context context, int colorRes) {
        // Context.getColor exists from API 23; older releases go through ResourcesCompat with no
        // theme.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? context.getColor(colorRes) : ResourcesCompat.getColor(context.getResources(), colorRes, null);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        int inSampleSize = 1;
        // outWidth and outHeight must already be filled, as a decode with inJustDecodeBounds does.
        int height = options.outHeight;
        int width = options.outWidth;
        // Returns the largest power of two that keeps both halved sides at or above the request.
        // For 4000 x 3000 against 1000 x 1000 the halves are 2000 x 1500, so it doubles to 2 and
        // stops because 1500 / 2 = 750 is below 1000, giving a 2000 x 1500 decode. An image no
        // bigger than the request gets 1.
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= requiredHeight
                    && (halfWidth / inSampleSize) >= requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Retrieve Exif orientation integer
     */
    public static int getExifOrientation(Uri uri, Context context) {
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = context.getContentResolver().query(uri, orientationColumn, null, null, null);
        try {
            // Returns the ORIENTATION of the first row, or -1 when the query gives no cursor or no
            // row; the cursor is closed on every path.
            if (cur != null && cur.moveToFirst()) {
                return cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
            return -1;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    public static Bitmap applyMask(Bitmap base, Bitmap mask, Bitmap.Config bitmapConfig) {
        // The result starts blank and gets pixels only when a mask is given, so with no mask an
        // empty bitmap of the base size comes back.
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), bitmapConfig);
        Canvas canvas = new Canvas(result);
        if (mask != null) {
            canvas.drawBitmap(base, 0, 0, null);
            // DST_IN keeps the base pixels only where the mask is opaque, weighted by the mask's
            // alpha; the mask is drawn at the origin at its own size, so only the area it covers
            // is filtered.
            canvas.drawBitmap(mask, 0, 0, maskPaint);
        }
        return result;
    }

    public static Bitmap decodeBitmapBytes(byte[] bitmapCompressed) {
        return BitmapFactory.decodeByteArray(bitmapCompressed, 0, bitmapCompressed.length);
    }

    public static Drawable getTintedDrawable(Context mContext, int drawableResId, int tintColorValue) {
        Drawable icon = getDrawableCompat(mContext, drawableResId);
        tintDrawable(icon, tintColorValue);
        return icon;
    }

    public static Uri saveBitmapAsPng(Context mContext, Bitmap bitmap, String imageName) {
        // Images go to the images_folder subfolder of the app's external Pictures directory, named
        // as imageName plus .png.
        File saveDirectory = getPicturesSubdir(mContext, mContext.getResources().getString(R.string.images_folder));
        File file = new File(saveDirectory, imageName + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A write error answers null; the Uri is built from the path of a written file.
        return Uri.parse(file.getPath());
    }

    /**
     * Get the relative directory
     *
     * @param context context
     * @param name    name of the relative directory
     * @return Directory
     */
    public static File getPicturesSubdir(Context context, String name) {
        // Get relative subdir
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        // mkdirs answers false for a folder that already exists; the result is not checked, so an
        // existing folder is returned as is.
        dir.mkdirs();
        return dir;
    }

    public static File getAppFolder(Context mContext) {
        // Unlike getPicturesSubdir, this folder sits at the top of shared external storage and is
        // named by the app_name string.
        String appfolderpath = String.valueOf(Environment.getExternalStorageDirectory()) + "/"
                + mContext.getResources().getString(R.string.app_name);
        File dir = new File(appfolderpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Deprecated
    public static String getLatestImagePath(Context mContext, Uri uri) {
        // Rows are sorted by _ID descending, so the first row is the image with the highest ID.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = mContext.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.Media._ID + " DESC");
        // Get the index of MediaStore.Images.Media.DATA
        int column_index = 0;
        try {
            // Move cursor to the first (newest) row; with no cursor or no image there is none
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // Return the result
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Bitmap cutOutBitmap(Bitmap base, Bitmap mask, Bitmap.Config bitmapConfig) {
        // A mutable copy of base in the given config comes first so the Canvas below can draw into
        // it; with no mask that copy is returned unchanged.
        Bitmap result = base.copy(bitmapConfig, true);
        if (base != null && mask != null) {
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(base, 0, 0, null);
            // DST_OUT erases the copy wherever the mask is opaque, leaving exactly the part that
            // applyMask would drop.
            canvas.drawBitmap(mask, 0, 0, clearPaint);
        }
        return result;
    }

    public static Drawable getDrawableCompat(Context mContext, int drawableResId) {
        // Context.getDrawable exists from API 21; older releases go through AppCompatResources.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? mContext.getDrawable(drawableResId) : AppCompatResources.getDrawable(mContext, drawableResId);
    }

    /**
     * Rate application
     *
     * @param currentActivity Activity context
     */
    public static void rateApp(Activity currentActivity) {
        try {
            String packageName = getAppPackage(currentActivity);
            // The market scheme opens the Play Store app; when no activity handles it, the web
            // store page opens through openUrl instead.
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            openUrl("https://play.google.com/store/apps/details?id=" + getAppPackage(currentActivity), currentActivity);
        }
    }

    /**
     * Rescan external storage
     */
    public static void scanExternalStorage(Context context) {
        // Asks the media scanner to scan the external storage root path; ScanLogListener ignores
        // the result, so the caller gets no feedback.
        MediaScannerConnection.scanFile(
                context,
                new String[]{Environment.getExternalStorageDirectory().toString()},
                null,
                new ScanLogListener()
        );
    }

    public static void tintDrawable(Drawable drawable, int tintColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setTint exists from API 21; older releases get an SRC_IN colour filter, which
            // likewise paints the tint colour through the drawable's own alpha.
            drawable.setTint(tintColor);
        } else {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Open URL in browser
     */
    public static void openUrl(String url, Activity mContext) {
        Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
        defaultBrowser.setData(Uri.parse(url));
        mContext.startActivity(defaultBrowser);
    }

    public static String getAppPackage(Context mContext) {
        return mContext.getApplicationContext().getPackageName();
    }

    public static boolean requestPermissionsWithRationale(final Activity activity,
                                                          final String[] permissions,
                                                          final String title, final String message,
                                                          final int requestCode,
                                                          ALSHDVPR_JavaActivity.PermissionCallback permissionCallback) {
        boolean granted = true;
        boolean showRationale = false;
        // granted holds only if every permission is granted, and showRationale holds if any one
        // asks for a rationale. With camera granted and storage denied, granted is false and the
        // whole array is requested again.
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            granted = granted && permissionCheck == PackageManager.PERMISSION_GRANTED;
            showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (granted) {
            // The callback runs only here and synchronously; a request made below reports back
            // through the activity's onRequestPermissionsResult with requestCode, and the method
            // returns false.
            permissionCallback.onPermissionGranted();
        } else {
            if (showRationale) {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
        return granted;
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG ignores the quality value; decodeBitmapBytes turns these bytes back into a Bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bao);
        return bao.toByteArray();
    }

    public static void showProfessionalDialog(final Activity activity) {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated calls never stack copies.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.msg_professional_titulo))
                    .setMessage(activity.getString(R.string.msg_professional_mensagem)).setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.msg_professional_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    // Confirming opens the store listing through rateApp, while
                                    // the neutral button only dismisses the dialog.
                                    rateApp(activity);
                                }
                            })
                    .setNeutralButton(activity.getString(R.string.msg_professional_cancel), new NoOpClickListener()).show();
        }
    }

    // Do nothing when clicking button, just dismiss the dialog
    static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Do nothing
        }
    }

    // Nothing is done when media scanning is finished.
    static class ScanLogListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }
}
