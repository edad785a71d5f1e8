/*
 * Holds the compile-time switch that marks analytics as enabled.
 */
package com.fendenix.tonosnotificaciones.json;

public class AnalyticsConfig {
    public static final boolean ANALYTICS = true;
}
