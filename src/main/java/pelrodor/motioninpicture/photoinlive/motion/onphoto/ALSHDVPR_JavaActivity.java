/*
 * Runs the photo-animation editor screen. onCreate wires the views, listeners and singleton
 * controllers, then either builds a project from a shared image or asks for storage permission so
 * the last project can be reopened. Projects reach openProject from a gallery pick
 * (loadImageFromUri), a returned project id or the stored last id. openProject releases the old
 * project, sets project and projectLoaded, and binds an animation controller whose frames come
 * back through AnimFrameListener. Canvas touches are mapped into bitmap coordinates and handled
 * according to the tool mode; each gesture ends by writing to the database and recording history.
 * refreshImage redraws from animControl and toolsControl, and only once projectLoaded is true.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Anim_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_ActivityHolder;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Hist_contol;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Tools_control;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.views.ALSHDVPR_LupaImageView;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.views.ALSHDVPR_ZoomImageView;

/**
 * Activity principal do editor
 */
public class ALSHDVPR_JavaActivity extends AppCompatActivity {

    // Instância atual para acesso global
    public static ALSHDVPR_JavaActivity instance;

    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables referenced from resources can be used by the views set up in onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Views principais
    public ALSHDVPR_ZoomImageView zoomImageView;
    public ALSHDVPR_LupaImageView lupaImageView;
    /**
     * Static, so the nested tool listeners and the delayed hide runnables can reach it;
     * ToolsListener fills it with short-lived tool previews.
     */
    public static ImageView detailsImage;
    public static DisplayMetrics displayMetrics;

    // Estado do toque
    public boolean touchDown = false;
    public float touchX;
    public float touchY;
    /**
     * Created on ACTION_DOWN, so the MOVE and release branches in modes 1, 4 and 5 depend on a
     * preceding DOWN having set it.
     */
    public ALSHDVPR_Ponto currentPoint;
    /**
     * Holds the points dropped during one mode-5 stroke: replaced by a new list with the first
     * point on DOWN, appended on MOVE and handed to history on release.
     */
    public List<ALSHDVPR_Ponto> freehandPoints = new CopyOnWriteArrayList<>();

    // Bitmaps
    public Bitmap previewBitmap;
    /**
     * Copy of the tool cache bitmap taken on DOWN in modes 3 and 6; on release it goes to history
     * as the state before the stroke, alongside the edited cache.
     */
    public Bitmap backupBitmap;

    // Parâmetros de layout
    private RelativeLayout.LayoutParams lupaLayoutParams;

    private HorizontalScrollView toolBar;
    /**
     * Stays null until openProject succeeds; menu item visibility and the save button extra read
     * it.
     */
    public ALSHDVPR_Projecto project;
    RelativeLayout rl;
    ImageView gal_btn;
    ImageView play;
    ImageView save;

    public Menu menu;

    // Estados do app
    private boolean previewMode = false;

    // Callback de permissão
    private PermissionCallback permissionCallback;

    RelativeLayout mainLayout;

    public ALSHDVPR_Hist_contol historyControl;
    public ALSHDVPR_Tools_control toolsControl;
    public ALSHDVPR_Anim_control animControl;
    /**
     * Obtained in the field initializer while the activity is being constructed; every load,
     * insert, update and delete in this class goes through this one helper.
     */
    public ALSHDVPR_DataBaseHelper dbHelper = ALSHDVPR_DataBaseHelper.getInstance(this);


    /**
     * Gate read by the canvas touch listener, refreshImage, AnimFrameListener and
     * GalleryClickListener; only openProject sets it true.
     */
    public boolean projectLoaded = false;
    Toolbar toolbar;

    LinearLayout imageContainer;
    ImageView titleButton;
    public static ImageView btnback;
    RelativeLayout extraLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle("");
        // Kept in a static field so other code can read the screen size without a context.
        displayMetrics = getResources().getDisplayMetrics();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_editor);

        rl = findViewById(R.id.rl);
        // Published after setContentView, so code reading the static instance finds the views
        // already bound.
        instance = this;

        ALSHDVPR_ActivityHolder.init(this);

        btnback=findViewById(R.id.back);
        btnback.setOnClickListener(new BackClickListener());

        mainLayout=findViewById(R.id.layoutPrincipal);
        zoomImageView = findViewById(R.id.imageView);
        detailsImage = findViewById(R.id.imageDetalhesTools);
        extraLayout=findViewById(R.id.sp_ext);
        imageContainer=findViewById(R.id.imageee);

        detailsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        extraLayout.setVisibility(View.VISIBLE);


        //inicia campo de nome
        titleButton=findViewById(R.id.ivNomeTopo);
        titleButton.setOnClickListener(new TitleClickListener(this));

        //inicia botões
        gal_btn = findViewById(R.id.chooseimg);
        play = findViewById(R.id.play);
        save = findViewById(R.id.save);

        play.setOnClickListener(new PlayClickListener());

        save.setOnClickListener(new SaveClickListener());


        // Sizes the gallery button against a 1080x1920 reference screen; on a 1440x2560 screen
        // this gives 1440*166/1080 = 221 by 2560*132/1920 = 176 pixels after integer division.
        LinearLayout.LayoutParams linearLayout=new LinearLayout.LayoutParams(((getResources().getDisplayMetrics().widthPixels)*166/1080),
                ((getResources().getDisplayMetrics().heightPixels)*132/1920));
        linearLayout.setMargins(5,5,5,5);
        gal_btn.setLayoutParams(linearLayout);

        projectLoaded=false;
        //BOTOES
        imageContainer.setOnClickListener(new GalleryClickListener(this));
        gal_btn.setOnClickListener(new PermissionClickListener(this));

        toolBar = findViewById(R.id.toolBar);
        // Toolbar and details image stay hidden until openProject makes them visible.
        toolBar.setVisibility(View.GONE);
        detailsImage.setVisibility(View.GONE);

        //inicia controles

        //controladores de toque
        lupaImageView = findViewById(R.id.imageZoom);
        lupaImageView.setVisibility(View.GONE);

        // A hardware layer lets the image view redraw the often-changing preview bitmap on the
        // GPU.
        zoomImageView.setLayerType(View.LAYER_TYPE_HARDWARE,null);

        //Historico
        historyControl = ALSHDVPR_Hist_contol.getInstance();
        //Ferramentas de edição [singleton]
        toolsControl = ALSHDVPR_Tools_control.getInstance(this);
        //listener para os controles de edição
        toolsControl.setToolListener(new ToolsListener(this));
        //listener para zoom na imagem
        zoomImageView.setScaleListener(new ScaleListener(this));

        // Listener de toque no canvas
        zoomImageView.setOnTouchListener(new CanvasTouchListener(this));

        //configura zoom nas imagens, ativado quando mode = 7
        if(toolsControl.getMode()==7)
            zoomImageView.setZoomAtivado(true);
        else
            zoomImageView.setZoomAtivado(false);

        // Check intent para abrir arquivo externo (share)
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    historyControl.clear();
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    loadImageFromUri(imageUri);
                    return;
                }
            }
        }


        // Request code 2 matches the check in onRequestPermissionsResult;
        // LastProjectCallback.onPermissionGranted reopens the last project.
        permissionCallback = new LastProjectCallback(this);
        ALSHDVPR_Utils.requestPermissionsWithRationale(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                getResources().getText(R.string.permissao_titulo).toString(),
                getResources().getText(R.string.permissao_texto).toString(),
                2,
                permissionCallback);
        initEmptyState();
        setLayout();
    }

    /**
     * Sizes the top bar, the three header buttons and the toolbar as fractions of a 1080x1920
     * reference; on a 1080x1920 screen the bar is 150 px high, each button 84 px square and the
     * toolbar 197 px high.
     */
    public void setLayout(){

        RelativeLayout.LayoutParams relativeLayout=new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels),
                ((getResources().getDisplayMetrics().heightPixels)*150/1920));
        rl.setLayoutParams(relativeLayout);

        relativeLayout=new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels)*84/1080,
                ((getResources().getDisplayMetrics().heightPixels)*84/1920));
        relativeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.leftMargin=30;
        btnback.setLayoutParams(relativeLayout);

        relativeLayout=new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels)*84/1080,
                ((getResources().getDisplayMetrics().heightPixels)*84/1920));
        relativeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.rightMargin=20;
        save.setLayoutParams(relativeLayout);

        relativeLayout=new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels)*84/1080,
                ((getResources().getDisplayMetrics().heightPixels)*84/1920));
        relativeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        // Play is placed by save's id, so save keeps its own rule and the two sit side by side at
        // the right edge.
        relativeLayout.addRule(RelativeLayout.LEFT_OF,save.getId());
        relativeLayout.rightMargin=30;
        play.setLayoutParams(relativeLayout);

        LinearLayout.LayoutParams linearLayout=new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
                (getResources().getDisplayMetrics().heightPixels)*197/1920);
        toolBar.setLayoutParams(linearLayout);
    }
    /**
     * Asks the VM to finalize and collect garbage before playback toggles; these calls are hints
     * and give no guarantee that memory is freed.
     */
    public void cleaner(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Swaps the magnifier between the start and end corners when the touch comes near it. With a
     * 1080 px wide canvas and a 300 px magnifier the offset is 150, so x > 630 in the top band
     * moves it to the start and x < 450 moves it to the end. The second check runs last, so if
     * both hold the magnifier ends at the end.
     */
    public void updateLupaPosition(float touchX, float touchY) {
        // Move a lupa para o início se o toque estiver sob ela no canto final
        int offset = lupaImageView.getWidth() / 2;
        if ( touchX > zoomImageView.getWidth() - lupaImageView.getWidth() - offset &&
                touchY < zoomImageView.getY() + lupaImageView.getHeight() + offset) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lupaImageView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            lupaImageView.setLayoutParams(layoutParams);
        }
        // Move a lupa para o fim se o toque estiver sob ela no canto inicial
        if ( touchX < lupaImageView.getWidth()+ offset &&
                touchY < zoomImageView.getY() + lupaImageView.getHeight() + offset) {
            lupaLayoutParams = (RelativeLayout.LayoutParams) lupaImageView.getLayoutParams();
            lupaLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lupaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            lupaImageView.setLayoutParams(lupaLayoutParams);
        }
    }

    //salva bitmap escalado
    public void saveScaledBitmap(Bitmap b) {
        if (b != null) {
            //PEGA ESCALA ATUAL
            Bitmap bmp = Bitmap.createScaledBitmap(b, (Math.round(b.getWidth() * project.getScale())),
                    Math.round(b.getHeight() * project.getScale()), true);


            //SALVA IMAGEM
            project.setMascara(bmp);
            new SaveProjectTask(this).execute();
        }
    }

    //atualiza icones do menu
    public void updateMenuIcons(Menu menu) {

        // The menu is null until onCreateOptionsMenu runs, so early calls do nothing; both items
        // stay hidden until a project exists.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_save);
            item.setIcon(ALSHDVPR_Utils.getTintedDrawable(this,R.drawable.back_unpresed,Color.WHITE));

            item.setVisible(project != null);

            item = menu.findItem(R.id.action_preview);
            item.setIcon(ALSHDVPR_Utils.getTintedDrawable(this,R.drawable.ic_play,Color.WHITE));
            item.setVisible(project != null);
        }
    }

    //abre projeto
    private void openProject(ALSHDVPR_Projecto p) {
        // The current project is released first, so its animation stops before a new one is set. p
        // must not be null. If a project whose photo is not loaded cannot load it, it is written back
        // and not opened, and projectLoaded stays false.
        releaseCurrentProject();
        if (p.getBitmap() == null) {
            if (!p.loadImage(this, dbHelper)) {
                p.save(dbHelper);
                return;
            }
        }
        detailsImage.setClickable(false);
        // The id is stored so loadLastProject can reopen this project next time; commit writes
        // synchronously.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("idUltimoProjeto", p.getId());
        editor.commit();

        this.project = p;
        this.projectLoaded = true;

        toolsControl.setControlsEnabled(true);
        // Restores the working cache from the stored mask by dividing by the scale, e.g. a 500x400
        // mask at scale 0.5 yields a 1000x800 cache bitmap.
        if (p.getMask() != null) {
            Bitmap b = Bitmap.createScaledBitmap(p.getMask(), (Math.round(p.getMask().getWidth() * (1.0f / p.getScale()))),
                    Math.round(p.getMask().getHeight() * (1.0f / p.getScale())), true);
            toolsControl.setCacheBitmap(b);
        }
        toolBar.setVisibility(View.VISIBLE);
        detailsImage.setVisibility(View.VISIBLE);
        updateMenuIcons(menu);
        // The frame listener must be attached before the first refresh so that played frames reach
        // the image view.
        animControl = ALSHDVPR_Anim_control.getOrCreate(project);
        animControl.setFrameListener(new AnimFrameListener(this));
        refreshImage();
    }

    //abre ultimo projeto
    public void loadLastProject() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        long id = prefs.getLong("idUltimoProjeto", -1);
        if (id != -1) {
            ALSHDVPR_Projecto projecto = dbHelper.getProjecto(id);
            if (projecto != null) {
                openProject(projecto);
                return;
            }
            // A stored id whose project no longer exists is removed so it is not tried again.
            prefs.edit().remove("idUltimoProjeto").commit();
        }

        ALSHDVPR_Projecto p = dbHelper.getLastProjecto();
        if (p != null) {
            openProject(p);
            return;
        }

        handlePickResult(MainActivity.lastResultData, MainActivity.lastRequestCode,MainActivity.lastResultCode);
        detailsImage.setClickable(true);
    }

    /**
     * Resets tool and zoom state, then handles a result the same way as onActivityResult: a
     * project id extra opens that project; otherwise request code 1 with RESULT_OK loads the
     * picked image.
     */
    public void handlePickResult(Intent data,int requestCode, int resultCode){
        toolsControl.onRelease();
        zoomImageView.reset();
        detailsImage.setVisibility(View.GONE);


        if (data != null) {

            if (data.hasExtra("idProjeto")) {
                historyControl.clear();
                ALSHDVPR_Projecto p =  dbHelper.getProjecto(data.getLongExtra("idProjeto", -1));
                openProject(p);
            } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                historyControl.clear();
                loadImageFromUri(data.getData());
            }
        }
        // If the open project has been deleted from the database, history is cleared and the last
        // available project is opened instead.
        if (project != null &&  dbHelper.getProjecto(project.getId()) == null) {
            historyControl.clear();
            loadLastProject();
        }
    }

    //PERMISSAO: USAR GALERIA
    public void requestStoragePermission() {
        // Tool press and zoom are reset before the picker opens, so returning from the gallery
        // starts from a neutral state.
        toolsControl.onRelease();
        zoomImageView.reset();

        permissionCallback = new GalleryPickCallback(this);
        ALSHDVPR_Utils.requestPermissionsWithRationale(ALSHDVPR_JavaActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                getResources().getText(R.string.permissao_titulo).toString(),
                getResources().getText(R.string.permissao_texto).toString(),
                2,
                permissionCallback);
    }

    //libera o projeto
    private void releaseCurrentProject() {
        // The animation is stopped only if a controller was bound by an earlier openProject; the
        // tool state is reset and the controls disabled in every case.
        if (animControl != null) {
            animControl.stop(this);
            toolsControl.onRelease();
        }
        this.projectLoaded = false;
        //INICIA VARIAVEIS DE ESTADO
        toolsControl.resetState();
        toolsControl.setControlsEnabled(false);
        zoomImageView.reset();
    }

    //abre arquivo da galeria
    public void loadImageFromUri(Uri imageUri) {
        projectLoaded = false;
        historyControl.clear();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int maxDimension = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            if (maxDimension > ALSHDVPR_SaveActivity.MAX_RESOLUTION) {
                //maximo suportado atualmente
                maxDimension = ALSHDVPR_SaveActivity.MAX_RESOLUTION;
            }
            //scaling and rotation
            options.inSampleSize = ALSHDVPR_Utils.calculateInSampleSize(options, maxDimension, maxDimension);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inScaled = false;
            is = getContentResolver().openInputStream(imageUri);
            Bitmap src = BitmapFactory.decodeStream(is, null, options);
            // The suffix is a random integer from 0 to 999999 appended to the localized project
            // name.
            String projectName = getResources().getString(R.string.project_name) + "_" + (int)(Math.random() * 1000000);
            int orientation = ALSHDVPR_Utils.getExifOrientation(imageUri, this);
            is.close();

            //rotate if needed
            if (orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation);
                src = Bitmap.createBitmap(src, 0, 0,  src.getWidth(),
                        src.getHeight() , matrix, true);
            }
            //create project
            Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
            ALSHDVPR_Projecto projecto = new ALSHDVPR_Projecto(projectName,
                    bmp, ALSHDVPR_Utils.saveBitmapAsPng(this,src,projectName));
            // The stored resolution is the capped longest side, not the size of the decoded
            // bitmap.
            projecto.setResolution(maxDimension);
            projecto.insert(dbHelper);

            openProject(projecto);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
        } finally {
            // A failed read or decode closes the stream it left open.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    //MOSTRA EFEITOS NA TELA
    public void refreshImage() {
        // Does nothing until a project is open; the first successful refresh also hides the
        // empty-state layout.
        if (projectLoaded) {
            extraLayout.setVisibility(View.GONE);
        previewBitmap = animControl.render(previewMode, zoomImageView.getZoomScale());
        toolsControl.drawOverlay(previewBitmap, zoomImageView.getZoomScale());
        // Only modes 2, 3 and 6 show the magnifier during a touch, so only they need its bitmap
        // updated.
        if (toolsControl.getMode() == 3 ||
            toolsControl.getMode() == 6 ||
            toolsControl.getMode() == 2) {
            lupaImageView.setZoomedBitmap(previewBitmap, zoomImageView.getZoomScale());
        }

        zoomImageView.setImageBitmap(previewBitmap);
        zoomImageView.invalidate();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            if (data.hasExtra("idProjeto")) {
                historyControl.clear();
                ALSHDVPR_Projecto p =  dbHelper.getProjecto(data.getLongExtra("idProjeto", -1));
                openProject(p);
            } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                historyControl.clear();
                loadImageFromUri(data.getData());
            }
        }
        if (project != null &&  dbHelper.getProjecto(project.getId()) == null) {
            historyControl.clear();
            loadLastProject();
        }
    }


    @Override
    public void onBackPressed() {
        // Returns to MainActivity in a fresh task and closes every activity in this task's
        // affinity, rather than popping back.
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu=menu;
        getMenuInflater().inflate(R.menu.menu_secundario, menu);
        updateMenuIcons(menu);
        return true;
    }


    @Override
    public void onLowMemory() {
        // Requests a collection before the framework's own low-memory handling.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }



    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only shows a toast; the new intent is not otherwise processed.
        Toast.makeText(this, "NEW INTENT", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection


        switch (item.getItemId()) {
            // Toggles the tools controller's pressed state, the same toggle the play button
            // performs, after clearing any selection.
            case R.id.action_preview:
                toolsControl.clearSelection();
                if (toolsControl.isPressed()) {
                    toolsControl.onRelease();
                } else {
                    toolsControl.onPress();
                }
                return true;

            // Stops playback and resets zoom; it does not open the save screen, which
            // SaveClickListener does.
            case R.id.action_save:

                toolsControl.clearSelection();
                toolsControl.onRelease();

                zoomImageView.reset();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The pressed state is released before the activity pauses.
        toolsControl.onRelease();
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Percorre os resultados sem tomar nenhuma ação
        if (requestCode == 2) {
            int length = grantResults.length;
            for (int index = 0; index < length && grantResults[index] == PackageManager.PERMISSION_GRANTED; index++) {
            }
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initEmptyState() {
    }

    /**
     * Escuta toques no canvas
     */
    class CanvasTouchListener implements View.OnTouchListener {

        private final ALSHDVPR_JavaActivity activity;

        CanvasTouchListener(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false lets the image view handle the event itself, which happens when no
            // project is open or while the tools controller is pressed.
            if (!projectLoaded) {
                return false;
            }
            Rect imgZoomBounds = zoomImageView.getDrawable().getBounds();
            final int x = (zoomImageView.getWidth() - imgZoomBounds.right) / 2, y = (zoomImageView.getHeight() - imgZoomBounds.bottom) / 2;

            if (toolsControl.isPressed()) {
                return false;
            } else {
                // Maps the pointer into bitmap space by inverting the image matrix and adding the
                // scroll offset; with a matrix of scale 2 and translation 100 and no scroll,
                // screen x 300 maps to (300-100)/2 = 100.
                final int index = motionEvent.getActionIndex();
                float[] coords = new float[]{motionEvent.getX(index), motionEvent.getY(index)};
                final Matrix matrix = new Matrix();
                zoomImageView.getImageMatrix().invert(matrix);
                matrix.postTranslate(zoomImageView.getScrollX(), zoomImageView.getScrollY());
                matrix.mapPoints(coords);
                final float xx = coords[0];
                final float yy = coords[1];
                // Rebuilt on every event at the current position, unlike currentPoint, which lives
                // across the whole gesture.
                final ALSHDVPR_Ponto pontoToque = new ALSHDVPR_Ponto(xx, yy, true);//PONTO ATUAL

                toolsControl.setSizeToolVisible(false);
                toolsControl.onAlphaChanged(false);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setFilterBitmap(true);
                paint.setColor(Color.RED);
                paint.setMaskFilter(toolsControl.getBlurFilter(zoomImageView.getZoomScale()));

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDown = true;
                    touchX = xx;
                    touchY = yy;
                    currentPoint = new ALSHDVPR_Ponto(touchX, touchY, true);
                    // On DOWN, modes 1 and 5 add a new point at once unless an equal one exists,
                    // mode 2 only shows the magnifier and highlight, modes 3 and 6 back up the
                    // cache and preview a cut or erase, and mode 4 clears the selection.
                    switch (toolsControl.getMode()) {
                        case 1:
                            currentPoint = new ALSHDVPR_Ponto(touchX, touchY, false);
                            //addPonto
                            if (!animControl.containsPonto(currentPoint)) {
                                project.addPonto(dbHelper, currentPoint);
                                animControl.addPonto(currentPoint);

                            }
                            break;
                        case 2:

                            updateLupaPosition(touchX, touchY);
                            refreshImage();
                            lupaImageView.setFocus(xx, yy);
                            lupaImageView.setVisibility(View.VISIBLE);
                            animControl.setHighlightPonto(pontoToque);
                            break;
                        case 3:
                            updateLupaPosition(xx, yy);
                            toolsControl.setShowCircle(true);
                            backupBitmap = ALSHDVPR_Tools_control.getCacheBitmap();
                            if(backupBitmap!=null){
                                backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            toolsControl.previewCut(touchX, touchY, zoomImageView.getZoomScale());
                            refreshImage();
                            lupaImageView.setFocus(xx, yy);
                            lupaImageView.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            toolsControl.clearSelection();
                            break;
                        case 5:
                            currentPoint = new ALSHDVPR_Ponto(touchX, touchY, false);

                            if (!animControl.containsPonto(currentPoint)) {
                                //addPonto
                                project.addPonto(dbHelper, currentPoint);
                                animControl.addPonto(currentPoint);

                                //add point to the freehand points list
                                freehandPoints = new CopyOnWriteArrayList<ALSHDVPR_Ponto>();
                                freehandPoints.add(currentPoint);
                            }
                            break;
                        case 6:
                                updateLupaPosition(xx, yy);
                                toolsControl.setShowCircle(true);
                                backupBitmap = ALSHDVPR_Tools_control.getCacheBitmap();
                                if(backupBitmap!=null){
                                    backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                toolsControl.previewErase(touchX, touchY, zoomImageView.getZoomScale());
                                refreshImage();
                                lupaImageView.setFocus(xx, yy);
                                lupaImageView.setVisibility(View.VISIBLE);
                                break;
                    }//fim switch
                    refreshImage();
                    return true;
                } else {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // MOVE without a DOWN handled here, for example after returning false
                        // earlier in the gesture, is consumed without effect.
                        if (!touchDown) {
                            return true;
                        }
                        switch (toolsControl.getMode()) {
                            case 1:
                                //atualiza motion
                                currentPoint.moveTo(xx, yy);

                                break;
                            case 2:
                                // The magnifier position uses raw screen coordinates, while its
                                // focus uses the mapped bitmap coordinates.
                                updateLupaPosition(motionEvent.getX(), motionEvent.getY());
                                refreshImage();
                                //move lupa
                                lupaImageView.setFocus(xx, yy);

                                //atualiza position
                                animControl.setHighlightPonto(pontoToque);
                                break;
                            case 3:
                                //atualiza mascara
                                updateLupaPosition(motionEvent.getX(), motionEvent.getY());
                                toolsControl.previewCut(xx, yy,zoomImageView.getZoomScale());

                                refreshImage();
                                lupaImageView.setFocus(xx, yy);
                                break;
                            case 5:

                                currentPoint.moveTo(xx, yy);
                                //verify the distance between the last point and the current point
                                float distance = currentPoint.distanceTo(pontoToque);
                                // The spacing limit is divided by the zoom so it stays constant on
                                // screen; a sequence size of 60 at zoom 2 gives 30 bitmap pixels.
                                float distanceLimit = toolsControl.getSequenceSize() / zoomImageView.getZoomScale();

                                if (distance>=distanceLimit) {

                                    //the current point becomes the last one
                                    project.updatePonto(dbHelper, currentPoint);

                                    //creates a new one on end of mouse/tap/finger
                                    currentPoint = new ALSHDVPR_Ponto(xx, yy, false);
                                    project.addPonto(dbHelper, currentPoint);
                                    //addPonto
                                    animControl.addPonto(currentPoint);
                                    //add point to the freehand points list
                                    freehandPoints.add(currentPoint);
                                }
                                break;
                            case 4:
                                // The selection spans from the DOWN point to the current position;
                                // the delete button shows only if the animation controller reports
                                // selected points.
                                toolsControl.setSelection(currentPoint, pontoToque, 1.0f / zoomImageView.getZoomScale());
                                if (animControl.hasSelectedPonto())
                                    toolsControl.setDeleteVisible(true);//show delete button
                                else
                                    toolsControl.setDeleteVisible(false);//hide delete button
                                break;
                            case 6:
                                //atualiza mascara
                                updateLupaPosition(motionEvent.getX(), motionEvent.getY());
                                toolsControl.previewErase(xx,yy,zoomImageView.getZoomScale());

                                refreshImage();
                                lupaImageView.setFocus(xx, yy);
                                break;
                        }//fim switch
                        refreshImage();
                        return true;
                    } else {
                        // Any action other than DOWN or MOVE ends the gesture here, including
                        // pointer-up values that do not equal either constant.
                        touchDown = false;
                        lupaImageView.setVisibility(View.GONE);
                        //executa ação
                        switch (toolsControl.getMode()) {
                            // Mode 1 writes the point's final position and records it in history.
                            case 1:
                                //EXECUTA POSICAO FINAL DO MOTION
                                currentPoint.moveTo(xx, yy);
                                project.updatePonto(dbHelper, currentPoint);
                                historyControl.recordPonto(currentPoint, true);
                                break;
                            case 2:
                                //addPonto
                                project.addPonto(dbHelper, pontoToque);
                                animControl.addPonto(pontoToque);

                                historyControl.recordPonto(pontoToque, true);

                                animControl.setHighlightPonto(null);
                                break;
                            case 3:
                                //atualiza imagem
                                toolsControl.setShowCircle(false);
                                Bitmap srcBmp = ALSHDVPR_Tools_control.getCacheBitmap();
                                // The edited mask is stored scaled and saved in the background,
                                // and history gets the before and after bitmaps for the cut.
                                saveScaledBitmap(srcBmp);
                                historyControl.recordBitmap(backupBitmap, srcBmp, true);
                                break;
                            case 5:
                                //EXECUTA POSICAO FINAL DA SEQUENCE

                                currentPoint.moveTo(xx, yy);
                                project.updatePonto(dbHelper, currentPoint);
                                // The whole freehand stroke is recorded as one history entry.
                                historyControl.recordPontos(freehandPoints, true);
                                break;
                            case 4:
                                toolsControl.setSelection(currentPoint, pontoToque, 1.0f / zoomImageView.getZoomScale());
                                toolsControl.setShowRect(false);
                                break;
                            case 6:
                                //atualiza imagem
                                toolsControl.setShowCircle(false);
                                Bitmap srcB = ALSHDVPR_Tools_control.getCacheBitmap();
                                saveScaledBitmap(srcB);
                                try {
                                    historyControl.recordBitmap(backupBitmap, srcB, false);
                                } catch (Exception ex) {
                                }
                                break;
                        }//fim switch
                        refreshImage();
                        // Menu items become visible once a project exists.
                        updateMenuIcons(menu);
                        return true;
                    }//fim else ACTION_UP
                }//fim else ACTION_DOWN
            }
        }
    }

    /**
     * Writes the whole project to the database on AsyncTask's background thread; it reads
     * activity.project when it runs, not when it is created.
     */
    class SaveProjectTask extends AsyncTask<Void, Void, Void> {

        private final ALSHDVPR_JavaActivity activity;

        SaveProjectTask(ALSHDVPR_JavaActivity act) {
            super();
            this.activity = act;
        }

        @Override
        public Void doInBackground(Void... voids) {
            activity.project.save(activity.dbHelper);
            return null;
        }
    }

    /**
     * Escuta eventos de escala/zoom
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final ALSHDVPR_JavaActivity activity;

        ScaleListener(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            activity.refreshImage();
            return super.onScale(detector);
        }
    }

    /**
     * Listener das ferramentas de edição
     */
    class ToolsListener implements ALSHDVPR_Tools_control.ToolListener {
        private final ALSHDVPR_JavaActivity activity;

        ToolsListener(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        //Inicia animacao
        @Override
        public void onStart() {
            activity.zoomImageView.reset();
            if(activity.toolsControl.getMode() == 7){
                activity.zoomImageView.setZoomAtivado(false);
            }
            project.reload(dbHelper);
            activity.toolsControl.setMaxRadius(project.getDurationMs());
            activity.animControl.setDuration(project.getDurationMs());
            activity.animControl.startAnimation();
            if (activity.menu != null) {
                activity.menu.findItem(R.id.action_preview)
                        .setIcon(ALSHDVPR_Utils.getTintedDrawable(activity,R.drawable.ic_pause,Color.WHITE));
            }
        }

        @Override
        public void onSizeStart(int size) {
            // Updates the playing duration live while the size control moves; onSizeStop persists
            // it.
            activity.animControl.setDuration(size);
        }

        @Override
        public void onSizeChanged(int size, Bitmap toolBitmap) {
            if (toolBitmap != null) {
                // create a bitmap to be used as an informational image
                Bitmap bmp = Bitmap.createBitmap(activity.previewBitmap.getWidth(), 50,
                        Bitmap.Config.ARGB_8888);
                // draw a black background
                Canvas canvas = new Canvas(bmp);

                canvas.drawColor(Color.argb(ALSHDVPR_Tools_control.getDefaultAlpha(), 0, 0, 0));

                // if the tool bitmap is available display it centralized
                canvas.drawBitmap(toolBitmap, (bmp.getWidth() / 2) - (toolBitmap.getWidth() / 2),
                        (bmp.getHeight() / 2), null);

                ALSHDVPR_JavaActivity.detailsImage.setImageBitmap(bmp);
                detailsImage.setVisibility(View.VISIBLE);
                class HideToolPreview implements Runnable {
                    @Override
                    public void run() {
                        detailsImage.setVisibility(View.GONE);
                    }
                }
                final Handler handler = new Handler();
                handler.postDelayed(new HideToolPreview(), 1000);
            } else {
                activity.zoomImageView.setZoomAtivado(false);
                activity.refreshImage();
            }

        }

        @Override
        public void onStop() {
            // Zoom comes back only in mode 7, matching how onCreate set it up.
            if(activity.toolsControl.getMode() == 7){
                activity.zoomImageView.setZoomAtivado(true);
            }
            if (animControl != null) {
                animControl.stop(activity);
            }
            if (activity.menu != null) {

                activity.menu.findItem(R.id.action_preview)
                        .setIcon(ALSHDVPR_Utils.getTintedDrawable(activity,R.drawable.ic_play,Color.WHITE));
            }
            activity.refreshImage();
        }

        @Override
        public void onSizeStop(int size) {
            // The final size becomes the animation duration and is saved with the project.
            animControl.setDuration(size);
            project.setDuration(size);
            project.save(dbHelper);
        }

        @Override
        public void onBrushChanged(int brushSize, Bitmap toolBitmap) {
            if (toolBitmap != null) {
                class HideLupaPreview implements Runnable {
                    @Override
                    public void run() {
                        detailsImage.setVisibility(View.GONE);
                    }
                }
                Bitmap bmp = Bitmap.createBitmap(activity.previewBitmap.getWidth(), activity.previewBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                float left = (bmp.getWidth() / 2.0f) - (toolBitmap.getWidth() / 2.0f),
                        top = (bmp.getHeight() / 2.0f) - (toolBitmap.getHeight() / 2.0f);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setAlpha(ALSHDVPR_Tools_control.getDefaultAlpha());
                canvas.drawBitmap(toolBitmap, left, top, paint);
                ALSHDVPR_JavaActivity.detailsImage.setImageBitmap(bmp);

                final Handler handler = new Handler();
                handler.postDelayed(new HideLupaPreview(), 1000);
            }
        }

        @Override
        public void onStabilizeClicked() {
            // Each tool button except zoom turns zoom gestures off and redraws, so canvas touches
            // go to the editing logic.
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onSelectClicked() {
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onZoomClicked() {
            // The zoom tool turns zoom gestures on.
            activity.zoomImageView.setZoomAtivado(true);
            activity.refreshImage();
        }

        @Override
        public void onMotionClicked() {
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onSequenceClicked() {
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onMaskClicked() {
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onEraseClicked() {
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
        }

        //apaga os pontos selecionados
        @Override
        public void onDeleteClicked() {

            // Deletion runs in order: database first, then the animation controller's selection,
            // then a history entry with the removed points.
            List<ALSHDVPR_Ponto> selectedPoints = activity.animControl.getSelectedPontos();

            if (selectedPoints != null && !selectedPoints.isEmpty()) {

                //apaga do db
                project.deletePontos(dbHelper, selectedPoints);

                activity.animControl.removeSelectedPontos();

                //salva edição no histórico dos pontos
                activity.historyControl.recordPontos(selectedPoints, false);
            }
            // The delete button is hidden and the view redrawn even when nothing was selected.
            activity.toolsControl.setDeleteVisible(false);
            activity.zoomImageView.setZoomAtivado(false);
            activity.refreshImage();
            updateMenuIcons(menu);
        }

    }

    /**
     * Sends frames from the animation controller to the canvas.
     */
    class AnimFrameListener implements ALSHDVPR_Anim_control.FrameListener {

        private final ALSHDVPR_JavaActivity activity;

        AnimFrameListener(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFrame(Bitmap frame) {
            // Frames are shown only while a project is open and the tools controller is pressed;
            // otherwise refreshImage decides what the canvas shows.
            if (projectLoaded && activity.toolsControl.isPressed())
                activity.zoomImageView.setImageBitmap(frame);

        }
    }

    /**
     * Reopens the last project once storage permission is reported as granted.
     */
    class LastProjectCallback implements PermissionCallback {
        private final ALSHDVPR_JavaActivity activity;

        LastProjectCallback(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionGranted() {
            activity.loadLastProject();
        }
    }

    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Playback is stopped and the play icon reset before the save screen starts, so the
            // project is passed in a stopped state.
            play.setImageResource(R.drawable.ic_play);
            toolsControl.clearSelection();
            toolsControl.onRelease();
            zoomImageView.reset();
            // Inicia activity de salvamento
            Intent i = new Intent(ALSHDVPR_JavaActivity.this, ALSHDVPR_SaveActivity.class);
            // The project object itself is passed as the intent extra under the save activity's
            // key.
            i.putExtra(ALSHDVPR_SaveActivity.PROJECT_EXTRA_KEY, project);
            startActivity(i);
        }

    }

    class PlayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

                // Requests a collection, then toggles playback and swaps the play and pause icons
                // to match the new state.
                cleaner();

                toolsControl.clearSelection();
                if (toolsControl.isPressed()) {
                    toolsControl.onRelease();
                    play.setImageResource(R.drawable.ic_play);
                } else {
                    toolsControl.onPress();
                    play.setImageResource(R.drawable.ic_pause);
                }

        }
    }

    class PermissionClickListener implements View.OnClickListener {

        private final ALSHDVPR_JavaActivity activity;

        PermissionClickListener(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {

            // Starts the permission and gallery flow whether or not a project is loaded.
            if (activity.projectLoaded) {
                activity.requestStoragePermission();
            }
            else
                activity.requestStoragePermission();
            }
        }

    class BackClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            // Same as the system back action: returns to MainActivity in a new task.
            onBackPressed();
        }
    }
    class TitleClickListener implements View.OnClickListener{
        private final ALSHDVPR_JavaActivity activity;

        TitleClickListener(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View view){
        }
    }

    class GalleryClickListener implements View.OnClickListener{

        private final ALSHDVPR_JavaActivity activity;

        GalleryClickListener(ALSHDVPR_JavaActivity activity){
            this.activity = activity;
        }
        @Override
        public void onClick(View view) {
            // Only the empty state reacts, so tapping the placeholder picks an image while an open
            // project ignores taps.
            if (!activity.projectLoaded)
                activity.requestStoragePermission();//mostra galeria
        }
    }

    /**
     * Passed to requestPermissionsWithRationale; onPermissionGranted runs the action that needed
     * storage access.
     */
    public interface PermissionCallback {
        public void onPermissionGranted();
    }

    /**
     * Opens an image picker with request code 1, which onActivityResult and handlePickResult treat
     * as a gallery pick. If no app can handle the intent, nothing happens.
     */
    class GalleryPickCallback implements PermissionCallback {

        private final ALSHDVPR_JavaActivity activity;

        GalleryPickCallback(ALSHDVPR_JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionGranted() {

            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {

                // The chooser title comes from resources; request code 1 is what the result
                // handlers check.
                activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.tools_escolha_imagem)), 1);

            }
        }

    }
}
