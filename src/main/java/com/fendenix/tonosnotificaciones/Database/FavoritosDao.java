/*
 * Stores and reads the user's favourite tones in the tonos_favoritos table through one shared
 * instance. Each public method wraps its work in openDatabase and closeDatabase. These count the
 * open calls, so the connection opens on the first call and closes when the last call is matched.
 * Rows are mapped to Tono by column position, in schema order.
 */
package com.fendenix.tonosnotificaciones.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fendenix.tonosnotificaciones.Model.Tono;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FavoritosDao {
    /**
     * Static, so it holds the helper built by the latest instance; getInstance builds only one.
     */
    private static DataBaseHelper dbHelper;
    private static FavoritosDao dao;
    /**
     * Number of openDatabase calls not yet matched by a closeDatabase call.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase db;

    private FavoritosDao(Context context) {
        dbHelper = new DataBaseHelper(context, DataBaseHelper.DATABASE_NAME, null, DataBaseHelper.VERSION_DB);
    }

    public static FavoritosDao getInstance(Context app) {
        if (dao == null) {
            // The helper keeps only the first Context passed in; later calls ignore theirs.
            dao = new FavoritosDao(app);
        }
        return dao;
    }

    public void insert(Tono dato) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("id", dato.getId());
        values.put("nombre", dato.getNombre());
        values.put("fecha_modificacion", dato.getFechaModificacion());
        values.put("tono_url", dato.getUrlTono());
        values.put("resource_id", dato.getResourceId());
        values.put("categoria_id", dato.getCategoriaId());
        // Nothing blocks duplicates, so adding the same favourite twice stores two rows.
        db.insert(DataBaseHelper.TABLE_FAVORITOS, null, values);
        closeDatabase();
        Log.i("TAG", "Insert favorito");
    }

    public ArrayList<Tono> getAll() {
        openDatabase();
        ArrayList<Tono> data = new ArrayList<>();
        String sql = "SELECT * FROM tonos_favoritos";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToPosition(-1);
        try {
            while (cursor.moveToNext()) {
                Tono tono = new Tono(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                  cursor.getString(3), cursor.getString(4), cursor.getInt(5));
                data.add(tono);
            }
        } finally {
            cursor.close();
        }
        closeDatabase();
        return data;
    }

    public Tono get(int id, String name) {
        openDatabase();
        Tono tono = null;
        // Matches on the id or on the name; with several matches only the first row is returned,
        // and with none the result is null.
        String sql = "SELECT * FROM tonos_favoritos where id=" + id + " or nombre=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()) {
            tono = new Tono(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
              cursor.getString(3), cursor.getString(4), cursor.getInt(5));
        }
        cursor.close();
        closeDatabase();
        return tono;
    }

    public void del(int id) {
        openDatabase();
        // Removes every row with that id, duplicates included.
        db.delete(DataBaseHelper.TABLE_FAVORITOS, "id=" + id, null);
        closeDatabase();
    }

    public void delAll() {
        openDatabase();
        // The where clause "1" deletes all rows and makes delete return how many it removed.
        db.delete(DataBaseHelper.TABLE_FAVORITOS, "1", null);
        closeDatabase();
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the step from 0 to 1 opens the connection: with open, open, close, it stays open
        // until the second close.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();
        }
    }
}
