/*
 * Runs PrincipalActivity under Robolectric against a local tone server that Entorno starts once
 * for the class on 35 generated tones, and checks what a user sees: list rows, toasts, player
 * controls, stored favorites, copied files and started intents. Each test opens a fresh activity
 * through abrir or abrirSincronizado after preparar has dropped the DAO singletons and given every
 * media source a 3000 ms length. Some tests redirect the AsyncTask executor into a list so
 * background work runs in a chosen order, and some point the app at one-off socket servers whose
 * raw replies fail or break off.
 */
package com.fendenix.tonosnotificaciones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendenix.tonosnotificaciones.Database.DataBaseHelper;
import com.fendenix.tonosnotificaciones.Database.FavoritosDao;
import com.fendenix.tonosnotificaciones.Database.TonosDao;
import com.fendenix.tonosnotificaciones.Model.Tono;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs as a user runs them: from PrincipalActivity, against the tones web service stand-in
 * serving 35 tones.
 */
@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    /**
     * Shared by the class server and by assertions that compare downloaded or copied files with
     * the generated source bytes.
     */
    private static File carpeta;
    /**
     * Kept so tests can pause and resume the same activity, which drives the permission and pause
     * flows.
     */
    private ActivityController<PrincipalActivity> controlador;
    private PrincipalActivity activity;
    private TabNuevosFragment nuevos;
    private ListView lista;

    /**
     * Started once per class; Entorno also sets tonos.api.url, which abrirCon overrides and
     * restores.
     */
    @BeforeClass
    public static void arrancarServidor() throws Exception {
        carpeta = Entorno.crearTonos(Files.createTempDirectory("tonos").toFile(), 35);
        Entorno.arrancarServidor(carpeta);
    }

    /**
     * Ends the server process even when tests failed.
     */
    @AfterClass
    public static void pararServidor() throws Exception {
        Entorno.pararServidor();
    }

    /**
     * Each test has a new application, so DAO singletons built on the previous one are dropped
     * first; MediaInfo(3000, 0) gives every data source a 3000 ms length and no preparation delay,
     * the 3000 the seek bar maximum is checked against.
     */
    @Before
    public void preparar() throws Exception {
        Entorno.reiniciarDaos();
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * setup() takes the activity through create, start and resume, which starts synchronization;
     * nothing waits here, so tests that queue tasks can look at the state before that work runs.
     */
    private void abrir() {
        controlador = Robolectric.buildActivity(PrincipalActivity.class).setup();
        activity = controlador.get();
        nuevos = Entorno.pestana(activity, TabNuevosFragment.class);
        lista = nuevos.getView().findViewById(R.id.list3);
    }

    /**
     * The progress bar is gone once synchronization ends, whether it succeeded or failed.
     */
    private void abrirSincronizado() throws Exception {
        abrir();
        Entorno.esperar(() -> nuevos.getView().findViewById(R.id.tab_nuevos_progress_bar).getVisibility() == View.GONE);
    }

    /** Opens the app with the web service at servicio. */
    private void abrirCon(String servicio) throws Exception {
        // The override stays in place until abrirSincronizado returns, so the whole
        // synchronization sees it; restoring it in finally sends later opens and later tests back
        // to the class server, whose address arrancarServidor set before any test.
        String anterior = System.getProperty("tonos.api.url");
        System.setProperty("tonos.api.url", servicio);
        try {
            abrirSincronizado();
        } finally {
            System.setProperty("tonos.api.url", anterior);
        }
    }

    /** Opens the app with one tone stored, whose file is at url, and the web service down. */
    private void abrirSinServicio(String tono, String url) throws Exception {
        // The tone is stored before the activity opens so the list has a row even though
        // synchronization fails; the address passed to abrirCon has no service, so the request
        // fails.
        TonosDao.getInstance(RuntimeEnvironment.getApplication()).bulkInsert(Arrays.asList(
                new Tono(7, tono, "2024-01-01", url, null, 1)));
        abrirCon("http://127.0.0.1:1/api_tonos/api");
    }

    /**
     * A server of this machine that answers each request with the next raw reply, and the rest
     * with the last one; gives its address.
     */
    private static String servidorCrudo(byte[]... respuestas) throws IOException {
        // Bound to loopback with a backlog of 50; the socket is never closed, and the daemon
        // thread stops only on an IOException or with the JVM.
        ServerSocket servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread hilo = new Thread(() -> {
            // i counts connections: each accepted socket gets one reply and is closed by
            // try-with-resources, and Math.min keeps serving the last reply once the list runs
            // out; with (cortada, entera) the first connection gets cortada and every later one
            // entera.
            for (int i = 0; ; i++) {
                try (Socket cliente = servidor.accept()) {
                    BufferedReader peticion = new BufferedReader(new InputStreamReader(cliente.getInputStream()));
                    String linea;
                    // Reads request lines up to the empty line that ends the headers, so the reply
                    // is written only after the whole request head has arrived.
                    while ((linea = peticion.readLine()) != null && !linea.isEmpty()) {
                    }
                    cliente.getOutputStream().write(respuestas[Math.min(i, respuestas.length - 1)]);
                } catch (IOException e) {
                    return;
                }
            }
        });
        hilo.setDaemon(true);
        hilo.start();
        return "http://127.0.0.1:" + servidor.getLocalPort();
    }

    /** An HTTP 200 reply with the headers given and the first hasta bytes of cuerpo. */
    private static byte[] respuesta(String cabeceras, byte[] cuerpo, int hasta) {
        // Connection: close keeps the client from reusing the socket, so each retry opens a new
        // connection and gets the next reply; cabeceras must end the header block with an empty
        // line, plus any chunk-size line after it.
        byte[] inicio = ("HTTP/1.1 200 OK\r\nConnection: close\r\n" + cabeceras).getBytes(StandardCharsets.UTF_8);
        // copyOf makes room for hasta body bytes and arraycopy fills them; for a generated tone of
        // 844 bytes (44 header plus 800 samples) and hasta 422, only the first half of the body is
        // sent.
        byte[] todo = Arrays.copyOf(inicio, inicio.length + hasta);
        System.arraycopy(cuerpo, 0, todo, inicio.length, hasta);
        return todo;
    }

    private <T extends View> T vista(int id) {
        return nuevos.getView().findViewById(id);
    }

    /**
     * The shadow's source resource id tells which drawable the button shows, such as ic_play or
     * ic_pause.
     */
    private static int imagen(ImageView boton) {
        return shadowOf(boton.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row and waits until the tone is downloaded and playing. */
    private void tocarFila(ListView lista, int posicion) throws Exception {
        // getChildAt(posicion) assumes the list is scrolled to the top, so child index and
        // position match.
        lista.performItemClick(lista.getChildAt(posicion), posicion, lista.getItemIdAtPosition(posicion));
        // ivPlay is looked up in the list's parent because the player controls sit beside the list
        // in each tab, so this works for both tabs.
        View play = ((View) lista.getParent()).findViewById(R.id.ivPlay);
        Entorno.esperar(() -> play.getVisibility() == View.VISIBLE);
    }

    @Test
    public void abreConDosPestanasYAlCambiarPausaUnaYRecargaLaOtra() throws Exception {
        abrirSincronizado();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Nuevos", pager.getAdapter().getPageTitle(0));
        assertEquals("Favoritos", pager.getAdapter().getPageTitle(1));
        // Starts playback in Nuevos so leaving the tab has a player to release.
        tocarFila(lista, 0);
        assertTrue(nuevos.mMediaPlayer.isPlaying());

        // The favorite goes straight into the DAO, so only the reload on showing Favoritos can
        // make it appear; row 2 comes before the first ad, so row and data position match.
        FavoritosDao.getInstance(activity).insert(nuevos.adapter.getTone(2));
        // Selecting tab 1 pauses tab 0 and resumes tab 1 through onPageSelected; the idle runs
        // whatever those callbacks post to the main looper.
        pager.setCurrentItem(1);
        shadowOf(activity.getMainLooper()).idle();

        // Leaving the tab released and cleared the player and set the button back to play.
        assertNull(nuevos.mMediaPlayer);
        assertEquals(R.drawable.ic_play, imagen(vista(R.id.ivPlay)));
        View favoritos = Entorno.pestana(activity, TabFavoritosFragment.class).getView();
        assertEquals(1, ((ListView) favoritos.findViewById(R.id.list3)).getCount());
        assertEquals(View.GONE, favoritos.findViewById(R.id.tvEmptyList).getVisibility());
    }

    @Test
    public void sincronizaYMuestraLosTreintaTonosMasNuevos() throws Exception {
        List<Runnable> tareas = new ArrayList<>();
        // Background work is queued in tareas instead of running, so the first asserts see the
        // list before synchronization.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        abrir();
        assertEquals(View.VISIBLE, vista(R.id.tab_nuevos_progress_bar).getVisibility());
        assertEquals(0, lista.getCount());

        // Runs the queued work on the test thread; its results are posted to the main looper,
        // which the idle then runs.
        tareas.forEach(Runnable::run);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.GONE, vista(R.id.tab_nuevos_progress_bar).getVisibility());
        // All 35 tones are stored but only the 30 newest are listed; with an ad after each full
        // block of ten, ads sit at rows 10, 21 and 32, giving 33 rows.
        assertEquals(35, TonosDao.getInstance(activity).getAll().size());
        assertEquals(30 + 3, lista.getCount());
        // Entorno gives higher-numbered files later times, so tono35 is newest; row 31 is data
        // position 31 - 2 = 29, which is tono06, and row 32 is the third ad.
        assertEquals("tono35", ((Tono) lista.getItemAtPosition(0)).getNombre());
        assertEquals("tono06", ((Tono) lista.getItemAtPosition(31)).getNombre());
        assertNull(lista.getItemAtPosition(32));
        // A successful synchronization shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinServicioOConRespuestaFallidaAvisaYConservaLaListaYSinConexionNoPideNada() throws Exception {
        // First case: no service answers at all.
        abrirSinServicio("guardado", "http://127.0.0.1:1/guardado.wav");
        assertEquals("Error al actualizar tonos", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lista.getCount());
        assertEquals("guardado", ((Tono) lista.getItemAtPosition(0)).getNombre());

        ShadowToast.reset();
        // Second case: the server answers with success false in a complete reply with an exact
        // Content-Length, so only the content makes it fail.
        byte[] fallida = "{\"success\":false,\"msg\":\"Sin tonos\",\"tonos\":[]}".getBytes(StandardCharsets.UTF_8);
        abrirCon(servidorCrudo(respuesta("Content-Length: " + fallida.length + "\r\n\r\n", fallida, fallida.length)) + "/api_tonos/api");
        assertEquals("Error al actualizar tonos", ShadowToast.getTextOfLatestToast());
        // The stored tone is still first, so a failed reply leaves the list as it was.
        assertEquals("guardado", ((Tono) lista.getItemAtPosition(0)).getNombre());

        // Third case: the executor is redirected only now, so the first two cases ran their tasks
        // normally.
        List<Runnable> tareas = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        ShadowToast.reset();
        ConnectivityManager red = activity.getSystemService(ConnectivityManager.class);
        // Without an active network Connectivity.isConnected returns false; the shadow keeps this
        // for the next activity, which must then queue no task and show no toast.
        shadowOf(red).setActiveNetworkInfo(null);
        abrir();
        assertTrue(tareas.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laListaPoneUnAnuncioCadaDiezTonosYResaltaLaFilaElegida() throws Exception {
        abrirSincronizado();
        // Row 10 follows the first ten tones, so it is an ad view.
        assertTrue(nuevos.adapter.getView(10, null, lista) instanceof NativeAppInstallAdView);
        assertNull(lista.getItemAtPosition(21));
        // Row 11 is data position 10 once the ad is skipped, and position 10 holds tono25 (35 -
        // 10).
        assertEquals("tono25", ((TextView) nuevos.adapter.getView(11, null, lista).findViewById(R.id.menuItem)).getText());

        // Tapping row 1 selects it; a view newly built for row 1 shows a different background
        // while row 0 keeps opaque white.
        tocarFila(lista, 1);
        assertEquals(0xFFD1D7EC, color(nuevos.adapter.getView(1, null, lista)));
        assertEquals(0xFFFFFFFF, color(nuevos.adapter.getView(0, null, lista)));
    }

    /**
     * Reads the row container's background, which must be a ColorDrawable for the cast to hold.
     */
    private static int color(View fila) {
        return ((ColorDrawable) fila.findViewById(R.id.container).getBackground()).getColor();
    }

    @Test
    public void reproducePausaYPasaAlAnteriorYAlSiguiente() throws Exception {
        abrirSincronizado();
        tocarFila(lista, 0);
        assertEquals(View.VISIBLE, vista(R.id.loReproductor).getVisibility());
        assertEquals("tono35", ((TextView) vista(R.id.tvTono)).getText());
        File descargado = new File(nuevos.adapter.getTone(0).getResourceId());
        // The tone's resource id is the path of the downloaded file, whose bytes equal the
        // server's source file.
        assertArrayEquals(Files.readAllBytes(new File(carpeta, "tono35.wav").toPath()), Files.readAllBytes(descargado.toPath()));
        assertTrue(nuevos.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, imagen(vista(R.id.ivPlay)));

        // Advancing the clock by 500 ms runs the seek bar updates posted during playback; its max
        // is the 3000 ms length from preparar and its progress has followed playback to at least
        // 400.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        SeekBar barra = vista(R.id.seekBar);
        assertEquals(3000, barra.getMax());
        assertTrue(barra.getProgress() >= 400);
        // Calls the listener as a user drag (fromUser true) to 2000; the player must seek there.
        shadowOf(barra).getOnSeekBarChangeListener().onProgressChanged(barra, 2000, true);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2000, nuevos.mMediaPlayer.getCurrentPosition());

        // ivPlay toggles between pause and play, switching its icon each time.
        vista(R.id.ivPlay).performClick();
        assertFalse(nuevos.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, imagen(vista(R.id.ivPlay)));
        vista(R.id.ivPlay).performClick();
        assertTrue(nuevos.mMediaPlayer.isPlaying());

        // Row 0 has no previous tone, so left keeps tono35.
        vista(R.id.ivLeft).performClick();
        assertEquals("tono35", ((TextView) vista(R.id.tvTono)).getText());
        // Right moves to data position 1, tono34, which must be downloaded first, so the test
        // waits for it to play before reading the selection.
        vista(R.id.ivRight).performClick();
        Entorno.esperar(() -> nuevos.mMediaPlayer != null && nuevos.mMediaPlayer.isPlaying());
        assertEquals("tono34", ((TextView) vista(R.id.tvTono)).getText());
        assertEquals(1, nuevos.adapter.getDataSelection());
        vista(R.id.ivLeft).performClick();
        assertEquals("tono35", ((TextView) vista(R.id.tvTono)).getText());
    }

    @Test
    public void elCorazonMarcaYDesmarcaUnFavorito() throws Exception {
        abrirSincronizado();
        FavoritosDao favoritos = FavoritosDao.getInstance(activity);
        // A row built with no view to reuse, for tono35 before it is a favorite, shows the dark
        // heart.
        View fila = nuevos.adapter.getView(0, null, lista);
        assertEquals(R.drawable.ic_heart_dark, imagen(fila.findViewById(R.id.ivLike)));

        // The click stores the tone as a favorite; binding the same view again shows the checked
        // heart, so reused views are refreshed.
        fila.findViewById(R.id.ivLike).performClick();
        assertEquals("tono35", favoritos.getAll().get(0).getNombre());
        fila = nuevos.adapter.getView(0, fila, lista);
        assertEquals(R.drawable.ic_heart_check, imagen(fila.findViewById(R.id.ivLike)));

        // A second click removes the favorite, and binding again restores the dark heart.
        fila.findViewById(R.id.ivLike).performClick();
        assertTrue(favoritos.getAll().isEmpty());
        assertEquals(R.drawable.ic_heart_dark, imagen(nuevos.adapter.getView(0, fila, lista).findViewById(R.id.ivLike)));
    }

    @Test
    public void laPestanaFavoritosListaReproduceYQuitaFavoritos() throws Exception {
        abrirSincronizado();
        TabFavoritosFragment pestana = Entorno.pestana(activity, TabFavoritosFragment.class);
        View vacia = pestana.getView().findViewById(R.id.tvEmptyList);
        // The empty label shows while there are no favorites.
        assertEquals(View.VISIBLE, vacia.getVisibility());

        // Row 3 is data position 3, tono32; switching tabs reloads Favoritos, which hides the
        // label.
        nuevos.adapter.getView(3, null, lista).findViewById(R.id.ivLike).performClick();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ListView favoritos = pestana.getView().findViewById(R.id.list3);
        assertEquals(View.GONE, vacia.getVisibility());
        assertEquals("tono32", ((Tono) favoritos.getItemAtPosition(0)).getNombre());

        // Runs work posted by the tab switch before tapping, so the favorites list has its rows
        // laid out.
        shadowOf(activity.getMainLooper()).idle();
        tocarFila(favoritos, 0);
        assertTrue(pestana.mMediaPlayer.isPlaying());
        SeekBar barra = pestana.getView().findViewById(R.id.seekBar);
        // Seeking works the same way in the Favoritos tab.
        shadowOf(barra).getOnSeekBarChangeListener().onProgressChanged(barra, 2000, true);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2000, pestana.mMediaPlayer.getCurrentPosition());

        // Removing the heart from a Favoritos row drops it from that list at once and brings back
        // the empty label.
        pestana.adapter.getView(0, null, favoritos).findViewById(R.id.ivLike).performClick();
        assertEquals(0, favoritos.getCount());
        assertEquals(View.VISIBLE, vacia.getVisibility());
    }

    /** The media store of the host: Robolectric has none. */
    public static class AlmacenMedios extends ContentProvider {
        /**
         * Static so rows survive across provider instances; the test that uses it clears it first.
         * insert returns the uri with the row count as id, so the first insert gets 1 and the
         * second 2, which the settings checks rely on.
         */
        static final List<ContentValues> filas = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            filas.add(values);
            return ContentUris.withAppendedId(uri, filas.size());
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        /**
         * query returns null; nothing here reads from the store.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The user answers the last permission request: the system hands the answer back as the app resumes. */
    private void responderPermiso(int respuesta) {
        // Gives back a single result, so it fits a request for one permission; pausing before and
        // resuming after mirror the permission dialog covering the activity.
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        Intent datos = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{respuesta});
        controlador.pause();
        // The request code and the "@android:requestPermissions:" target send the result down
        // Activity's own permission path, so the app's permission callback runs as after the
        // system dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, pedido.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, datos), ClassParameter.from(String.class, "permiso"));
        controlador.resume();
    }

    @Test
    public void estableceComoTonoNotificacionYAlarmaTrasLosPermisos() throws Exception {
        // Registers the test provider under the media authority, so MediaStore inserts from the
        // app reach AlmacenMedios.
        Robolectric.setupContentProvider(AlmacenMedios.class, "media");
        AlmacenMedios.filas.clear();
        abrirSincronizado();
        tocarFila(lista, 0);
        ShadowAppOpsManager ajustesSistema = shadowOf(activity.getSystemService(AppOpsManager.class));
        // Writing system settings is refused at first, so once storage is granted the app must
        // send the user to the settings screen.
        ajustesSistema.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        // The first tap asks only for storage access; no choice dialog appears yet.
        vista(R.id.ivSet).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Refused: coming back asks nothing more.
        responderPermiso(PackageManager.PERMISSION_DENIED);
        // After a refusal, resuming asks nothing more: the last request is still the same object.
        assertSame(pedido, shadowOf(activity).getLastRequestedPermission());

        vista(R.id.ivSet).performClick();
        // Clears earlier started activities so the next one read is whatever the grant leads to.
        shadowOf(activity).clearNextStartedActivities();
        // The grant is also made in the shadow application, so checks of the permission pass and
        // not only the callback's result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        responderPermiso(PackageManager.PERMISSION_GRANTED);
        // With storage granted and settings still refused, the app opens the system screen for
        // writing settings and shows no dialog.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Allowing the settings and resuming, as on coming back from that screen, shows the
        // three-choice dialog with no further tap.
        ajustesSistema.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controlador.pause().resume();
        String[] carpetas = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] ajustes = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] avisos = {"Se estableció como tono llamada", "Se estableció como SMS/Notificación/Whatsapp", "Se estableció como Alarma"};
        String[] marcas = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // i picks the choice and its matching folder, setting, toast and MediaStore flag; after
        // the first pass the dialog comes from a new tap.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                vista(R.id.ivSet).performClick();
            }
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(3, shadowOf(dialogo).getItems().length);
            shadowOf(dialogo).clickOnItem(i);
            assertEquals(avisos[i], ShadowToast.getTextOfLatestToast());
            int fila = i + 1;
            // Copy and insert run in the background; insert number i + 1 marks this choice done.
            Entorno.esperar(() -> AlmacenMedios.filas.size() == fila);

            // The tone is copied byte for byte into the app's external files folder for that kind,
            // and the inserted row points at the copy and sets its flag.
            File copia = new File(activity.getExternalFilesDir(carpetas[i]), "tono35.wav");
            assertArrayEquals(Files.readAllBytes(new File(carpeta, "tono35.wav").toPath()), Files.readAllBytes(copia.toPath()));
            ContentValues valores = AlmacenMedios.filas.get(i);
            assertEquals(copia.getAbsolutePath(), valores.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(valores.getAsBoolean(marcas[i]));
            // The system setting holds the uri returned by the insert, whose id is the row count,
            // e.g. /1 for the ringtone.
            assertTrue(Settings.System.getString(activity.getContentResolver(), ajustes[i]).endsWith("/" + fila));
            // Reset so the next pass reads the dialog opened by its own tap.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void sinDescargaAvisaDelErrorDeAlmacenamiento() throws Exception {
        // Storage access is granted up front so add goes straight to the choice dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        abrirSinServicio("perdido", "http://127.0.0.1:1/perdido.wav");
        // add is called directly with the stored tone, whose file was never downloaded since its
        // address has no server; choosing the first item must then report the storage error.
        nuevos.add(nuevos.adapter.getTone(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Entorno.esperar(() -> "Error accediendo al almacenamiento".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void compartePorUnUriDeContenidoQueDaLosBytesDelTono() throws Exception {
        abrirSincronizado();
        tocarFila(lista, 0);
        // The tone is played first, so it has been downloaded before sharing.
        vista(R.id.ivShare).performClick();
        // The chooser can start later than the click, so the test waits for it.
        Entorno.esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent selector = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals("Compartir Tono", selector.getStringExtra(Intent.EXTRA_TITLE));
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content uri with StreamProvider's authority, not a file path, so
        // receivers read it through a ContentResolver.
        assertEquals(Constants.STREAM_PROVIDER_AUTHORITY, uri.getAuthority());
        try (InputStream tono = activity.getContentResolver().openInputStream(uri)) {
            // The generated tone is 844 bytes, so the 2000-byte buffer holds it; the comparison
            // assumes one read returns the whole file.
            byte[] leido = new byte[2000];
            int n = tono.read(leido);
            assertArrayEquals(Files.readAllBytes(new File(carpeta, "tono35.wav").toPath()), Arrays.copyOf(leido, n));
        }
    }

    @Test
    public void elMenuDeCadaPestanaCalificaMuestraMasAppsYAbreLaAyuda() throws Exception {
        abrirSincronizado();
        // Three menu items: rate, more apps and help.
        assertEquals(3, shadowOf(activity).getOptionsMenu().size());
        // By default Robolectric records any started intent, so the store links are used as they
        // are.
        shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
        assertEquals("market://details?id=com.fendenix.tonosnotificaciones", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_moreapp);
        assertEquals("https://play.google.com/store/apps/dev?id=1234567890123456789", shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app: only a browser opens the links.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails; this browser
        // accepts only http and https views, so the store-scheme links fail and the app falls back
        // to web addresses.
        ComponentName navegador = new ComponentName("com.navegador", "com.navegador.Web");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(navegador);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(navegador, web);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The rest runs from the Favoritos tab, so its menu is checked too.
        shadowOf(activity.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
        assertEquals("http://play.google.com/store/apps/details?id=com.fendenix.tonosnotificaciones", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_moreapp);
        // The more-apps address also changes in this fallback.
        assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.config);
        Intent ayuda = shadowOf(activity).getNextStartedActivity();
        assertEquals(AyudaActivity.class.getName(), ayuda.getComponent().getClassName());
        // The help screen built from the started intent shows texto_ayuda in the first child of
        // its layout's root.
        AyudaActivity pantalla = Robolectric.buildActivity(AyudaActivity.class, ayuda).setup().get();
        ViewGroup contenido = pantalla.findViewById(android.R.id.content);
        TextView texto = (TextView) ((ViewGroup) contenido.getChildAt(0)).getChildAt(0);
        assertEquals(pantalla.getString(R.string.texto_ayuda), texto.getText().toString());
    }

    @Test
    public void alPausarseLaPantallaPasaPorElIntersticialSinMostrarloYParaElTono() throws Exception {
        abrirSincronizado();
        tocarFila(lista, 0);
        // Pausing the activity must release the player without showing a dialog or starting an
        // activity.
        controlador.pause();
        assertNull(nuevos.mMediaPlayer);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void conservaLosFavoritosAlActualizarLaBaseDeDatos() throws Exception {
        // Writes a version 1 database before the app opens it, so DataBaseHelper must upgrade it
        // on open.
        File base = RuntimeEnvironment.getApplication().getDatabasePath(DataBaseHelper.DATABASE_NAME);
        base.getParentFile().mkdirs();
        SQLiteDatabase version1 = SQLiteDatabase.openOrCreateDatabase(base, null);
        // Builds the class server's address for tono35 by replacing the trailing api:
        // .../api_tonos/api becomes .../api_tonos/tonos/tono35.wav.
        String url = System.getProperty("tonos.api.url").replaceAll("api$", "tonos/tono35.wav");
        for (String tabla : new String[]{"tonos", "tonos_favoritos"}) {
            version1.execSQL("CREATE TABLE " + tabla + " (id INTEGER, nombre TEXT, fecha_modificacion TEXT, tono_url TEXT, resource_id INTEGER, categoria_id INTEGER)");
            // Both tables get the same row, with the url bound as a parameter.
            version1.execSQL("INSERT INTO " + tabla + " VALUES (35, 'tono35', '2023-11-14 22:48:20', ?, NULL, 1)", new Object[]{url});
        }
        version1.setVersion(1);
        version1.close();

        abrirSincronizado();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        TabFavoritosFragment pestana = Entorno.pestana(activity, TabFavoritosFragment.class);
        ListView favoritos = pestana.getView().findViewById(R.id.list3);
        Tono favorito = (Tono) favoritos.getItemAtPosition(0);
        // Every column of the favorite survives the upgrade.
        assertEquals(Arrays.asList(35, "tono35", "2023-11-14 22:48:20", url, 1),
                Arrays.asList(favorito.getId(), favorito.getNombre(), favorito.getFechaModificacion(), favorito.getUrlTono(), favorito.getCategoriaId()));
        shadowOf(activity.getMainLooper()).idle();
        // The kept address still downloads and plays.
        tocarFila(favoritos, 0);
        assertTrue(pestana.mMediaPlayer.isPlaying());
        // In Nuevos, row 0 is tono35, which matches the kept favorite and shows the checked heart;
        // row 1 does not.
        assertEquals(R.drawable.ic_heart_check, imagen(nuevos.adapter.getView(0, null, lista).findViewById(R.id.ivLike)));
        assertEquals(R.drawable.ic_heart_dark, imagen(nuevos.adapter.getView(1, null, lista).findViewById(R.id.ivLike)));
    }

    @Test
    public void unaDescargaCortadaDevuelveElBotonYAlReintentarBajaElTonoEntero() throws Exception {
        byte[] tono = Files.readAllBytes(new File(carpeta, "tono01.wav").toPath());
        // A chunked reply declaring the whole tone as one chunk (844 bytes, 34c in hex) sends only
        // 422 and closes, so the download ends early; the second connection gets the whole file.
        byte[] cortada = respuesta("Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(tono.length) + "\r\n", tono, tono.length / 2);
        byte[] entera = respuesta("Content-Length: " + tono.length + "\r\n\r\n", tono, tono.length);
        abrirSinServicio("cortado", servidorCrudo(cortada, entera) + "/cortado.wav");
        // Liking the stored tone and switching tabs puts it in Favoritos, where the download is
        // tried.
        nuevos.adapter.getView(0, null, lista).findViewById(R.id.ivLike).performClick();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(activity.getMainLooper()).idle();
        TabFavoritosFragment pestana = Entorno.pestana(activity, TabFavoritosFragment.class);
        ListView favoritos = pestana.getView().findViewById(R.id.list3);
        // tocarFila returns once the play button is visible again, which here follows the failed
        // download.
        tocarFila(favoritos, 0);
        ImageView play = pestana.getView().findViewById(R.id.ivPlay);
        // The failure leaves the play icon and no player.
        assertEquals(R.drawable.ic_play, imagen(play));
        assertNull(pestana.mMediaPlayer);

        // Play retries; the new connection gets the full reply, and the stored file must equal the
        // whole tone.
        play.performClick();
        Entorno.esperar(() -> pestana.mMediaPlayer != null && pestana.mMediaPlayer.isPlaying());
        assertArrayEquals(tono, Files.readAllBytes(new File(pestana.adapter.getTone(0).getResourceId()).toPath()));
    }

    @Test
    public void soloSuenaElUltimoTonoElegidoYNingunoTrasDejarSuPestana() throws Exception {
        abrirSincronizado();
        List<Runnable> tareas = new ArrayList<>();
        // Redirected after synchronization, so tareas holds only the downloads started below, in
        // order: 0 and 1 from the two taps, 2 from the favorite tap, 3 from the play button.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        lista.performItemClick(lista.getChildAt(1), 1, lista.getItemIdAtPosition(1));
        // The later tap's download finishes first and the earlier one after it; the player must
        // still hold tone 1, tono34, so the earlier download does not take over.
        tareas.get(1).run();
        shadowOf(activity.getMainLooper()).idle();
        tareas.get(0).run();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("tono34", ((TextView) vista(R.id.tvTono)).getText());
        assertEquals(DataSource.toDataSource(activity, Uri.parse(nuevos.adapter.getTone(1).getResourceId())),
                shadowOf(nuevos.mMediaPlayer).getDataSource());

        nuevos.adapter.getView(2, null, lista).findViewById(R.id.ivLike).performClick();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(activity.getMainLooper()).idle();
        TabFavoritosFragment pestana = Entorno.pestana(activity, TabFavoritosFragment.class);
        ListView favoritos = pestana.getView().findViewById(R.id.list3);
        // Starts a download in Favoritos and leaves the tab before it finishes.
        favoritos.performItemClick(favoritos.getChildAt(0), 0, favoritos.getItemIdAtPosition(0));
        pager.setCurrentItem(0);
        // The download ends while its tab is hidden, so no player is made and the play button is
        // left ready.
        tareas.get(2).run();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(pestana.mMediaPlayer);
        ImageView play = pestana.getView().findViewById(R.id.ivPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(R.drawable.ic_play, imagen(play));

        // Back in Favoritos, play starts a new download, task 3, which then plays.
        pager.setCurrentItem(1);
        play.performClick();
        tareas.get(3).run();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(pestana.mMediaPlayer.isPlaying());
    }
}
