/*
 * Plain data holder for one tone record, filled either by Gson from JSON keys (id, nombre,
 * url_tono, fecha_modificacion, categoria_id) or by the constructors. Getters and setters expose
 * every field unchanged.
 */
package com.fendenix.tonosnotificaciones.Model;

import com.google.gson.annotations.SerializedName;

public class Tono {

    @SerializedName("id")
    private int id;
    @SerializedName("nombre")
    private String nombre;
    /**
     * Has no SerializedName, so Gson maps it under its field name "resourceId".
     */
    private String resourceId;
    @SerializedName("url_tono")
    private String urlTono;
    @SerializedName("fecha_modificacion")
    private String fechaModificacion;
    @SerializedName("categoria_id")
    private int categoriaId;

    /**
     * Empty constructor, leaving every field at its default, for instances that are filled
     * afterwards.
     */
    public Tono(){

    }

    /**
     * Stores the number only as resourceId text and leaves id at 0. For example, Tono(7, "x")
     * gives getResourceId() "7" and getId() 0.
     */
    public Tono(int id, String nombre){
        this.resourceId = String.valueOf(id);
        this.nombre = nombre;
    }

    public Tono(int id, String nombre, String fechaModificacion, String urlTono, String resourceId, int categoriaId) {
        this.id = id;
        this.nombre = nombre;
        this.fechaModificacion = fechaModificacion;
        this.resourceId = resourceId;
        this.urlTono = urlTono;
        this.categoriaId = categoriaId;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    public String getFechaModificacion() {
        return fechaModificacion;
    }
    public void setFechaModificacion(String fechaModificacion) {
        this.fechaModificacion = fechaModificacion;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getUrlTono() {
        return urlTono;
    }

    public void setUrlTono(String urlTono) {
        this.urlTono = urlTono;
    }

    public int getCategoriaId() {
        return categoriaId;
    }

    public void setCategoriaId(int categoriaId) {
        this.categoriaId = categoriaId;
    }
}
