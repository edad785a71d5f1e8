/*
 * Builds rows from each of AlertArrayAdapter's three constructors (lists, arrays and array
 * resource ids) and checks that every row shows its text with its icon on the start side.
 */
package com.fendenix.tonosnotificaciones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendenix.tonosnotificaciones.Adapters.AlertArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertArrayAdapterTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    /**
     * Builds the row with no view to reuse; the expected padding is 11 dp in pixels, truncated by
     * the cast, e.g. 16 at density 1.5.
     */
    private void comprobarFila(AlertArrayAdapter adaptador, int posicion, String texto, int icono) {
        TextView fila = (TextView) adaptador.getView(posicion, null, new FrameLayout(contexto));
        assertEquals(texto, fila.getText().toString());
        // Index 0 of the relative compound drawables is the start side.
        assertEquals(icono, shadowOf(fila.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        assertEquals((int) (11 * contexto.getResources().getDisplayMetrics().density), fila.getCompoundDrawablePadding());
    }

    @Test
    public void cadaFilaLlevaSuIconoAlInicioConLosTresConstructores() {
        comprobarFila(new AlertArrayAdapter(contexto, Arrays.asList("Llamada", "Alarma"),
                Arrays.asList(R.drawable.ic_heart_blue, R.drawable.ic_share_blue)), 1, "Alarma", R.drawable.ic_share_blue);
        comprobarFila(new AlertArrayAdapter(contexto, new String[]{"Llamada", "Alarma"},
                new Integer[]{R.drawable.ic_heart_blue, R.drawable.ic_share_blue}), 0, "Llamada", R.drawable.ic_heart_blue);

        // Framework arrays are borrowed because they give a text array and a typed array of
        // drawables; preloaded_drawables is not in android.R, so it is looked up by name.
        int textos = android.R.array.emailAddressTypes;
        int iconos = contexto.getResources().getIdentifier("preloaded_drawables", "array", "android");
        // The expected icon comes from the same typed array, which is recycled once read.
        TypedArray esperados = contexto.getResources().obtainTypedArray(iconos);
        comprobarFila(new AlertArrayAdapter(contexto, textos, iconos), 1,
                contexto.getResources().getTextArray(textos)[1].toString(), esperados.getResourceId(1, -1));
        esperados.recycle();
    }
}
