/*
 * Keeps one shared SQLite helper for the database "Zoetropic" at schema version 2 and reads saved
 * projects back from tb_projeto. Each lookup builds an ALSHDVPR_Projecto from the row's id,
 * description, URI, resolution and time columns, and decodes the stored mask blob when there is
 * one. It then calls loadPontos with this helper, so the project loads its points through the same
 * database. Any version change, up or down, runs both UPDATE_TABELA statements and then onCreate.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.DataView;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Projecto;

public class ALSHDVPR_DataBaseHelper extends SQLiteOpenHelper {
    private static ALSHDVPR_DataBaseHelper instance;

    /**
     * The single instance is built on the first call. Synchronized so two threads cannot each
     * build one; later calls ignore the context passed.
     */
    public static synchronized ALSHDVPR_DataBaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ALSHDVPR_DataBaseHelper(context);
        }
        return instance;
    }

    private ALSHDVPR_DataBaseHelper(Context context) {
        super(context, "Zoetropic", null, 2);
    }

    /**
     * Returns the row with the highest id, or null when the table is empty. The mask blob is
     * decoded and copied into a mutable ARGB_8888 bitmap so it can be drawn on; a null blob leaves
     * the mask unset.
     */
    public synchronized ALSHDVPR_Projecto getLastProjecto() {
        ALSHDVPR_Projecto projecto = null;
        Cursor cursor = getReadableDatabase().query("tb_projeto", new String[]{"id", "descricao", "mascara", "uri", "resolucao", "tempo"}, "id=(SELECT MAX(id)  FROM tb_projeto)", null, null, null, null, null);
        if (cursor.moveToFirst()) {
            projecto = new ALSHDVPR_Projecto(Integer.parseInt(cursor.getString(0)), cursor.getString(1), null, Uri.parse(cursor.getString(3)), cursor.getInt(4), cursor.getInt(5));
            projecto.setResolution(cursor.getInt(4));
            projecto.setDuration(cursor.getInt(5));
            if (cursor.getBlob(2) != null) {
                projecto.setMascara(ALSHDVPR_Utils.decodeBitmapBytes(cursor.getBlob(2)).copy(Bitmap.Config.ARGB_8888, true));
            }
            projecto.loadPontos(this);
        }
        cursor.close();
        return projecto;
    }

    public synchronized ALSHDVPR_Projecto getProjecto(long id) {
        ALSHDVPR_Projecto projecto = null;
        // Matches only the row whose id equals the argument; null is returned when there is none.
        Cursor cursor = getReadableDatabase().query("tb_projeto", new String[]{"id", "descricao", "mascara", "uri", "resolucao", "tempo"}, "id=?", new String[]{String.valueOf(id)}, null, null, "id", null);
        if (cursor != null && cursor.moveToFirst()) {
            projecto = new ALSHDVPR_Projecto(Integer.parseInt(cursor.getString(0)), cursor.getString(1), null, Uri.parse(cursor.getString(3)), cursor.getInt(4), cursor.getInt(5));
            if (cursor.getBlob(2) != null) {
                projecto.setMascara(ALSHDVPR_Utils.decodeBitmapBytes(cursor.getBlob(2)).copy(Bitmap.Config.ARGB_8888, true));
            }
            projecto.loadPontos(this);
        }
        cursor.close();
        return projecto;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ALSHDVPR_Projecto.CRIAR_TABELA);
        db.execSQL(ALSHDVPR_Ponto.CRIAR_TABELA);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(ALSHDVPR_Ponto.UPDATE_TABELA);
        db.execSQL(ALSHDVPR_Projecto.UPDATE_TABELA);
        onCreate(db);
    }
}
