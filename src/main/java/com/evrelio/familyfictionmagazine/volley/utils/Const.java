/*
 * Holds fixed addresses as static constants: three sample JSON and text endpoints and one magazine
 * page image.
 */
package com.evrelio.familyfictionmagazine.volley.utils;

public class Const {

	// General purpose
	public static final String URL_JSON_OBJECT = "http://api.androidhive.info/volley/person_object.json";
	public static final String URL_JSON_ARRAY = "http://api.androidhive.info/volley/person_array.json";
	public static final String URL_STRING_REQ = "http://api.androidhive.info/volley/string_response.html";
	/**
	 * The only HTTPS address here, pointing at the large image of page 1.
	 */
	public static final String URL_IMAGE = "https://samples.publisher.example/flipbooks/magazine-samples/demo/files/pages/large/1.jpg";

	
}
