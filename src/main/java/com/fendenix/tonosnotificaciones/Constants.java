package com.fendenix.tonosnotificaciones;

public class Constants {
    /**
     * Must match the authority of StreamProvider in AndroidManifest.xml.
     */
    public static final String STREAM_PROVIDER_AUTHORITY = "com.fendenix.tonosnotificaciones.streamprovider";
}
