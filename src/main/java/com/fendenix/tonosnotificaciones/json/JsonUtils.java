/*
 * Helpers for network access and screen size. getJSONString fetches a URL body as text, and
 * isNetworkAvailable reports whether any network is connected. Both are static. Only
 * getScreenWidth uses the Context held by an instance, so an instance is needed just for the
 * screen width.
 */
package com.fendenix.tonosnotificaciones.json;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonUtils {
    Context context;

    public JsonUtils(Context context){
        this.context = context;
    }

    /**
     * Returns the response body only for HTTP 200. Any other status, or any exception while
     * connecting or reading, yields null. The connection is disconnected in every case once it has
     * been opened.
     */
    public static String getJSONString(String url){
        String getString = null;
        HttpURLConnection connection = null;

        try{
            URL dataUrl = new URL(url);
            connection = (HttpURLConnection) dataUrl.openConnection();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                int oneByte;
                // Reads one byte per call until end of stream, collecting the whole body in
                // memory.
                while((oneByte = input.read()) != -1){
                    content.write(oneByte);
                }
                // Decodes the bytes with the platform default charset.
                getString = new String(content.toByteArray());
            }
        }catch (Exception exception){
            // Whether or not the connection exists, control reaches the final return with
            // getString still null.
            if(connection == null) return getString;
        }
        finally {
            if(connection != null) connection.disconnect();
        }
        return getString;
    }

    /**
     * Returns the default display's width in pixels. The height is read but not returned.
     */
    public int getScreenWidth(){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size.x;
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Lollipop on, every network is checked and true is returned at the first one in
        // state CONNECTED. Older versions walk getAllNetworkInfo and also log the connected
        // network's type name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }else {
            if(connectivityManager != null){
                NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                if(networkInfos != null){
                    for(NetworkInfo networkInfo : networkInfos){
                        if(networkInfo.getState() == NetworkInfo.State.CONNECTED){
                            Log.d("Network", "NETWORKNAME: "+ networkInfo.getTypeName());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
