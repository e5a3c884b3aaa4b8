/*
 * Runs as an IntentService, so each request is handled on a worker thread, one after another. The
 * service fetches JSON from the URL given in the intent and takes its "item" object. It writes
 * that object's text as one serialized String to a private file with the name given in the intent.
 * It then broadcasts the file name and a result code.
 */
package com.evrelio.familyfictionmagazine.content;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DownloadService extends IntentService {

	/**
	 * Here -1 means the server answered 200 and the article was written, and 0 means anything else.
	 * Every path sets it before publishing.
	 */
	private int result = 0;
    /**
     * Intent extra keys. FILEPATH in the broadcast carries the same plain name that was passed in
     * FILENAME.
     */
    public static final String URL = "urlpath";
    public static final String FILENAME = "filename";
    public static final String FILEPATH = "filepath";
    public static final String RESULT = "result";
    public static final String TYPE = "type";
    public static final String NOTIFICATION = "";

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * The result field is shared between intents, but every path through this method sets it
     * before it is read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	String urlPath = intent.getStringExtra(URL);
    	String fileName = intent.getStringExtra(FILENAME);
    	
    	OutputStream oStream = null;
    	ObjectOutput oOutput = null;
    	
    	try {
    		
    		// A null or badly formed URL throws here, which ends in the outer catch with result 0
    		// and no file written.
    		URI url = new URI(urlPath);
    		
    		HttpClient httpclient = new DefaultHttpClient();
        	
        	HttpGet request = new HttpGet(url);

            request.setHeader("Accept", "application/json");

            HttpResponse response = httpclient.execute(request);
		    
		    // The status sets only the result code. The body is still parsed and saved after a
		    // non-200 reply, so a file can exist while the result is 0.
		    if (response.getStatusLine().getStatusCode() != 200){
		    	result = 0;
		    } else {
		        // Loading succeeded!
		    	result = -1;
		    }
		    
		    //get the response entity
	    	
		    HttpEntity responseEntity = response.getEntity();
		    
			InputStream input = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuilder builder = new StringBuilder();
			String line = null;
			
			while ((line = reader.readLine()) != null) {
			    // Adds back the line break that readLine strips.
			    builder.append(line + "\n");
			}
			
			String jsonData = builder.toString();
			JSONObject obj = new JSONObject(jsonData); 
		    // If "item" is missing or is not an object, an exception ends in the outer catch, and
		    // no file is written.
		    String savedArticle = ((JSONObject) obj.get("item")).toString();
		    
		    
		    try {

	    		// MODE_PRIVATE replaces any existing file of this name.
	    		oStream = AppDetails.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
	            oOutput = new ObjectOutputStream(oStream);
	            // For an empty item the file still holds the header that the ObjectOutputStream
	            // constructor writes, but no object.
	            if(!savedArticle.contentEquals("")){
	            	oOutput.writeObject(savedArticle);}
	            Log.i("Article Save", fileName + " saved successfully");
	            
	    	
	    	} catch(FileNotFoundException e) {
	            Log.e("AppDetails.save", "Error saving application data to file. FileNotFound error." + e.getMessage());
	    		e.printStackTrace();
	    		result = 0;
	    	} catch(IOException e) {
	            Log.e("AppDetails.save", "Error saving application data to file. IO error." + e.getMessage());
	    		e.printStackTrace();
	    		result = 0;
	    	} finally {
	    		try {
	    			oStream.close();
	                oOutput.close();
	    		} catch(IOException e) {
	                Log.e("AppDetails.save", "Error closing application file after saving data. IO error." + e.getMessage());
	    			Log.i("Data Storage", "Save unsuccessful");
	    		}
	    	}
		    
    		
    		
    	} catch (Exception e) {
    		result = 0;
    	}
    	
    	// Exactly one broadcast is sent per intent, on every path that reaches this line.
    	publishResults(fileName, result);
    	
    }
    
    private void publishResults(String outputPath, int result) {
        // Receivers must register for the action string held in NOTIFICATION.
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }
    
}
