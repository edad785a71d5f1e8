/*
 * Carries the get_tonos reply: Gson fills success, msg and the tonos list. The two-argument
 * constructor starts with an empty list, but after the no-argument constructor tonos stays null
 * when the JSON has no tonos field, so getTonos can return null.
 */
package com.fendenix.tonosnotificaciones.webservices.pojos;

import com.google.gson.annotations.SerializedName;
import com.fendenix.tonosnotificaciones.Model.Tono;

import java.util.ArrayList;

public class GetTonosResponse {

	@SerializedName("success") protected boolean success;
	@SerializedName("msg") protected String message;
	@SerializedName("tonos") protected ArrayList<Tono> tonos;
	
	/**
	 * Constructor for immediate instantiation
	 * @param success
	 * @param message
	 */
	public GetTonosResponse(boolean success, String message){
		this.success = success;
		this.message = message;
		this.tonos = new ArrayList<>();
	}

	public GetTonosResponse() {}
	
	public ArrayList<Tono> getTonos(){
		return this.tonos;
	}
	
	public boolean isSuccess(){
		return this.success;
	}

	public String getMessage(){
		return this.message;
	}
	
	
}
