/*
 * Prints a text picture of the opened main screen and saves an image of it once the first
 * synchronization has finished; the server is stopped however the run ends.
 */
package com.fendenix.tonosnotificaciones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not a test (surefire runs it only when asked, -Dtest=Lanzador): the host's
 * part alone. It starts the tones web service stand-in on the folder -Dtonos.carpeta (by default
 * 35 short WAV tones made in target/tonos), opens PrincipalActivity under Robolectric, lets its
 * background work finish, prints what the window shows and saves it as target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanzador {

    @Test
    public void abrir() throws Exception {
        String carpeta = System.getProperty("tonos.carpeta");
        // Without -Dtonos.carpeta, 35 tones are generated; the server takes either folder.
        Entorno.arrancarServidor(carpeta != null ? new File(carpeta) : Entorno.crearTonos(new File("target/tonos"), 35));
        try {
            // setup() creates, starts and resumes the activity, which starts the first
            // synchronization.
            PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
            View nuevos = Entorno.pestana(activity, TabNuevosFragment.class).getView();
            // The Nuevos progress bar is gone once that synchronization ends, whether it succeeded
            // or failed.
            Entorno.esperar(() -> nuevos.findViewById(R.id.tab_nuevos_progress_bar).getVisibility() == View.GONE);

            ViewPager pager = activity.findViewById(R.id.pager);
            System.out.println("== " + activity.getTitle() + " ==");
            // The current tab is printed between brackets and the other between spaces, e.g.
            // "[Nuevos]" and " Favoritos ".
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                System.out.println((i == pager.getCurrentItem() ? "[" : " ") + pager.getAdapter().getPageTitle(i)
                        + (i == pager.getCurrentItem() ? "]" : " "));
            }
            // A toast is printed only when one was shown, such as the update error.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
            }
            ListView lista = nuevos.findViewById(R.id.list3);
            // getCount includes ad rows, while the loop sees only the rows laid out on screen; a
            // row with no menuItem is printed as an ad.
            System.out.println(lista.getCount() + " filas; en pantalla:");
            for (int i = 0; i < lista.getChildCount(); i++) {
                TextView nombre = lista.getChildAt(i).findViewById(R.id.menuItem);
                System.out.println("  " + (nombre != null ? nombre.getText() : "(anuncio)"));
            }

            View ventana = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes drawing produce real pixels; the bitmap takes the decor
            // view's laid-out size.
            Bitmap imagen = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
            ventana.draw(new Canvas(imagen));
            try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Ventana guardada en target/pantalla.png");
        } finally {
            // Stops the server even when opening, waiting or drawing failed.
            Entorno.pararServidor();
        }
    }
}
