package pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView.ALSHDVPR_DataBaseHelper;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;

/**
 * A project: the photo (stored as a PNG file at uri), its mask, its points and the video
 * settings. Points and the mask are kept at the photo's size; the editor works on the photo
 * scaled so its longer side is 800 px, and getScale converts between the two.
 */
public class ALSHDVPR_Projecto implements Parcelable {

    public static final String CRIAR_TABELA = "CREATE TABLE tb_projeto (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "descricao TEXT, mascara BLOB, uri TEXT, resolucao INTEGER, tempo INTEGER)";
    public static final String UPDATE_TABELA = "DROP TABLE IF EXISTS tb_projeto";

    /** A new project's loop length in ms. */
    private static final int TEMPO_PADRAO = 6000;
    /** Longer side of the photo in the editor. */
    private static final float TAMANHO_EDITOR = 800.0f;

    private long id;
    private String descricao;
    private Bitmap mascara;
    private Uri uri;
    private int resolucao;
    private int tempo;
    private Bitmap bitmap;
    private final List<ALSHDVPR_Ponto> pontos = new ArrayList<>();

    public ALSHDVPR_Projecto(long id, String descricao, Bitmap mascara, Uri uri, int resolucao, int tempo) {
        this.id = id;
        this.descricao = descricao;
        this.mascara = mascara;
        this.uri = uri;
        this.resolucao = resolucao;
        this.tempo = tempo;
    }

    public ALSHDVPR_Projecto(String descricao, Bitmap bitmap, Uri uri) {
        this(-1, descricao, null, uri, 0, TEMPO_PADRAO);
        this.bitmap = bitmap;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return descricao;
    }

    public Bitmap getMask() {
        return mascara;
    }

    public void setMascara(Bitmap mascara) {
        this.mascara = mascara;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * The photo's longer side over the editor's 800 px.
     */
    public float getScale() {
        return Math.max(getWidth(), getHeight()) / TAMANHO_EDITOR;
    }

    public int getResolution() {
        return resolucao;
    }

    public void setResolution(int resolucao) {
        this.resolucao = resolucao;
    }

    public int getDurationMs() {
        return tempo;
    }

    public void setDuration(int tempo) {
        this.tempo = tempo;
    }

    /**
     * The points at the photo's size.
     */
    public List<ALSHDVPR_Ponto> getPontos() {
        return pontos;
    }

    /**
     * Decodes the photo from the uri's file. Answers false when it can't.
     */
    public boolean loadImage(Context context, ALSHDVPR_DataBaseHelper db) {
        if (uri != null && uri.getPath() != null) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        }
        return bitmap != null;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("descricao", descricao);
        values.put("mascara", mascara == null ? null : ALSHDVPR_Utils.bitmapToPngBytes(mascara, 100));
        values.put("uri", uri == null ? null : uri.toString());
        values.put("resolucao", resolucao);
        values.put("tempo", tempo);
        return values;
    }

    private static String[] idArg(long id) {
        return new String[]{String.valueOf(id)};
    }

    public void insert(ALSHDVPR_DataBaseHelper db) {
        id = db.getWritableDatabase().insert("tb_projeto", null, toValues());
    }

    public void save(ALSHDVPR_DataBaseHelper db) {
        db.getWritableDatabase().update("tb_projeto", toValues(), "id=?", idArg(id));
    }

    /**
     * Reads the row's title, photo uri, resolution and duration back. The mask stays as it is:
     * the editor owns it and saves it in the background.
     */
    public void reload(ALSHDVPR_DataBaseHelper db) {
        Cursor cursor = db.getReadableDatabase().query("tb_projeto",
                new String[]{"descricao", "uri", "resolucao", "tempo"}, "id=?", idArg(id), null, null, null);
        if (cursor.moveToFirst()) {
            descricao = cursor.getString(0);
            uri = cursor.isNull(1) ? null : Uri.parse(cursor.getString(1));
            resolucao = cursor.getInt(2);
            tempo = cursor.getInt(3);
        }
        cursor.close();
    }

    public void loadPontos(ALSHDVPR_DataBaseHelper db) {
        pontos.clear();
        Cursor cursor = db.getReadableDatabase().query("tb_ponto",
                new String[]{"id", "x", "y", "x_destino", "y_destino", "fixo"}, "id_projeto=?", idArg(id),
                null, null, "id");
        while (cursor.moveToNext()) {
            ALSHDVPR_Ponto p = cursor.getInt(5) != 0
                    ? new ALSHDVPR_Ponto(cursor.getFloat(1), cursor.getFloat(2), true)
                    : new ALSHDVPR_Ponto(cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3), cursor.getFloat(4));
            p.id = cursor.getLong(0);
            pontos.add(p);
        }
        cursor.close();
    }

    private ContentValues pontoValues(ALSHDVPR_Ponto p) {
        ContentValues values = new ContentValues();
        values.put("id_projeto", id);
        values.put("x", p.getX());
        values.put("y", p.getY());
        values.put("x_destino", p.getTargetX());
        values.put("y_destino", p.getTargetY());
        values.put("fixo", p.isFixed() ? 1 : 0);
        return values;
    }

    private int indexOfPonto(long pontoId) {
        for (int i = 0; i < pontos.size(); i++) {
            if (pontos.get(i).id == pontoId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores a point given at the editor's scale. The point gets the row's id, so that later
     * updates and deletes find it.
     */
    public void addPonto(ALSHDVPR_DataBaseHelper db, ALSHDVPR_Ponto p) {
        ALSHDVPR_Ponto stored = p.scaled(getScale());
        p.id = db.getWritableDatabase().insert("tb_ponto", null, pontoValues(stored));
        stored.id = p.id;
        pontos.add(stored);
    }

    public void updatePonto(ALSHDVPR_DataBaseHelper db, ALSHDVPR_Ponto p) {
        ALSHDVPR_Ponto stored = p.scaled(getScale());
        db.getWritableDatabase().update("tb_ponto", pontoValues(stored), "id=?", idArg(p.id));
        int index = indexOfPonto(p.id);
        if (index >= 0) {
            pontos.set(index, stored);
        }
    }

    public void deletePontos(ALSHDVPR_DataBaseHelper db, List<ALSHDVPR_Ponto> list) {
        for (ALSHDVPR_Ponto p : list) {
            db.getWritableDatabase().delete("tb_ponto", "id=?", idArg(p.id));
            int index = indexOfPonto(p.id);
            if (index >= 0) {
                pontos.remove(index);
            }
        }
    }

    // Parcelable: the save screen reads only the id and reloads the project from the database.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(descricao);
        dest.writeString(uri == null ? null : uri.toString());
        dest.writeInt(resolucao);
        dest.writeInt(tempo);
    }

    public static final Creator<ALSHDVPR_Projecto> CREATOR = new Creator<ALSHDVPR_Projecto>() {
        @Override
        public ALSHDVPR_Projecto createFromParcel(Parcel in) {
            long id = in.readLong();
            String descricao = in.readString();
            String uri = in.readString();
            return new ALSHDVPR_Projecto(id, descricao, null, uri == null ? null : Uri.parse(uri),
                    in.readInt(), in.readInt());
        }

        @Override
        public ALSHDVPR_Projecto[] newArray(int size) {
            return new ALSHDVPR_Projecto[size];
        }
    };
}
