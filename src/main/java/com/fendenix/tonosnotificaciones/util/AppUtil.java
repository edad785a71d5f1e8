/*
 * File helpers for tone media. downloadFile saves a URL into a "tonos" folder inside the cache
 * directory chosen by getCacheMediaPath, and it reuses a file that is already there.
 * copyToExternalMediaFolder copies such a file to the first external folder that can be created.
 * The remaining methods pick storage locations by API level and convert dp to pixels.
 */
package com.fendenix.tonosnotificaciones.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fendenix.tonosnotificaciones.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AppUtil {
    /**
     * Returns the absolute path of the cached file, or null if the context is null, the URL is
     * malformed, or the transfer fails. On failure the partial file is deleted.
     */
    public static String downloadFile(String urlString, String fileName, Context context) throws IOException {
        int counter;
        // Chunk size of 5 KB, used for both the read buffer and the byte array.
        int n = 5 * 1024;

        if (context == null) {
            return null;
        }

        File cacheDir = getCacheMediaPath(context.getApplicationContext());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File inFile = new File(cacheDir, fileName);
        // A non-empty name whose file already exists is returned at once with no network access,
        // so a changed remote file with the same name is not fetched again.
        if (inFile.exists() && !fileName.isEmpty()) {
            Log.d("TAG", "El archivo ya existe");
            return inFile.getAbsolutePath();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlString);

            long startTime = System.currentTimeMillis();
            Log.i("D - MP#", "mp3 download beginning: " + urlString);

            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();
            // Read timeout of 20 seconds and connect timeout of ten minutes, both in milliseconds.
            ucon.setReadTimeout(20000);
            ucon.setConnectTimeout(600000);

            /*
             * Define InputStreams to read from the URLConnection.
             */
            is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */

            fos = new FileOutputStream(inFile);

            byte data[] = new byte[n];

            // Writes only the counter bytes actually read, so a final short chunk adds no stale
            // data.
            while ((counter = bis.read(data)) != -1) {
                fos.write(data, 0, counter);
            }
            fos.flush();
            fos.close();
            bis.close();
            Log.i("D - MP3", "download completed in "
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");

        } catch (MalformedURLException e) {
            // Thrown by new URL before the output file is opened, so nothing is left on disk.
            return null;

        } catch (Exception e) {
            // A download cut short is removed, or a later call would return it as complete.
            if (is != null) try { is.close(); } catch (Exception ex) {}
            if (fos != null) {
                try { fos.close(); } catch (Exception ex) {}
                inFile.delete();
            }
            return null;
        }

        return inFile.getAbsolutePath();
    }

    /**
     * Copies originPath into a folder under the same file name, overwriting any file already
     * there. Returns the new absolute path, or null if the source is missing, no folder can be
     * made, or the copy throws IOException.
     */
    public static String copyToExternalMediaFolder(Context ctx, String dirType, String originPath){
        File originFile = new File(originPath);

        if(originFile.exists() == false)
            return null;

        File dir = ctx.getExternalFilesDir(dirType);

        // Make sure the downloads path exists first
        if(dir != null)
            dir.mkdirs();

        // Fallback order: the app's external files dir for dirType, then the public external dir
        // of that type, then a "tonosynotificaciones" folder at the external storage root.
        if(dir == null || !dir.exists()){
            dir = Environment.getExternalStoragePublicDirectory(dirType);
            if(dir != null)
                dir.mkdirs();
        }

        if(dir == null || !dir.exists()){
            if(Environment.getExternalStorageDirectory() != null){
                dir = new File(Environment.getExternalStorageDirectory(), "tonosynotificaciones");
                dir.mkdirs();
            }
        }

        if(dir != null && dir.exists()){
            Log.i("TAG", "Media folder: " + dir.toString());
            File destFile = new File(dir, originFile.getName());
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try     {
                inputStream = new FileInputStream(originFile);
                outputStream = new FileOutputStream(destFile);
                Utils.CopyStream(inputStream, outputStream);
                try     { inputStream.close(); }         catch(Exception ex){}
                try     { outputStream.close(); }         catch(Exception ex){}
            }
            catch (IOException io) {
                if(inputStream != null) try{ inputStream.close();} catch (Exception ex){};
                if(outputStream != null) try{ outputStream.close();} catch (Exception ex){};
                destFile = null;
            }
            catch (Throwable t) {
                if(inputStream != null) try{ inputStream.close();} catch (Exception ex){};
                if(outputStream != null) try{ outputStream.close();} catch (Exception ex){};
                // Other throwables close both streams and then propagate to the caller.
                throw t;
            }

            // destFile is set to null only in the IOException branch.
            return destFile != null ? destFile.getAbsolutePath() : null;
        }

        return null;
    }

    /**
     * Gives the "tonos" folder under internal files storage without creating it.
     */
    private static File getInternalMediaPath(Context context) {
        File internalDir = context.getFilesDir();
        File internalMediaDir = new File(internalDir, "tonos");
        return internalMediaDir;
    }

    /**
     * Uses "tonos" under the external cache when external storage is mounted or not removable and
     * that cache dir exists. Otherwise it uses the internal cache dir. The folder is not created
     * here; downloadFile creates it.
     */
    private static File getCacheMediaPath(Context context) {
        // Prefers the external cache dir, falling back to the internal cache dir
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) || !isExternalStorageRemovable()) {
            File dir = getExternalCacheDir(context);

            if (dir != null && dir.exists())
                cacheDir = new File(dir, "tonos");
        }

        if (cacheDir == null) {
            File internalDir = context.getCacheDir();
            cacheDir = new File(internalDir, "tonos");
        }
        return cacheDir;
    }

    /**
     * Applies the same test getCacheMediaPath uses to choose the external cache.
     */
    public static boolean hasExternalCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !isExternalStorageRemovable()) {

            File dir = getExternalCacheDir(context);
            if (dir != null && dir.exists())
                return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        // Before Gingerbread, storage is treated as removable.
        return true;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Builds the pre-Froyo path by hand under the external storage root.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static int getPixels(int dp, Context ctx) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel. For example,
        // 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels.
        return (int) (dp * scale + 0.5f);
    }
}
