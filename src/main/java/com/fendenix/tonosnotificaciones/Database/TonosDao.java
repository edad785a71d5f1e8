/*
 * Keeps the local copy of the tone catalogue in the tonos table and reads it back whole, by
 * category, by id, or as the thirty highest ids. A single instance is created on first use under a
 * class lock. Each operation opens the database through the counted openDatabase and releases it
 * with closeDatabase, so the connection closes once no operation holds it. Rows are mapped to Tono
 * by column position, in schema order. An upgrade of the database empties this table, so callers
 * refill it with bulkInsert.
 */
package com.fendenix.tonosnotificaciones.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fendenix.tonosnotificaciones.Model.Tono;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TonosDao {
    /**
     * Built in the constructor; this class and FavoritosDao each own a separate helper and a
     * separate open counter.
     */
    private static DataBaseHelper dbHelper;
    private static TonosDao dao;
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase db;

    private TonosDao(Context context) {
        dbHelper = new DataBaseHelper(context, DataBaseHelper.DATABASE_NAME, null, DataBaseHelper.VERSION_DB);
    }

    public static TonosDao getInstance(Context app) {
        // The outer check avoids taking the lock after the first call; the inner check stops two
        // threads that both saw null from each building an instance.
        if (dao == null) {
            synchronized (TonosDao.class) {
                if (dao == null)
                    dao = new TonosDao(app);
            }
        }
        return dao;
    }

    public void bulkInsert(List<Tono> data) {
        openDatabase();
        // One transaction for the whole batch, so the rows are committed together rather than one
        // write per row.
        db.beginTransaction();
        for (Tono dato : data) {
            ContentValues values = new ContentValues();
            values.put("id", dato.getId());
            values.put("nombre", dato.getNombre());
            values.put("fecha_modificacion", dato.getFechaModificacion());
            values.put("tono_url", dato.getUrlTono());
            values.put("resource_id", dato.getResourceId());
            values.put("categoria_id", dato.getCategoriaId());
            // insert returns -1 instead of throwing when a row fails, so that row is skipped and
            // the batch goes on.
            db.insert(DataBaseHelper.TABLE_TONOS, null, values);
        }
        // Marks the batch as successful; endTransaction then commits it.
        db.setTransactionSuccessful();
        db.endTransaction();
        closeDatabase();
    }

    public ArrayList<Tono> getAll() {
        openDatabase();
        ArrayList<Tono> data = new ArrayList<>();
        String sql = "SELECT * FROM tonos";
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

    public ArrayList<Tono> getNews(){
        openDatabase();
        ArrayList<Tono> data = new ArrayList<>();
        // The 30 highest ids, in descending order.
        String sql = "SELECT * FROM tonos order by id desc limit 30";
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

    public ArrayList<Tono> getAllbyCategoria(int categoriaId) {
        openDatabase();
        ArrayList<Tono> data = new ArrayList<>();
        // categoriaId is an int, so the concatenated SQL holds a plain number.
        String sql = "SELECT * FROM tonos where categoria_id=" + categoriaId;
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

    public Tono get(int id) {
        openDatabase();
        Tono tono = null;
        // Returns the first row with that id, or null when there is none.
        String sql = "SELECT * FROM tonos where id=" + id;
        Cursor cursor = db.rawQuery(sql, null);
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
        db.delete(DataBaseHelper.TABLE_TONOS, "id=" + id, null);
        closeDatabase();
    }

    public void delAll() {
        openDatabase();
        // A null where clause deletes every row.
        db.delete(DataBaseHelper.TABLE_TONOS, null, null);
        closeDatabase();
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Counting lets calls overlap: the connection opens on the first open and stays open until
        // the matching last close.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    public synchronized void closeDatabase() {
        // Every public method calls this after its work; when the count reaches 0 the connection
        // is closed.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();
        }
    }
}
