/*
 * Creates and upgrades the SQLite file that holds two tables of the same tone shape: a cached tone
 * list and the user's favourites. The tables are created only when the helper is opened under
 * DATABASE_NAME. An upgrade keeps the favourites rows in memory, drops and recreates both tables,
 * and writes the favourites back, so the tone table comes back empty.
 */
package com.fendenix.tonosnotificaciones.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendenix.tonosnotificaciones.Model.Tono;

import java.util.ArrayList;

public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Tonos";
    public static final String TABLE_FAVORITOS = "tonos_favoritos";
    /**
     * There is no primary key or unique constraint, so the same id can be stored more than once.
     */
    private final String createFavoritos = "CREATE TABLE tonos_favoritos (id INTEGER, nombre TEXT, " +
            "fecha_modificacion TEXT, tono_url TEXT, resource_id INTEGER, categoria_id INTEGER)";
    private final String dropFavoritos = "DROP TABLE IF EXISTS tonos_favoritos";
    public static final String TABLE_TONOS = "tonos";
    private final String createTonos = "CREATE TABLE tonos (id INTEGER, nombre TEXT, " +
            "fecha_modificacion TEXT, tono_url TEXT, resource_id INTEGER, categoria_id INTEGER)";
    private final String dropTonos = "DROP TABLE IF EXISTS tonos";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with an older
     * version.
     */
    public static final int VERSION_DB = 2;
    private String mName;

    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.mName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Any other name falls through and creates no tables.
        switch (mName) {
            case DATABASE_NAME:
                db.execSQL(createFavoritos);
                db.execSQL(createTonos);
                break;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            // Favourites are kept across the table rebuild
            ArrayList<Tono> favoritos = new ArrayList<>();
            switch (mName) {
                case DATABASE_NAME:
                    // Must be read before the drop; for any other name the list stays empty and
                    // nothing is restored.
                    favoritos = getFavoritos(db);
                    db.execSQL(dropFavoritos);
                    db.execSQL(dropTonos);
                    break;
            }
            onCreate(db);
            // The tone table isn't refilled here, so it stays empty until rows are inserted again.
            if (!favoritos.isEmpty())
                setFavoritos(db, favoritos);
        }
    }

    private ArrayList<Tono> getFavoritos(SQLiteDatabase db) {
        ArrayList<Tono> data = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM tonos_favoritos", null);
        cursor.moveToPosition(-1);
        try {
            while (cursor.moveToNext()) {
                // Every column is read back in the schema order, as the DAOs read them.
                Tono tono = new Tono(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                  cursor.getString(3), cursor.getString(4), cursor.getInt(5));
                data.add(tono);
            }
        } finally {
            cursor.close();
        }
        return data;
    }

    private void setFavoritos(SQLiteDatabase db, ArrayList<Tono> favoritos) {
        for (Tono favorito : favoritos) {
            ContentValues values = new ContentValues();
            values.put("id", favorito.getId());
            values.put("nombre", favorito.getNombre());
            values.put("fecha_modificacion", favorito.getFechaModificacion());
            values.put("tono_url", favorito.getUrlTono());
            values.put("resource_id", favorito.getResourceId());
            values.put("categoria_id", favorito.getCategoriaId());
            // SQLiteOpenHelper runs onUpgrade inside one transaction, so a failure here also rolls
            // back the drops above.
            db.insert("tonos_favoritos", null, values);
        }
    }
}
