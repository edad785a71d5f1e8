package com.fendenix.tonosnotificaciones;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendenix.tonosnotificaciones.Database.FavoritosDao;
import com.fendenix.tonosnotificaciones.Database.TonosDao;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the launcher: the tones web service stand-in run on a folder
 * of short WAV tones, fresh DAO singletons for each test's new application, and waiting for the
 * app's background work.
 */
public class Entorno {

    private static Process servidor;

    /**
     * Writes n tones named tono01.wav, tono02.wav, ..., each a tenth of a second of a square wave
     * with its own pitch; each file is newer than the one before.
     */
    public static File crearTonos(File carpeta, int n) throws IOException {
        carpeta.mkdirs();
        for (int i = 1; i <= n; i++) {
            File archivo = new File(carpeta, String.format("tono%02d.wav", i));
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(archivo))) {
                int muestras = 800;
                out.writeBytes("RIFF");
                out.writeInt(Integer.reverseBytes(36 + muestras));
                out.writeBytes("WAVEfmt ");
                out.write(new byte[]{16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0});
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(muestras));
                for (int m = 0; m < muestras; m++) {
                    out.write((m / (4 + i)) % 2 == 0 ? 0x40 : 0xC0);
                }
            }
            archivo.setLastModified(1700000000000L + i * 60000L);
        }
        return carpeta;
    }

    /**
     * Starts stubs/servicio/ServidorTonos.java on the folder, on a free port of this machine, and
     * points the app at it through the tonos.api.url setting.
     */
    public static void arrancarServidor(File carpeta) throws IOException {
        int puerto;
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/servicio/ServidorTonos.java", carpeta.getPath(), String.valueOf(puerto))
                .redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        System.setProperty("tonos.api.url", "http://127.0.0.1:" + puerto + "/api_tonos/api");
    }

    public static void pararServidor() throws InterruptedException {
        servidor.destroy();
        servidor.waitFor();
    }

    /**
     * The DAOs are singletons that keep the context they were made with; each test has a new
     * application, so they are made again.
     */
    public static void reiniciarDaos() throws ReflectiveOperationException {
        for (Class<?> dao : new Class<?>[]{FavoritosDao.class, TonosDao.class}) {
            Field instancia = dao.getDeclaredField("dao");
            instancia.setAccessible(true);
            instancia.set(null, null);
        }
    }

    /**
     * Runs the main looper until listo holds, while the app's AsyncTasks work on their own
     * threads; fails after 20 seconds.
     */
    public static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("La espera no terminó");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T pestana(FragmentActivity activity, Class<T> clase) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (clase.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("Sin pestaña " + clase.getSimpleName());
    }
}
