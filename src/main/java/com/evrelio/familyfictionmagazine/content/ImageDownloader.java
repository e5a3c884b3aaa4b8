/*
 * Downloads images through the Volley queue in BaseViewActivity and saves them as PNG files in the
 * context's cache folder. Article images are named from the last path segment of their URL and
 * saved on an AsyncTask. App images are named by the id passed in and saved inside the Volley
 * callback. The static imgContext is shared by all instances, so the most recent call decides
 * which cache folder later saves use.
 */
package com.evrelio.familyfictionmagazine.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader implements Serializable {

	private static final long serialVersionUID = 5471256509612025387L;
	
	private String imgURL, imgName;
	public static Context imgContext;
	
	/**
	 * With post false, the name is the text after the last '/' (the whole string if there is
	 * none), minus the extension. For example, "a/b/photo.jpg" gives "photo". With post true, a
	 * slash at index 0 or no slash at all leaves the name "", so "photo.jpg" gives "". An
	 * extension is removed only when its dot is past index 0, so ".png" stays as it is.
	 */
	static String imageName(String sub, Boolean post){
		String name = "";
		if (sub != null && sub.length() > 0) {
			
			if(!post){
				int pos = sub.lastIndexOf("/");
				name = sub.substring(pos + 1, sub.length());
				int pos2 = name.lastIndexOf(".");
				if (pos2 > 0) {
					name = name.substring(0, pos2);
				}
			}

			if (post) {
				int pos = sub.lastIndexOf("/");
				if (pos > 0 && pos < sub.length()) {
					name = sub.substring(pos + 1, sub.length());
				}
				int pos2 = name.lastIndexOf(".");
				if (pos2 > 0 && pos2 < name.length()) {
					name = name.substring(0, pos2);
				}
			}
		}
		return name;
	}

	public void downloadImages(String urlIn, Context context, Boolean post){

		imgURL = urlIn;
		imgContext = context;
		
		// The name is taken before a scheme is added, so adding the scheme does not change it.
		imgName = imageName(imgURL.toString(), post);
		
		if(!imgURL.contains("http:") && !imgURL.contains("https:") ){
			this.imgURL = "https:" + imgURL;
		}
		
		
		if(isValidURL(imgURL)){makeImageRequest(imgURL);}

	}
	
	
	/**
	 * Only checks that java.net.URL can parse the string; no network access is made.
	 */
	private boolean isValidURL(String urlStr) {
	      boolean validURL = false;
	      if (urlStr != null) {
	        try {
	          new URL(urlStr);
	          validURL = true;
	        } catch (MalformedURLException e) {
	    	  
	        }
	      }
	      return validURL;
	    }
	
	
	private void makeImageRequest(String urlIn){
		
		// A width and height of 0 ask Volley not to scale the image down. The bitmap is decoded as
		// ARGB_8888.
		ImageRequest imgReq = new ImageRequest(urlIn, new Response.Listener<Bitmap>() {
		    @Override
		    public void onResponse(Bitmap response) {
		    	
		    	// Moves the PNG compression and the file write off the callback thread.
		    	new ImageSaver().execute(response);
		    
		    }
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		        // On failure the error is only logged, and no file is saved.
		        Log.d("ImageDownloader", "" + error);
		    }
		});
		
		BaseViewActivity.addToImgRequestQueue(imgReq);
		
		  		
	}
	
	
	/**
	 * Reads imgName when it runs. If downloadImages is called again on the same instance before
	 * the response arrives, the later name is used.
	 */
	private class ImageSaver extends AsyncTask<Bitmap, Integer, Boolean> {
	    
		@Override
	    protected Boolean doInBackground(Bitmap... params) {
	       
			Boolean res = false;
			
	        if(params.length > 0) {
	        	
	        	// Colons are removed from the name before it is used in the file name.
	        	String filename = imgName.replace(":", "");
	        	
	            Bitmap image = params[0];

	            // An existing file with the same name is overwritten.
	            File imageFile = new File(imgContext.getCacheDir(), filename + ".png"); 

	            FileOutputStream fos = null;
	            try {
	                fos = new FileOutputStream(imageFile);
	                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                fos.close();
	            }
	            catch (Exception e) {
	            	Log.d("ImageDownloader", "" + e);
	                e.printStackTrace();
	            }

	            // Set whenever a bitmap was passed in, even if the write failed.
	            res = true;
	        }

	        return res;
	    }

	    @Override
	    protected void onPostExecute(Boolean p) {
	    }
	}
	
	//***********APPLICATION IMAGES***********
	
	public void downloadAppImages(String urlIn, String idIn, Context context, Boolean post){	

		imgURL = urlIn;
		imgContext = context;
		
		if(isValidURL(imgURL)){makeAppImageRequest(imgURL, idIn);}

	}
	
	private void makeAppImageRequest(String urlIn, String idIn){
		
		final String addId = idIn;
		
		ImageRequest imgReq = new ImageRequest(urlIn, new Response.Listener<Bitmap>() {
		    @Override
		    public void onResponse(Bitmap response) {
		    	
		    	Log.d("RESPONSE:", "" + response.getHeight());
		    	
	        	String filename = addId;
	           
	            // Here the write happens directly in the response callback, not on a background
	            // task.
	            File imageFile = new File(imgContext.getCacheDir(), filename + ".png");

	            FileOutputStream fos = null;
	           
	            try {
	                fos = new FileOutputStream(imageFile);
	                response.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                fos.close();
	            }
	            catch (Exception e) {
	            	Log.d("VOLLEY FOS ERROR", "" + e);
	                e.printStackTrace();
	            }
		    }
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
		    // Failed requests leave no file and are not logged.
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    }
		});
		
		BaseViewActivity.addToImgRequestQueue(imgReq);
		
		  		
	}
	
}
