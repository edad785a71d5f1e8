/*
 * Shows the help screen; onCreate only sets the activity_ayuda layout as its content.
 */
package com.fendenix.tonosnotificaciones;

import android.app.Activity;
import android.os.Bundle;

public class AyudaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
    }
}
