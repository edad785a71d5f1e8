/*
 * Checks how BaseTonosAdapter mixes ad rows into a TonosAdapter's tones: one ad after each full
 * block of ten, with every other row mapped back to its data position.
 */
package com.fendenix.tonosnotificaciones;

import static org.junit.Assert.*;

import com.fendenix.tonosnotificaciones.Adapters.BaseTonosAdapter;
import com.fendenix.tonosnotificaciones.Adapters.TonosAdapter;
import com.fendenix.tonosnotificaciones.Model.Tono;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaseTonosAdapterTest {

    /**
     * Tones get ids 100, 101, ..., so an id shows which data position a row maps to.
     */
    private static TonosAdapter adaptador(int tonos) {
        ArrayList<Tono> datos = new ArrayList<>();
        for (int i = 0; i < tonos; i++) {
            datos.add(new Tono(100 + i, "t" + i, null, null, null, 1));
        }
        return new TonosAdapter(RuntimeEnvironment.getApplication(), null, datos);
    }

    @Test
    public void unAnuncioTrasCadaBloqueCompletoDeDiezTonos() {
        // Nine tones fill no block, so there is no ad; ten fill one, so the ad is row 10 and the
        // count is 11.
        assertEquals(9, adaptador(9).getCount());
        assertEquals(11, adaptador(10).getCount());
        assertEquals(BaseTonosAdapter.VIEW_TYPE_AD, adaptador(10).getItemViewType(10));

        // With 25 tones the ads follow tones 10 and 20, at rows 10 and 21; the last five fill no
        // block, so there are 27 rows.
        TonosAdapter veinticinco = adaptador(25);
        assertEquals(27, veinticinco.getCount());
        int dato = 0;
        for (int fila = 0; fila < 27; fila++) {
            if (fila == 10 || fila == 21) {
                // An ad row has a negative data position, no item and id -1.
                assertTrue(veinticinco.getDataPosition(fila) < 0);
                assertNull(veinticinco.getItem(fila));
                assertEquals(-1, veinticinco.getItemId(fila));
            } else {
                assertEquals(dato, veinticinco.getDataPosition(fila));
                assertEquals(100 + dato, veinticinco.getItemId(fila));
                dato++;
            }
        }
        assertEquals(25, dato);
    }
}
