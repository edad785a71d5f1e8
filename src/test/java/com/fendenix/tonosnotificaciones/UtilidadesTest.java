package com.fendenix.tonosnotificaciones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.fendenix.tonosnotificaciones.json.JsonUtils;
import com.fendenix.tonosnotificaciones.util.InternetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

    @Test
    public void getJSONStringDaElTextoSoloConRespuesta200() throws Exception {
        Entorno.arrancarServidor(Entorno.crearTonos(Files.createTempDirectory("tonos").toFile(), 2));
        try {
            String api = System.getProperty("tonos.api.url");
            assertTrue(JsonUtils.getJSONString(api + "/get_tonos").contains("\"nombre\":\"tono02\""));
            assertNull(JsonUtils.getJSONString(api.replace("/api", "/tonos/nada.wav")));
            assertNull(JsonUtils.getJSONString("http://127.0.0.1:1/"));
        } finally {
            Entorno.pararServidor();
        }
    }

    @Test
    public void anchoDePantallaYComprobacionesDeRed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, new JsonUtils(activity).getScreenWidth());
        assertTrue(JsonUtils.isNetworkAvailable(activity));
        assertTrue(InternetUtils.checkInternetConnection(activity));

        ConnectivityManager red = activity.getSystemService(ConnectivityManager.class);
        shadowOf(red).setActiveNetworkInfo(null);
        shadowOf(red).clearAllNetworks();
        assertFalse(InternetUtils.checkInternetConnection(activity));
        assertFalse(JsonUtils.isNetworkAvailable(activity));
    }
}
