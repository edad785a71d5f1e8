/*
 * Holds the success flag and message that Gson fills from a reply's success and msg fields; the
 * no-argument constructor leaves them false and null.
 */
package com.fendenix.tonosnotificaciones.webservices.pojos;

import com.google.gson.annotations.SerializedName;

public class GenericResponse {

	@SerializedName("success") protected boolean success;
	@SerializedName("msg") protected String message;
	
	/**
	 * Constructor for immediate instantiation
	 * @param success
	 * @param message
	 */
	public GenericResponse(boolean success, String message){
		this.success = success;
		this.message = message;
	}

	public GenericResponse() {}
	
	public boolean isSuccess(){
		return this.success;
	}

	public String getMessage(){
		return this.message;
	}
	
	
}
