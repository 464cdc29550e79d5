/*
 * Lets the user set the duration and resolution of a saved project and renders it to an MP4 file.
 * onCreate reloads the project from the database by the id carried in the launching Intent, then
 * wires two seek bars whose listeners write duration and resolution into that project and persist
 * it when a drag ends. The save button hides the settings panel and calls startSave, which
 * configures an ALSHDVPR_Save task from the project's stored values and runs it. On success the
 * preview player opens and this activity finishes. The running task is handed across configuration
 * changes through onRetainCustomNonConfigurationInstance and picked up again in onCreate.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Save;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Tools_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_ActivityHolder;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;

public class ALSHDVPR_SaveActivity extends AppCompatActivity {
    /**
     * Intent extra key for the parcelable project; only its id is used, because onCreate reloads
     * the full record from the database.
     */
    public static String PROJECT_EXTRA_KEY = "PROJETO";

    public static int MAX_RESOLUTION = 1080;
    public static int MIN_RESOLUTION = 600;
    public static boolean savefb = false;
    /**
     * Integer midpoint of the range: (600 + 1080) / 2 = 840.
     */
    public static int MID_RESOLUTION = (MIN_RESOLUTION + MAX_RESOLUTION) / 2;
    public static boolean mycreationfb = false;
    public NumberFormat numberFormat;
    public ALSHDVPR_Save saveTask;
    public TextView resolutionText;
    public TextView tempoSaveText;
    /**
     * Project's longer side capped at MAX_RESOLUTION and rounded up to even in onCreate; the reset
     * button returns the resolution seek bar to this value.
     */
    public float targetResolution;
    public ALSHDVPR_DataBaseHelper dataBaseHelper = ALSHDVPR_DataBaseHelper.getInstance(this);
    public ALSHDVPR_Projecto project;
    public SeekBar resolutionSeekBar;
    LinearLayout ll;
    private Button saveButton;
    private Button secondaryButton;
    private SeekBar durationSeekBar;

    private LinearLayout layoutD;
    private LinearLayout layoutE;
    private TextView infoText;


    private void applyButtonColors(boolean haveULA) {
        AppCompatResources.getColorStateList(this, R.color.colorAccent);
        if (!haveULA) {
            AppCompatResources.getColorStateList(this, R.color.colorPrimary);
        }
    }

    public void previewResolution(int resolution) {
    }

    /**
     * drawOverlay is passed to setDrawOverlay, and only when it is true does onStart touch
     * ALSHDVPR_ActivityHolder.
     */
    public void startSave(boolean drawOverlay) {
        setFinishOnTouchOutside(false);
        // Orientation is held fixed while rendering. onError lets it follow the sensor again, and
        // success finishes the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The task takes its duration and size from the project, which the seek bar listeners have
        // been updating in memory.
        this.saveTask = new ALSHDVPR_Save(this, this.project);
        this.saveTask.setDurationMs(this.project.getDurationMs());
        this.saveTask.setMaxSize(this.project.getResolution());
        this.saveTask.setDrawOverlay(drawOverlay);
        Date now = Calendar.getInstance().getTime();
        // The name resolves to the millisecond on a 24-hour clock, so each save gets a path of its
        // own.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(now);
        String videoName = "Motion_" + timestamp;
        String folderPath = ALSHDVPR_Utils.getAppFolder(getApplicationContext()).getPath();
        // The file goes in the app folder returned by ALSHDVPR_Utils, with the timestamped name
        // and an .mp4 extension.
        File videoFile = new File(folderPath +"/"+ videoName + ".mp4");
        this.saveTask.setListener(new ALSHDVPR_Save.SaveListener() {
            ALSHDVPR_SaveActivity activity = ALSHDVPR_SaveActivity.this;
            @Override
            public void onStart(int max) {
                if (drawOverlay){
                    ALSHDVPR_ActivityHolder.getInstance();
                }
            }

            @Override
            public void onFrameSaved(int frame) {

            }

            @Override
            public void onSuccess(File result) {
                // Clearing the field makes onRetainCustomNonConfigurationInstance return null once rendering has finished.
                this.activity.saveTask = null;
                Intent intent = new Intent(ALSHDVPR_SaveActivity.this.getApplicationContext(), ALSHDVPR_PreviewPlayerActivity.class);
                // The player receives the rendered file's absolute path under the "videourl"
                // extra.
                intent.putExtra("videourl", result.getAbsolutePath());
                ALSHDVPR_SaveActivity.this.startActivity(intent);
                ALSHDVPR_SaveActivity.this.finish();

            }

            @Override
            public void onError(final String error) {
                // The toast is posted to the UI thread, and the dialog becomes dismissable again
                // so the user can leave after a failed render.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ALSHDVPR_SaveActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
                this.activity.setFinishOnTouchOutside(true);
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        // The logo is decoded from a drawable resource and goes to the task as its second
        // argument.
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lupa_mask, null);
        // The task receives its arguments in this order: output path first, then the logo image.
        this.saveTask.execute(new Object[]{videoFile.getPath() /*savePath*/, logoBitmap});
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The progress dialog is dismissed before a configuration change, and the task itself is
        // returned so the recreated activity can reattach it in onCreate.
        if (this.saveTask != null) {
            this.saveTask.dismissProgressDialog();
        }
        return this.saveTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.save_motion);
        getSupportActionBar().hide();

        initLayout();
        ll = findViewById(R.id.ll);
        ll.setVisibility(View.VISIBLE);

        // Sizes scale from a 1080x1920 reference layout; on a 720x1280 screen the panel is
        // 890*720/1080 = 593 by 850*1280/1920 = 566 pixels.
        int panelWidth = (890 * getResources().getDisplayMetrics().widthPixels) / 1080;
        int panelHeight = (850 * getResources().getDisplayMetrics().heightPixels) / 1920;
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
        panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ll.setLayoutParams(panelParams);

        saveButton = findViewById(R.id.btSalvar);
        // The save button is 300x140 on the reference screen; on 720x1280 it becomes 200 by 93
        // pixels after integer division.
        RelativeLayout.LayoutParams saveButtonParams = new RelativeLayout.LayoutParams((300 * getResources().getDisplayMetrics().widthPixels) / 1080, (140 * getResources().getDisplayMetrics().heightPixels) / 1920);
        saveButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        saveButton.setLayoutParams(saveButtonParams);
        // ALSHDVPR_ActivityHolder is initialised only when no instance exists yet, so a recreated activity reuses
        // the existing one.
        if (ALSHDVPR_ActivityHolder.getInstance() == null) {

            ALSHDVPR_ActivityHolder.init(this);
        }
        // The Intent must carry the project extra, because its id is read at once; the record is
        // then fetched again from the database and its image is loaded.
        this.project = getIntent().getParcelableExtra(PROJECT_EXTRA_KEY);
        this.project = this.dataBaseHelper.getProjecto(this.project.getId());
        this.project.loadImage(this, this.dataBaseHelper);

        tempoSaveText = findViewById(R.id.txTempoSave);
        // This label shows ALSHDVPR_Tools_control.vid_sec until the duration listener replaces it
        // on the first progress change.
        tempoSaveText.setText(ALSHDVPR_Tools_control.vid_sec+" Seconds");
        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMaximumFractionDigits(1);

        this.durationSeekBar = findViewById(R.id.seekTempoSave);
        // Progress runs inverted from duration, as progress = 10000 - durationMs: 10000 ms gives 0
        // and 2000 ms gives 8000. The listener is attached after this call, so this initial
        // setProgress does not fire it.
        this.durationSeekBar.setMax(8000);
        this.durationSeekBar.setProgress(10000 - this.project.getDurationMs());
        this.durationSeekBar.setOnSeekBarChangeListener(new DurationSeekListener(this));
        findViewById(R.id.btResetResolucao).setOnClickListener(new ResetResolutionClickListener(this));
        findViewById(R.id.btRetirarLogo).setOnClickListener(new LogoRemoveClickListener(this));

        this.resolutionSeekBar = findViewById(R.id.seekResolucaoSave);
        // Progress 0..480 maps one to one onto resolutions 600..1080.
        this.resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);
        this.resolutionText = findViewById(R.id.txResolucaoSave);
        this.resolutionSeekBar.setOnSeekBarChangeListener(new ResolutionSeekListener(this));
        // For a 1920x1080 image the longer side 1920 is capped to 1080. For a 725x500 image, 725
        // is odd and becomes 726.
        this.targetResolution = Math.min(Math.max(this.project.getHeight(), this.project.getWidth()), MAX_RESOLUTION);
        if (this.targetResolution % 2.0f != 0.0f) {
            this.targetResolution += 1.0f;
        }
        int projectResolution = this.project.getResolution();
        // Stepping the progress to 1, then 2, then the stored value makes the listener fire even
        // when the stored value equals the default 0. For a stored 600, progress 0 alone would not
        // count as a change, and the resolution label would stay empty. Each intermediate step
        // also writes a value into the project through setResolution, and the last call leaves the
        // stored value.
        if (projectResolution > MID_RESOLUTION) {
            this.resolutionSeekBar.setProgress(1);
            this.resolutionSeekBar.setProgress(2);
            this.resolutionSeekBar.setProgress(projectResolution - MIN_RESOLUTION);
            this.saveButton.setOnClickListener(new SaveClickListener(this));

            setFinishOnTouchOutside(true);

            // Null on first creation; after a rotation it is the task returned by
            // onRetainCustomNonConfigurationInstance.
            this.saveTask = (ALSHDVPR_Save) getLastCustomNonConfigurationInstance();
        } else {
            this.resolutionSeekBar.setProgress(1);
            this.resolutionSeekBar.setProgress(2);
            this.resolutionSeekBar.setProgress(projectResolution - MIN_RESOLUTION);
            this.saveButton.setOnClickListener(new SaveClickListener(this));

            setFinishOnTouchOutside(true);

            this.saveTask = (ALSHDVPR_Save) getLastCustomNonConfigurationInstance();
        }

        if (this.saveTask != null) {
            // The surviving task is pointed at this new activity. When it reports wasCancelled(),
            // its progress dialog is shown again and outside touches stop closing the activity.
            this.saveTask.setContext(this);
            if (this.saveTask.wasCancelled()) {
                setFinishOnTouchOutside(false);
                this.saveTask.showProgressDialog();
            }
        }

        applyButtonColors(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initLayout() {
    }

    class ResetResolutionClickListener implements View.OnClickListener {
        final ALSHDVPR_SaveActivity activity;

        ResetResolutionClickListener(ALSHDVPR_SaveActivity owner) {
            this.activity = owner;
        }

        public void onClick(View v) {
            // Restores the image-derived default; for a targetResolution of 1080 the progress
            // becomes 480.
            this.activity.resolutionSeekBar.setProgress(((int) this.activity.targetResolution) - ALSHDVPR_SaveActivity.MIN_RESOLUTION);
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
        final ALSHDVPR_SaveActivity activity;

        ResolutionSeekListener(ALSHDVPR_SaveActivity owner) {
            this.activity = owner;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Because the bar's max equals the 480-pixel span, this works out to 600 + progress;
            // progress 125 gives 725, which is then bumped to the even 726.
            int screenSize = ALSHDVPR_SaveActivity.MIN_RESOLUTION + Math.round(((float) progress / seekBar.getMax()) * (ALSHDVPR_SaveActivity.MAX_RESOLUTION - ALSHDVPR_SaveActivity.MIN_RESOLUTION));
            if (screenSize % 2 != 0) {
                screenSize++;
            }
            TextView resolutionView = this.activity.resolutionText;
            StringBuilder sb = new StringBuilder();
            // The longer project side takes the chosen size and the other side is scaled by the
            // aspect ratio. A 1920x1080 project at 726 shows "726x408", from 726 * 0.5625 =
            // 408.375 rounded. Portrait projects put the scaled width first, with spaces around
            // the "x".
            if (this.activity.project.getWidth() > this.activity.project.getHeight()) {
                sb.append(screenSize);
                sb.append("x");
                sb.append(Math.round(screenSize * ((float) this.activity.project.getHeight() / this.activity.project.getWidth())));
            } else {
                sb.append(Math.round(screenSize * ((float) this.activity.project.getWidth() / this.activity.project.getHeight())));
                sb.append(" x ");
                sb.append(screenSize);
            }
            resolutionView.setText(sb.toString());
            this.activity.previewResolution(screenSize);
            // The change stays in memory only; onStopTrackingTouch writes it to the database.
            this.activity.project.setResolution(screenSize);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            this.activity.project.save(this.activity.dataBaseHelper);
        }
    }

    class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
        final ALSHDVPR_SaveActivity activity;

        DurationSeekListener(ALSHDVPR_SaveActivity owner) {
            this.activity = owner;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress above 4000 means a duration under 6000 ms. That shows the professional
            // dialog and returns before the project changes, so a drag can only set 6000 to 10000
            // ms. For example, progress 4500 would give 5500 ms and is refused.
            if (10000 - progress < 6000) {
                ALSHDVPR_Utils.showProfessionalDialog(this.activity);
                return;
            }
            // With max 8000 this reduces to 10000 - progress; progress 2500 stores 7500 ms.
            this.activity.project.setDuration(10000 - Math.round(((float) progress / seekBar.getMax()) * 8000.0f));
            // 7500 ms is shown as "7.5" plus the seconds string; the format allows at most one
            // decimal digit.
            this.activity.tempoSaveText.setText(this.activity.numberFormat.format(this.activity.project.getDurationMs() / 1000.0f) + " " + this.activity.getResources().getString(R.string.salvar_tempo_segundos));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            this.activity.project.save(this.activity.dataBaseHelper);
        }
    }

    class LogoRemoveClickListener implements View.OnClickListener {
        final ALSHDVPR_SaveActivity activity;

        class LogoNeutralListener implements DialogInterface.OnClickListener {
            final LogoRemoveClickListener owner;

            LogoNeutralListener(LogoRemoveClickListener owner) {
                this.owner = owner;
            }

            public void onClick(DialogInterface dialog, int which) {
                // The neutral button opens the rate-app flow through ALSHDVPR_Utils.
                ALSHDVPR_Utils.rateApp(this.owner.activity);
            }
        }

        class LogoPositiveListener implements DialogInterface.OnClickListener {
            final LogoRemoveClickListener owner;

            LogoPositiveListener(LogoRemoveClickListener owner) {
                this.owner = owner;
            }

            public void onClick(DialogInterface dialog, int which) {
                // The confirm button only shows a toast message; the logo setting is not changed
                // here.
                Toast.makeText(ALSHDVPR_SaveActivity.this, ALSHDVPR_SaveActivity.this.getResources().getString(R.string.save_msg_propaganda_nao_carregada), Toast.LENGTH_LONG).show();
            }
        }

        LogoRemoveClickListener(ALSHDVPR_SaveActivity owner) {
            this.activity = owner;
        }

        public void onClick(View v) {
            new AlertDialog.Builder(this.activity).setTitle(this.activity.getResources().getString(R.string.save_msg_retirar_logo_titulo)).setMessage(this.activity.getResources().getString(R.string.save_msg_retirar_logo_texto)).setPositiveButton(R.string.save_msg_retirar_logo_confirm_button, new LogoPositiveListener(this)).setNeutralButton(R.string.msg_professional_confirm, new LogoNeutralListener(this)).create().show();
        }
    }

    class SaveClickListener implements View.OnClickListener {
       final ALSHDVPR_SaveActivity activity;

        SaveClickListener(ALSHDVPR_SaveActivity owner) {
            this.activity = owner;
        }

        public void onClick(View v) {
            savefb = true;
            // The settings panel is hidden, and the save starts with drawOverlay false, so the
            // task's onStart callback leaves ALSHDVPR_ActivityHolder alone.
            ll.setVisibility(View.GONE);
            this.activity.startSave(false);
        }


    }
}
