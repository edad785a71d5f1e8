/*
 * Checks that a token-refresh event reaches MyFirebaseInstanceIdService through the manifest and
 * that separate runs log the same token.
 */
package com.fendenix.tonosnotificaciones;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.fendenix.tonosnotificaciones.firebase.MyFirebaseInstanceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void elEventoDeRenovacionRegistraElTokenYLoConserva() {
        Context app = RuntimeEnvironment.getApplication();
        // The event intent is limited to this app's package, so resolveService shows which service
        // the manifest sends it to.
        Intent evento = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseInstanceIdService.class.getName(),
                app.getPackageManager().resolveService(evento, 0).serviceInfo.name);

        // Two separate service instances each go through create, one start and destroy.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, evento).create().startCommand(0, 1).destroy();
        Robolectric.buildService(MyFirebaseInstanceIdService.class, evento).create().startCommand(0, 1).destroy();

        List<ShadowLog.LogItem> registro = ShadowLog.getLogsForTag("MyFirebaseIIDService");
        assertEquals(2, registro.size());
        // Each run logs once under its tag: a fixed prefix and at least 16 non-space characters;
        // both messages are equal, so the token is kept between runs.
        assertTrue(registro.get(0).msg.matches("Refreshed token: \\S{16,}"));
        assertEquals(registro.get(0).msg, registro.get(1).msg);
    }
}
